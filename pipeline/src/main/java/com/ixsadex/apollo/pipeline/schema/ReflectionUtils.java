package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads property values from objects by reflection.
 */
public class ReflectionUtils {

  private ReflectionUtils() {
  }

  /**
   * Returns the value of the property's field or getter on obj; any other accessible object is
   * read as the field called name.
   */
  public static Object getValueForProperty(Object obj, AccessibleProperty property, String name) {
    AccessibleObject ao = property.getAccessibleObject();
    try {
      if (ao instanceof Method) {
        return ((Method) ao).invoke(obj);
      } else if (ao instanceof Field) {
        return FieldUtils.readField((Field) ao, obj, true);
      }
      return FieldUtils.readField(obj, name, true);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalArgumentException("Cannot read property " + name + " of " + obj.getClass(), e);
    }
  }
}

/*
 * Wraps a field or getter method together with its SchemaProperty annotation. It records the
 * property name, the raw and generic type, and the required flag taken from the annotation. A
 * non-empty name in the annotation takes precedence; otherwise the name comes from the field, or
 * from the getter via getterName. The hidden flag is read from the annotation's hints each time it
 * is asked for. Equality uses only the name and the member.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * A field or getter method that carries a {@link Annotations.SchemaProperty}. Its name is the
 * annotation's name, else the field name or the getter name without "get"/"is".
 */
public class AccessibleProperty {
  private static final String HIDDEN_HINT = "hidden";

  private final String name;
  private final AccessibleObject accessibleObject;
  private final Class<?> type;
  private final Type genericType;
  private final boolean required;
  private final Annotations.SchemaProperty schemaProperty;

  public AccessibleProperty(Field field, Annotations.SchemaProperty schemaProperty) {
    // The type comes from the field's declared type, with generic parameters kept separately in
    // genericType.
    this(StringUtils.isNotEmpty(schemaProperty.name()) ? schemaProperty.name() : field.getName(),
        field, field.getType(), field.getGenericType(), schemaProperty.required(), schemaProperty);
  }

  public AccessibleProperty(Method method, Annotations.SchemaProperty schemaProperty) {
    this(StringUtils.isNotEmpty(schemaProperty.name()) ? schemaProperty.name() : getterName(method),
        method, method.getReturnType(), method.getGenericReturnType(), schemaProperty.required(), schemaProperty);
  }

  public AccessibleProperty(String name, AccessibleObject accessibleObject, Class<?> type, Type genericType,
                            boolean required, Annotations.SchemaProperty schemaProperty) {
    this.name = name;
    this.accessibleObject = accessibleObject;
    this.type = type;
    this.genericType = genericType;
    this.required = required;
    this.schemaProperty = schemaProperty;
  }

  /**
   * "getFoo" becomes "foo" and "isEnabled" becomes "enabled". Only the first letter is lowercased,
   * so "getURL" becomes "uRL". A bare "get" or "is", or any other name such as "size", is returned
   * unchanged.
   */
  private static String getterName(Method method) {
    String name = method.getName();
    if (name.startsWith("get") && name.length() > 3) {
      return StringUtils.uncapitalize(name.substring(3));
    } else if (name.startsWith("is") && name.length() > 2) {
      return StringUtils.uncapitalize(name.substring(2));
    }
    return name;
  }

  public String getName() {
    return name;
  }

  public AccessibleObject getAccessibleObject() {
    return accessibleObject;
  }

  public Class<?> getType() {
    return type;
  }

  public Type getGenericType() {
    return genericType;
  }

  public boolean isRequired() {
    return required;
  }

  /** True when the property's hints hold "hidden". */
  public boolean isHidden() {
    // The match is exact and case-sensitive.
    return Arrays.asList(schemaProperty.hints()).contains(HIDDEN_HINT);
  }

  public Annotations.SchemaProperty getSchemaProperty() {
    return schemaProperty;
  }

  /** Equal when name and field or method are; an inherited getter is found once per class. */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AccessibleProperty)) return false;
    AccessibleProperty that = (AccessibleProperty) o;
    // Type, required flag and annotation are not compared, so two properties with the same name
    // and member are equal even if their annotations differ.
    return name.equals(that.name) && accessibleObject.equals(that.accessibleObject);
  }

  @Override
  public int hashCode() {
    // The hash uses the same two parts as equals, which keeps the two consistent.
    return Objects.hash(name, accessibleObject);
  }
}

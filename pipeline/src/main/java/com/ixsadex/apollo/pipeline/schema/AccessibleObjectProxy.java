package com.ixsadex.apollo.pipeline.schema;

import com.google.common.reflect.TypeToInstanceMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/**
 * A field whose annotations are looked up in an override map first, then on the field.
 */
public class AccessibleObjectProxy extends AccessibleObject {
  private final Field field;
  private final TypeToInstanceMap<Annotation> annotations;

  public AccessibleObjectProxy(Field field, TypeToInstanceMap<Annotation> annotations) {
    this.field = field;
    this.annotations = annotations;
  }

  @Override
  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    T annotation = annotations.getInstance(annotationClass);
    return annotation != null ? annotation : field.getAnnotation(annotationClass);
  }
}

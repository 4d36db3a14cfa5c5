package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Annotations read by {@link SchemaGenerator}. Empty strings and arrays, -1 lengths and counts,
 * 0 multiples, the widest bounds and the {@code NULL} references mean "unset".
 */
public final class Annotations {

  private Annotations() {
  }

  /** Title, description and category of the schema of the annotated class. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String title() default "";

    String description() default "";

    String category() default "";

    boolean unsafe() default false;

    int categoryPriority() default 0;
  }

  /** Makes a field or getter a schema property; a "hidden" hint keeps it out of base groupings. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface SchemaProperty {
    String title() default "";

    String description() default "";

    boolean required() default false;

    String name() default "";

    String[] hints() default {};

    String group() default "";

    String defaultValue() default "";

    Class<? extends Supplier<String>> defaultValueSupplier() default DefaultDefaultValueSupplier.class;
  }

  /** Changes, on a subclass, the SchemaProperty of an inherited field (or adds one). */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverride {
    String field();

    String title() default "";

    String description() default "";

    boolean required() default false;

    String[] hints() default {};

    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  /** A labelled group of property names. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  /** Groups the properties with the groups declared on another class. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface UseSchemaGrouping {
    Class<?> value();
  }

  /** Takes a field's SchemaProperty from a factory, called with the field name. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<? extends SchemaPropertyRefFactory> clazz();
  }

  /** Returns the SchemaProperty for a field name, or null to use the field's own annotation. */
  public interface SchemaPropertyRefFactory extends Function<String, SchemaProperty> {
  }

  /** Supplies no default value. */
  public static class DefaultDefaultValueSupplier implements Supplier<String> {
    @Override
    public String get() {
      return "";
    }
  }

  /** Supplies no allowed values. */
  public static class NoAllowedValuesSupplier implements Supplier<String[]> {
    @Override
    public String[] get() {
      return new String[0];
    }
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface StringProperty {
    String[] allowedValues() default {};

    Class<? extends Supplier<String[]>> allowedValuesSupplier() default NoAllowedValuesSupplier.class;

    String allowedValuesUrl() default "";

    String format() default "";

    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    String defaultValue() default "";

    boolean encrypted() default false;

    FusionResourceType reference() default FusionResourceType.NULL;

    BlobResourceType blobType() default BlobResourceType.NULL;
  }

  /** Replaces, on a subclass, the StringProperty of an inherited field. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface StringPropertyOverride {
    String field();

    String[] allowedValues() default {};

    Class<? extends Supplier<String[]>> allowedValuesSupplier() default NoAllowedValuesSupplier.class;

    String allowedValuesUrl() default "";

    String format() default "";

    int minLength() default -1;

    int maxLength() default -1;

    String pattern() default "";

    String defaultValue() default "";

    boolean encrypted() default false;

    FusionResourceType reference() default FusionResourceType.NULL;

    BlobResourceType blobType() default BlobResourceType.NULL;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface StringPropertyOverrides {
    StringPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface IntegerProperty {
    long[] allowedValues() default {};

    long minimum() default Long.MIN_VALUE;

    boolean exclusiveMinimum() default false;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMaximum() default false;

    long multipleOf() default 0;
  }

  /** Replaces, on a subclass, the IntegerProperty of an inherited field. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface IntegerPropertyOverride {
    String field();

    long[] allowedValues() default {};

    long minimum() default Long.MIN_VALUE;

    boolean exclusiveMinimum() default false;

    long maximum() default Long.MAX_VALUE;

    boolean exclusiveMaximum() default false;

    long multipleOf() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface IntegerPropertyOverrides {
    IntegerPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface NumberProperty {
    double[] allowedValues() default {};

    double minimum() default -Double.MAX_VALUE;

    boolean exclusiveMinimum() default false;

    double maximum() default Double.MAX_VALUE;

    boolean exclusiveMaximum() default false;

    double multipleOf() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface ArrayProperty {
    int minItems() default -1;

    int maxItems() default -1;

    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface MapProperty {
    int minProperties() default -1;

    int maxProperties() default -1;
  }
}

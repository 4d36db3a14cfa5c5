/*
 * Builds a schema tree of ObjectType, StringType, IntegerType and similar nodes by reflecting over
 * a class hierarchy. It gathers every field or method that resolves to a SchemaProperty, merges in
 * class-level overrides, and maps each Java type to a string, integer, number, boolean, array, map
 * or nested object schema. process() walks from the top class up to Object and collects properties
 * from the most distant ancestor down. It moves overridden fields first, runs processField on each
 * property, then adds required names, property groups and inherited groupings. Nested classes
 * recurse through the static processObject with a new generator, and default values are parsed per
 * target type, as JSON for arrays and objects.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.reflect.MutableTypeToInstanceMap;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.MapProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringPropertyOverrides;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaGenerator {
  /**
   * Shared mapper that parses JSON default values for array and object schemas in
   * resolveArrayDefaultValue and resolveObjectDefaultValue.
   */
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();
  private static final Logger LOG = LoggerFactory.getLogger(SchemaGenerator.class);

  /**
   * Tested against each candidate property before it is kept; the one-argument constructor
   * supplies a filter that accepts everything.
   */
  private final Predicate<AccessibleProperty> propertyFilter;
  /**
   * The class the schema describes; createArrayType also compares item types against it to emit a
   * "#" reference instead of recursing.
   */
  private Class<?> topClass;

  public SchemaGenerator(Class<?> topClass) {
    this(topClass, p -> true);
  }

  public SchemaGenerator(Class<?> topClass, Predicate<AccessibleProperty> propertyFilter) {
    // Only topClass is checked here; the filter is stored as given.
    Objects.requireNonNull(topClass, "topClass argument cannot be null for schema generation");
    this.propertyFilter = propertyFilter;
    this.topClass = topClass;
  }

  public static ObjectType processObject(Class<?> clazz) {
    // Each call builds a new generator with clazz as its top class and the accept-all filter, so a
    // caller's filter does not carry into nested objects.
    return new SchemaGenerator(clazz).process();
  }

  private static Set<Annotations.SchemaPropertyGroup> getGroups(Class<?> clazz) {
    // Reads only the SchemaPropertyGroups container found through getAnnotation on clazz; the set
    // is empty when it is absent.
    Set<Annotations.SchemaPropertyGroup> groupedParams = new HashSet<>();
    Annotations.SchemaPropertyGroups groups =
        clazz.getAnnotation(Annotations.SchemaPropertyGroups.class);
    if (groups != null) {
      for (Annotations.SchemaPropertyGroup group : groups.value()) {
        groupedParams.add(group);
      }
    }
    return groupedParams;
  }

  public static Set<AccessibleProperty> getAnnotatedProperties(
      Class<?> clazz, List<Class<?>> subClasses, Predicate<AccessibleProperty> propertyFilter) {

    // LinkedHashSet keeps discovery order: declared fields first, in getDeclaredFields order, then
    // methods.
    Set<AccessibleProperty> properties = new LinkedHashSet<>();

    // attributes which are annotated as schema properties
    for (Field field : clazz.getDeclaredFields()) {
      // subClasses supplies the classes whose SchemaPropertyOverrides may replace or create this
      // field's annotation.
      Annotations.SchemaProperty schemaProperty = resolveFieldSchemaProperty(field, subClasses);
      if (schemaProperty != null) {
        AccessibleProperty ap = new AccessibleProperty(field, schemaProperty);
        if (propertyFilter.test(ap)) {
          properties.add(ap);
        }
      }
    }

    // The class itself is scanned before its directly implemented interfaces, so an annotated
    // method on the class takes precedence over a same-named one on an interface.
    List<Class<?>> classAndInterfaces = new ArrayList<>();
    classAndInterfaces.add(clazz);
    classAndInterfaces.addAll(Arrays.asList(clazz.getInterfaces()));

    // Property names already taken by methods; fields are not recorded here, so a field and a
    // method with the same property name can both be added.
    Set<String> methodName = new HashSet<>();
    for (Class<?> inter : classAndInterfaces) {

      // methods with annotations
      for (Method method : inter.getMethods()) {
        Annotations.SchemaProperty schemaProperty =
            resolveFieldSchemaProperty(method, subClasses);
        if (schemaProperty != null) {
          AccessibleProperty prop = new AccessibleProperty(method, schemaProperty);

          // getMethods also returns inherited public methods, so the same method can turn up for
          // the class and again for an interface. Only the first occurrence of a name is kept, and
          // the name is claimed before the filter runs, so a rejected method still blocks later
          // ones with that name.
          if (!methodName.contains(prop.getName())) {
            methodName.add(prop.getName());
            if (propertyFilter.test(prop)) {
              properties.add(prop);
            }
          }
        }
      }
    }

    return properties;
  }

  public static Set<AccessibleProperty> getAnnotatedProperties(Class<?> clazz, List<Class<?>> subClasses) {
    return getAnnotatedProperties(clazz, subClasses, p -> true);
  }

  private static Annotations.SchemaProperty resolveFieldSchemaProperty(AccessibleObject ao, List<Class<?>> subClasses) {
    // Starts from the factory-built or directly annotated SchemaProperty; it may be null when
    // neither exists.
    Annotations.SchemaProperty p = resolveSchemaPropertyRef(ao);

    // The override key is the explicit name() if present, else the field name; a method without an
    // explicit name never gets overrides.
    String name = null;
    if (p != null && StringUtils.isNotEmpty(p.name())) {
      name = p.name();
    } else if (ao instanceof Field) {
      name = ((Field)ao).getName();
    }

    // A field with no annotation but named in an override still comes back non-null. For example,
    // an unannotated field "timeout" plus an override with field "timeout" on a listed class
    // yields a synthetic property, so the field enters the schema.
    if (name != null) {
      // Classes are searched in list order and the first matching override wins, so callers put
      // the most specific class first.
      for (Class<?> subClass : subClasses) {
        Annotations.SchemaPropertyOverrides defValOverrides = subClass.getAnnotation(Annotations.SchemaPropertyOverrides.class);
        if (defValOverrides != null) {
          for (Annotations.SchemaPropertyOverride override : defValOverrides.values()) {
            if (override.field().equals(name)) {
              return createOverrideSchemaProperty(p, override);
            }
          }
        }
      }
    }

    return p;
  }

  /**
   * SchemaPropertyRef applies only to fields. Its factory class is built through its no-argument
   * constructor on every call and is asked for a SchemaProperty by field name. When the factory
   * returns null, or the element is a method, the plain SchemaProperty annotation is used.
   */
  private static Annotations.SchemaProperty resolveSchemaPropertyRef(AccessibleObject ao) {
    Annotations.SchemaPropertyRef ref = ao.getAnnotation(Annotations.SchemaPropertyRef.class);
    try {
      if (ref != null && ao instanceof Field) {
        Annotations.SchemaPropertyRefFactory factory = ref.clazz().getDeclaredConstructor().newInstance();
        Annotations.SchemaProperty p = factory.apply(((Field)ao).getName());
        if (p != null) {
          return p;
        }
      }
    } catch (InstantiationException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      // Reflection failures while building the factory surface as an unchecked exception naming
      // the factory class.
      throw new RuntimeException(ref.clazz() + " cannot be instantiated", e);
    }

    return ao.getAnnotation(Annotations.SchemaProperty.class);
  }

  /**
   * Merges a base property with an override. The override wins for title, description,
   * defaultValue and hints when it supplies a non-empty value, and always decides required. The
   * base supplies name, group and the default supplier. Example: base title "Timeout", override
   * title "" and required false gives title "Timeout" and required false. With no base, name falls
   * back to the override's field, group is empty and the supplier is DefaultDefaultValueSupplier.
   */
  private static Annotations.SchemaProperty createOverrideSchemaProperty(final Annotations.SchemaProperty p, final Annotations.SchemaPropertyOverride override) {
    return new Annotations.SchemaProperty() {
      @Override
      public Class<? extends Annotation> annotationType() {
        return p == null ? override.annotationType() : p.annotationType();
      }

      @Override
      public String title() {
        // Reads as: when the override title is empty and a base exists, use the base title;
        // otherwise use the override's, even if empty.
        return !StringUtils.isNotEmpty(override.title()) && p != null ? p.title() : override.title();
      }

      @Override
      public boolean required() {
        return override.required();
      }

      @Override
      public String name() {
        return p == null ? override.field() : p.name();
      }

      @Override
      public String[] hints() {
        // An empty override hints array means "not set" here, the same way an empty string does
        // for the text attributes.
        return override.hints().length <= 0 && p != null ? p.hints() : override.hints();
      }

      @Override
      public String group() {
        return p == null ? "" : p.group();
      }

      @Override
      public String description() {
        return !StringUtils.isNotEmpty(override.description()) && p != null ? p.description() : override.description();
      }

      @Override
      public String defaultValue() {
        return !StringUtils.isNotEmpty(override.defaultValue()) && p != null ? p.defaultValue() : override.defaultValue();
      }

      @Override
      public Class<? extends Supplier<String>> defaultValueSupplier() {
        return p == null ? Annotations.DefaultDefaultValueSupplier.class : p.defaultValueSupplier();
      }
    };
  }

  // Init Schema Grouping on the base schema
  public static ObjectType initBaseSchemaGrouping(
      Set<String> classParams,
      Set<String> groupedParams,
      ObjectType schema,
      Class<?> baseSchemaGrouping) {
    // For every group declared on baseSchemaGrouping, it keeps only names that appear in
    // classParams and are not already in groupedParams. It adds a group only if any names remain.
    // Example: group "Advanced" lists a, b, c; the schema has a and b; b is already grouped, so
    // "Advanced" gets [a].
    Annotations.SchemaPropertyGroups baseSchemaGroups =
        baseSchemaGrouping.getAnnotation(Annotations.SchemaPropertyGroups.class);
    if (baseSchemaGroups != null) {
      for (Annotations.SchemaPropertyGroup grp : baseSchemaGroups.value()) {
        // groupedParams is not updated as groups are added, so one parameter can land in several
        // base groups.
        List<String> fieldsToProcess = new LinkedList<>();
        List<String> grpValues = Arrays.asList(grp.properties());
        for (String param : grpValues) {
          if (classParams.contains(param) && !groupedParams.contains(param)) {
            fieldsToProcess.add(param);
          }
        }
        if (!fieldsToProcess.isEmpty()) {
          schema.withPropertyGroup(grp.label(), fieldsToProcess.toArray(new String[0]));
        }
      }
    }
    return schema;
  }

  /**
   * Finds the field among superClazz's declared fields first, then clazz's. It returns null when
   * neither declares it or when no SchemaProperty resolves.
   */
  public static AccessibleProperty createSchemaFromBaseField(
      String fieldName, Class<?> clazz, Class<?> superClazz) {
    Field field;
    try {
      field = superClazz.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      // A null clazz is tolerated only when the field cannot be found on superClazz.
      if (clazz == null) return null;
      try {
        field = clazz.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e1) {
        return null;
      }
    }

    // Override search order is superClazz before clazz, so an override on superClazz wins when
    // both name the field.
    List<Class<?>> classes = new ArrayList<>();
    classes.add(superClazz);
    classes.add(clazz);
    SchemaProperty schemaProperty = resolveFieldSchemaProperty(field, classes);
    if (schemaProperty != null) {
      // An empty annotation name falls back to the Java field name.
      String name = schemaProperty.name().isEmpty() ? field.getName() : schemaProperty.name();
      // The field is wrapped together with an annotation map built from clazz's String and Integer
      // property overrides, and required comes from the resolved property.
      return new AccessibleProperty(
          name,
          new AccessibleObjectProxy(field, getStringPropertySchema(field, clazz, schemaProperty)),
          field.getType(),
          field.getGenericType(),
          schemaProperty.required(),
          schemaProperty);
    } else {
      return null;
    }
  }

  /**
   * Builds a type-keyed annotation map that always holds the resolved SchemaProperty. It also
   * holds synthetic StringProperty or IntegerProperty instances for any override on clazz whose
   * field matches. Only clazz's own annotations are read, and putInstance replaces by key, so when
   * several overrides name the same field the last one wins.
   */
  private static MutableTypeToInstanceMap<Annotation> getStringPropertySchema(Field field, Class<?> clazz, SchemaProperty schemaProperty) {
    MutableTypeToInstanceMap<Annotation> annotationOverrides = new MutableTypeToInstanceMap<>();
    annotationOverrides.putInstance(SchemaProperty.class, schemaProperty);
    //Overriding the string properties
    StringPropertyOverrides stringOverrides = clazz.getAnnotation(StringPropertyOverrides.class);
    if (stringOverrides != null && stringOverrides.values().length > 0) {
      for (StringPropertyOverride override : stringOverrides.values()) {
        if (override.field().equals(field.getName())) {
          // Every attribute is copied from the override, so unset override attributes carry the
          // override's defaults, not those of any StringProperty on the field.
          annotationOverrides.putInstance(StringProperty.class, new StringProperty() {
                                            @Override
                                            public Class<? extends Annotation>
                                            annotationType() {
                                              // annotationType reports the override's annotation
                                              // type rather than StringProperty.
                                              return override.annotationType();
                                            }

                                            @Override
                                            public String[] allowedValues() {
                                              return override.allowedValues();
                                            }

                                            @Override
                                            public Class<? extends Supplier<String[]>> allowedValuesSupplier() {
                                              return override.allowedValuesSupplier();
                                            }

                                            @Override
                                            public String allowedValuesUrl() {
                                              return override.allowedValuesUrl();
                                            }

                                            @Override
                                            public String format() {
                                              return override.format();
                                            }

                                            @Override
                                            public int minLength() {
                                              return override.minLength();
                                            }

                                            @Override
                                            public int maxLength() {
                                              return override.maxLength();
                                            }

                                            @Override
                                            public String pattern() {
                                              return override.pattern();
                                            }

                                            @Override
                                            public String defaultValue() {
                                              return override.defaultValue();
                                            }

                                            @Override
                                            public boolean encrypted() {
                                              return override.encrypted();
                                            }

                                            @Override
                                            public FusionResourceType reference() {
                                              return override.reference();
                                            }

                                            @Override
                                            public BlobResourceType blobType() {
                                              return override.blobType();
                                            }
                                          }
          );
        }
      }
    }

    //Overriding the Integer properties
    IntegerPropertyOverrides integerOverrides = clazz.getAnnotation(IntegerPropertyOverrides.class);
    if (integerOverrides != null && integerOverrides.values().length > 0) {
      for (IntegerPropertyOverride override : integerOverrides.values()) {
        if (override.field().equals(field.getName())) {
          // Same copying scheme as the string case, applied to every IntegerProperty attribute.
          annotationOverrides.putInstance(IntegerProperty.class, new IntegerProperty() {
                                            @Override
                                            public Class<? extends Annotation>
                                            annotationType() {
                                              return override.annotationType();
                                            }

                                            @Override
                                            public long[] allowedValues() {
                                              return override.allowedValues();
                                            }

                                            @Override
                                            public long minimum() {
                                              return override.minimum();
                                            }

                                            @Override
                                            public boolean exclusiveMinimum() {
                                              return override.exclusiveMinimum();
                                            }

                                            @Override
                                            public long maximum() {
                                              return override.maximum();
                                            }

                                            @Override
                                            public boolean exclusiveMaximum() {
                                              return override.exclusiveMaximum();
                                            }

                                            @Override
                                            public long multipleOf() {
                                              return override.multipleOf();
                                            }
                                          }
          );
        }
      }
    }

    return annotationOverrides;
  }

  /**
   * An empty string is the "no default" marker for every caller, including when schemaProperty is
   * null.
   */
  private static String resolveSchemaPropertyDefaultValue(Annotations.SchemaProperty schemaProperty) {
    if (schemaProperty == null) return "";

    // Default value takes precedence over the supplier
    if (schemaProperty.defaultValue() != null && !schemaProperty.defaultValue().isEmpty()) {
      return schemaProperty.defaultValue();
    }
    // If no default value attempt to resolve using the supplier
    Class<? extends Supplier<String>> supplierClass = schemaProperty.defaultValueSupplier();
    Supplier<String> supplier;
    try {
      // The supplier class is instantiated through its no-argument constructor on every call; a
      // failure becomes IllegalArgumentException.
      supplier = supplierClass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
      throw new IllegalArgumentException("Invalid default value Supplier - could not instantiate", e);
    }

    return supplier.get();
  }

  private static StringType processString(AccessibleObject accessibleObject, Class<?> clazz, Annotations.SchemaProperty schemaProperty) {
    // The Java type sets the starting format, which an explicit StringProperty format replaces
    // below.
    StringType fieldSchema = createStringType(clazz);
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);
    if (!def.isEmpty())
      fieldSchema.withDefaultValue(def);

    // Constraints come only from a StringProperty on the element; without one, just the type
    // format and default are set.
    StringProperty annot = accessibleObject.getAnnotation(StringProperty.class);
    if (annot != null) {
      if (!annot.format().isEmpty()) {
        fieldSchema.withFormat(annot.format());
      }
      // Negative lengths, -1 included, mean "unset".
      if (annot.minLength() > -1) {
        fieldSchema.withMinLength(annot.minLength());
      }
      if (annot.maxLength() > -1) {
        fieldSchema.withMaxLength(annot.maxLength());
      }
      if (!annot.pattern().isEmpty()) {
        // Compiling up front makes an invalid regex throw PatternSyntaxException while the schema
        // is built.
        Pattern.compile(annot.pattern()); // fails on an invalid regex
        fieldSchema.withPattern(annot.pattern());
      }
      // NULL is the sentinel for "no resource reference"; the same holds for blobType below.
      if (!annot.reference().equals(FusionResourceType.NULL)) {
        fieldSchema.withReference(annot.reference().getName());
      }
      if (!annot.blobType().equals(BlobResourceType.NULL)) {
        fieldSchema.withBlobReference(annot.blobType().getName());
      }

      if (!annot.allowedValuesUrl().isEmpty()) {
        // For example, allowedValuesUrl "/api/x" becomes the hint "enumUrl:/api/x".
        fieldSchema.withHints(String.format("enumUrl:%s", annot.allowedValuesUrl()));
      }

      fieldSchema.withEncrypted(annot.encrypted());

      // Static values come first, then the supplier's values are appended. withAllowedValues is
      // called even when both are empty, in which case it receives an empty array.
      List<String> allowedValues = new ArrayList<String>(Arrays.asList(annot.allowedValues()));
      Class<? extends Supplier<String[]>> supplierClass = annot.allowedValuesSupplier();
      Supplier<String[]> supplier;
      try {
        // newInstance needs an accessible no-argument constructor, and the supplier is built on
        // every call.
        supplier = supplierClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        throw new IllegalArgumentException("Invalid allowedValues Supplier - could not instantiate", e);
      }
      allowedValues.addAll(Arrays.asList(supplier.get()));
      fieldSchema.withAllowedValues(allowedValues.toArray(new String[0]));

    }
    return fieldSchema;
  }

  /**
   * Only well-known types get a format: Pattern gives "regex", Date gives "date-time", and URL and
   * URI both give "url". Plain String gets none.
   */
  private static StringType createStringType(Class<?> clazz) {
    StringType fieldSchema = StringType.create();
    if (Pattern.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("regex");
    } else if (Date.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("date-time");
    } else if (URL.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    } else if (URI.class.isAssignableFrom(clazz)) {
      fieldSchema.withFormat("url");
    }
    return fieldSchema;
  }

  private static IntegerType processInteger(AccessibleObject accessibleObject, Annotations.SchemaProperty schemaProperty) {
    IntegerType fieldSchema = IntegerType.create();
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);
    if (!def.isEmpty())
      fieldSchema.withDefaultValue(Long.valueOf(def));

    IntegerProperty annot = accessibleObject.getAnnotation(IntegerProperty.class);
    if (annot != null) {
      // Long.MIN_VALUE and Long.MAX_VALUE act as "unset" sentinels, so only explicitly given
      // bounds are emitted.
      if (annot.minimum() > Long.MIN_VALUE) {
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());
      }
      if (annot.maximum() < Long.MAX_VALUE) {
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());
      }
      // A multipleOf of 0 means "unset".
      if (annot.multipleOf() != 0) {
        fieldSchema.withMultipleOf(annot.multipleOf());
      }
      // withAllowedValues is called once per value with a one-element array; for allowedValues {1,
      // 2} that makes two calls.
      for (long value : annot.allowedValues()) {
        fieldSchema.withAllowedValues(new Long[]{value});
      }
    }
    return fieldSchema;
  }

  private static NumberType processNumber(AccessibleObject accessibleObject, Boolean addDefaultValue, Annotations.SchemaProperty schemaProperty) {
    NumberType fieldSchema = NumberType.create();
    // Array item schemas pass false so the array's default string is not parsed as a single double
    // here.
    if (addDefaultValue) {
      String def = resolveSchemaPropertyDefaultValue(schemaProperty);
      if (!def.isEmpty())
        fieldSchema.withDefaultValue(Double.valueOf(def));
    }


    NumberProperty annot = accessibleObject.getAnnotation(NumberProperty.class);
    if (annot != null) {
      if (annot.minimum() > -Double.MAX_VALUE) {
        fieldSchema.withMinimum(annot.minimum(), annot.exclusiveMinimum());
      }
      // Double.MAX_VALUE marks an unset maximum; multipleOf 0 below means unset too.
      if (annot.maximum() < Double.MAX_VALUE) {
        fieldSchema.withMaximum(annot.maximum(), annot.exclusiveMaximum());
      }
      if (annot.multipleOf() != 0) {
        fieldSchema.withMultipleOf(annot.multipleOf());
      }
      for (double value : annot.allowedValues()) {
        fieldSchema.withAllowedValues(new Double[]{value});
      }
    }

    return fieldSchema;
  }

  private static BooleanType processBoolean(AccessibleObject accessibleObject, Annotations.SchemaProperty schemaProperty) {
    BooleanType fieldSchema = BooleanType.create();
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);
    if (!def.isEmpty())
      fieldSchema.withDefaultValue(Boolean.valueOf(def));

    return fieldSchema;
  }

  private static StringType processEnum(AccessibleObject accessibleObject, Class<?> clazz, Annotations.SchemaProperty schemaProperty) {
    // Allowed values are the lower-cased constant strings, so a default must use that form to pass
    // the check below.
    StringType fieldSchema = createEnumType(clazz);
    String def = resolveSchemaPropertyDefaultValue(schemaProperty);
    if (!def.isEmpty()) {
      // For example, a constant FAST accepts the default "fast", but "FAST" throws
      // IllegalArgumentException.
      if (!fieldSchema.getAllowedValues().contains(def))
        throw new IllegalArgumentException("Invalid default value '" + def + "' for enum " + clazz);
      fieldSchema.withDefaultValue(def);
    }

    return fieldSchema;
  }

  private static StringType createEnumType(Class<?> clazz) {
    Object[] constants = clazz.getEnumConstants();
    String[] strings = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      // toString() is used rather than name(), and toLowerCase() follows the default locale.
      strings[i] = constants[i].toString().toLowerCase();
    }
    return StringType.create().withAllowedValues(strings);
  }

  private static void resolveArrayDefaultValue(ArrayType<?> arraySchema, String defVal, ParameterizedType type) {
    // Null or empty leaves the array without a default.
    if (defVal != null && !defVal.isEmpty()) {
      try {
        // Parses with the full generic type, so a List<String> with default ["a","b"] yields [a,
        // b], and a Set type yields a set.
        Collection<?> defaultValue = objectMapper.readValue(defVal, objectMapper.getTypeFactory().constructType(type));
        arraySchema.withDefaultValue(defaultValue);
      } catch (IOException e) {
        LOG.debug("Schema default value '" + defVal + "' cannot be deserialized as json, treating as single value");
        // Text that is not valid JSON for the type, such as plain a, becomes the one-element list
        // [a].
        arraySchema.withDefaultValue(Collections.singletonList(defVal));
      }
    }
  }

  /**
   * On success, no default is set on the object schema itself. Instead, each child schema gets the
   * value of its own property, read from the parsed instance through the AccessibleProperty that
   * processField attached to it.
   */
  private static void resolveObjectDefaultValue(ObjectType objectSchema, String defaultValue, Class<?> type) {
    // skip deserialization if default value is an empty string
    if (Strings.isNullOrEmpty(defaultValue)) return;
    try {
      Object defaultObject = objectMapper.readValue(defaultValue, objectMapper.getTypeFactory().constructType(type));

      // set default value on all child types in this schema.
      Map<String, AnyType> schemaProperties = objectSchema.getProperties();
      for (AnyType schemaType : schemaProperties.values()) {
        Object value = ReflectionUtils.getValueForProperty(defaultObject, schemaType.getAccessibleProperty(), schemaType.getAccessibleProperty().getName());
        // Null property values are skipped, so children keep any default they already had.
        if (value == null) continue;
        schemaType.withDefaultValue(value);
      }
    } catch (IOException e) {
      LOG.warn("Schema default value '"+defaultValue+"' cannot be deserialized as "+type);
      // When the JSON cannot be read into the type, the raw string becomes the object's own
      // default.
      objectSchema.withDefaultValue(defaultValue); // use plain text
      return;
    }
  }

  private static boolean isPrimitiveOrString(Type type) {
    // Compares type names, so primitive int and boolean do not match, only the boxed Integer and
    // Boolean and String.
    String stringType = type.getTypeName();
    return stringType.equals("java.lang.String") || stringType.equals("java.lang.Integer") || stringType.equals("java.lang.Boolean");
  }

  public static boolean isIntegerType(Class<?> clazz) {
    // isAssignableFrom on a primitive class is true only for that same primitive, so each
    // primitive and its wrapper are listed separately; byte and BigInteger are not included.
    return (short.class.isAssignableFrom(clazz)
        || Short.class.isAssignableFrom(clazz)
        || int.class.isAssignableFrom(clazz)
        || Integer.class.isAssignableFrom(clazz)
        || long.class.isAssignableFrom(clazz)
        || Long.class.isAssignableFrom(clazz));
  }

  public static boolean isNumberType(Class<?> clazz) {
    // Types not listed, such as BigDecimal, are not numbers here and fall through to the object
    // branch of processField.
    return (double.class.isAssignableFrom(clazz) || Double.class.isAssignableFrom(clazz) || (float.class.isAssignableFrom(clazz) || Float.class.isAssignableFrom(clazz)));
  }

  public static boolean isBooleanType(Class<?> clazz) {
    return boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz);
  }

  public static boolean isStringType(Class<?> clazz) {
    // Subclasses count too, so a Date subtype also maps to a "date-time" string.
    return (String.class.isAssignableFrom(clazz)
        || Pattern.class.isAssignableFrom(clazz)
        || URL.class.isAssignableFrom(clazz)
        || URI.class.isAssignableFrom(clazz)
        || Date.class.isAssignableFrom(clazz));
  }

  public static boolean isEnumType(Class<?> clazz) {
    return clazz.isEnum();
  }

  public static boolean isMapType(Class<?> clazz) {
    return Map.class.isAssignableFrom(clazz);
  }

  public static boolean isArrayType(Class<?> clazz) {
    // Only Collection types qualify; Java arrays such as String[] are not Collections and reach
    // the object branch of processField.
    return Collection.class.isAssignableFrom(clazz);
  }

  protected AnyType processField(AccessibleProperty accessibleProperty) {
    AccessibleObject accessibleObject = accessibleProperty.getAccessibleObject();

    Type type = accessibleProperty.getGenericType();

    final Class<?> clazz;
    // A Guava Optional<T> is described by its type argument T. T must be a plain class for the
    // cast to succeed, while type still holds the Optional form.
    if (accessibleProperty.getType().equals(Optional.class) && type instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) type;
      Type[] fieldArgTypes = pt.getActualTypeArguments();
      clazz = (Class<?>) fieldArgTypes[0];
    } else {
      clazz = accessibleProperty.getType();
    }

    SchemaProperty schemaProperty = accessibleProperty.getSchemaProperty();
    // Every property reaching here is expected to carry a resolved SchemaProperty, including
    // synthetic ones from overrides.
    if (schemaProperty == null) {
      throw new IllegalStateException("Missing required @SchemaProperty annotation");
    }

    final AnyType fieldSchema;
    // The checks run in a fixed order: enum, string-like, integer, number, boolean, Collection,
    // Map, and finally any other class as a nested object.
    if (isEnumType(clazz)) {
      fieldSchema = processEnum(accessibleObject, clazz, schemaProperty);
    } else if (isStringType(clazz)) {
      fieldSchema = processString(accessibleObject, clazz, schemaProperty);
    } else if (isIntegerType(clazz)) {
      fieldSchema = processInteger(accessibleObject, schemaProperty);
    } else if (isNumberType(clazz)) {
      fieldSchema = processNumber(accessibleObject, true, schemaProperty);
    } else if (isBooleanType(clazz)) {
      fieldSchema = processBoolean(accessibleObject, schemaProperty);
    } else if (isArrayType(clazz)) {
      // Collections and maps must be declared with type arguments; a raw List makes this cast fail
      // with ClassCastException.
      fieldSchema = processArray(accessibleObject, (ParameterizedType) type, schemaProperty);
    } else if (isMapType(clazz)) {
      fieldSchema = processMap(accessibleObject, (ParameterizedType) type, schemaProperty);
    } else {
      // POJO objects are added as a schema field
      fieldSchema = processObject(clazz);
      // Additional handling for default value for object types
      SchemaProperty schemaPropertyObject = resolveFieldSchemaProperty(accessibleObject, Collections.singletonList(clazz));
      String defaultValue = resolveSchemaPropertyDefaultValue(schemaPropertyObject);
      if (!defaultValue.isEmpty()) {
        // Load the default json for the object type
        resolveObjectDefaultValue((ObjectType) fieldSchema, defaultValue, clazz);
      }
    }

    // Title, description and hints come from the resolved SchemaProperty and are applied after the
    // type-specific schema is built.
    fieldSchema.withTitle(schemaProperty.title());
    fieldSchema.withDescription(schemaProperty.description());
    fieldSchema.withHints(schemaProperty.hints());

    // Links the schema back to its property; resolveObjectDefaultValue relies on this link to read
    // child values.
    fieldSchema.withAccessibleProperty(accessibleProperty);
    return fieldSchema;
  }

  private ArrayType<?> processArray(AccessibleObject accessibleObject, ParameterizedType type, Annotations.SchemaProperty schemaProperty) {

    // Builds the item schema and uniqueness; it may already set a default from
    // ArrayProperty.defaultValue.
    ArrayType<?> arraySchema = createArrayType(accessibleObject, type, schemaProperty);

    ArrayProperty arrayProperty = accessibleObject.getAnnotation(ArrayProperty.class);
    if (arrayProperty != null) {
      // Negative item counts mean "unset".
      if (arrayProperty.minItems() > -1) arraySchema.withMinItems(arrayProperty.minItems());
      if (arrayProperty.maxItems() > -1) arraySchema.withMaxItems(arrayProperty.maxItems());
    }
    // This default is applied after the ArrayProperty one, so a non-empty SchemaProperty default
    // takes effect last.
    if (schemaProperty != null) {
      // set the default value for the array with automatic conversion
      String defVal = resolveSchemaPropertyDefaultValue(schemaProperty);
      resolveArrayDefaultValue(arraySchema, defVal, type);
    }
    return arraySchema;
  }

  private ArrayType<?> createArrayType(AccessibleObject accessibleObject, ParameterizedType type, Annotations.SchemaProperty schemaProperty) {
    // Also reached for nested collections, where the raw type of the inner argument is checked.
    if (!Collection.class.isAssignableFrom((Class<?>) type.getRawType()))
      throw new IllegalArgumentException("Expected Collection type, found " + type.getRawType());

    Type[] typeParams = type.getActualTypeArguments();
    // Only single-argument collections are accepted, such as List<T> or Set<T>.
    if (typeParams.length != 1)
      throw new IllegalStateException("Expected one type param for an array type, saw " + typeParams.length);

    Type itemType = typeParams[0];
    ArrayType<?> arraySchema;
    // Parameterized item types are limited to nested collections and maps, which reuse the same
    // element annotations; any other, such as Optional<String>, throws
    // UnsupportedOperationException.
    if (itemType instanceof ParameterizedType) {
      Type itemRawType = ((ParameterizedType) itemType).getRawType();
      Class<?> itemRawClass = (Class<?>) itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        arraySchema = ArrayType.createArrayArray(processArray(accessibleObject, (ParameterizedType) itemType, schemaProperty));
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        arraySchema = ArrayType.createObjectArray(processMap(accessibleObject, (ParameterizedType) itemType, schemaProperty));
      } else {
        throw new UnsupportedOperationException();
      }
    } else {

      // A wildcard or type-variable item type would fail this cast.
      Class<?> clazz = (Class<?>) itemType;
      // Item schemas take no default, as for numbers: a JSON array default such as [1,2] is not
      // one item, and resolveArrayDefaultValue sets the array's own.
      schemaProperty = null;
      if (isStringType(clazz)) {
        arraySchema = ArrayType.createStringArray(processString(accessibleObject, clazz, schemaProperty));
      } else if (isEnumType(clazz)) {
        arraySchema = ArrayType.createStringArray(processEnum(accessibleObject, clazz, schemaProperty));
      } else if (isIntegerType(clazz)) { // short, int, long
        arraySchema = ArrayType.createIntegerArray(processInteger(accessibleObject, schemaProperty));
      } else if (isNumberType(clazz)) { // double, float
        // false keeps processNumber from setting a scalar default; the array's default is handled
        // by resolveArrayDefaultValue.
        arraySchema = ArrayType.createNumberArray(processNumber(accessibleObject, false, schemaProperty));
      } else if (isBooleanType(clazz)) {
        arraySchema = ArrayType.createBooleanArray(processBoolean(accessibleObject, schemaProperty));
      } else if (clazz.equals(topClass)) {
        arraySchema = ArrayType.createRefArray(RefType.create().withTypeRef("#"));
      } else {
        // Any other item class becomes a nested object schema through a fresh generator.
        arraySchema = ArrayType.createObjectArray(processObject(clazz));
      }
    }
    // Uniqueness follows the declared collection: List gives false, Set gives true, and other
    // collections such as Queue are rejected even after the item schema was built.
    Class<?> rawClass = (Class<?>) type.getRawType();
    if (List.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(false);
    } else if (Set.class.isAssignableFrom(rawClass)) {
      arraySchema.withUniqueItems(true);
    } else {
      throw new RuntimeException("Only List and Set collection types are supported");
    }
    ArrayProperty arrayProperty = accessibleObject.getAnnotation(ArrayProperty.class);
    if (arrayProperty != null)
    {
      // ArrayProperty.defaultValue is parsed as JSON the same way; processArray may later replace
      // it with the SchemaProperty default.
      String defVal = arrayProperty.defaultValue();
      resolveArrayDefaultValue(arraySchema, defVal, type);
    }
    return arraySchema;
  }

  private ObjectType processMap(AccessibleObject accessibleObject, ParameterizedType type, Annotations.SchemaProperty schemaProperty) {

    ObjectType fieldSchema = createMapType(accessibleObject, type, schemaProperty);

    MapProperty mapProperty = accessibleObject.getAnnotation(MapProperty.class);
    if (mapProperty != null) {
      // Negative property counts mean "unset".
      if (mapProperty.minProperties() > -1) fieldSchema.withMinProperties(mapProperty.minProperties());
      if (mapProperty.maxProperties() > -1) fieldSchema.withMaxProperties(mapProperty.maxProperties());
    }

    return fieldSchema;
  }

  /**
   * Describes Map<String, V> as an object whose additionalProperties schema is built from V. For
   * example, Map<String, Integer> becomes an object with integer additional properties.
   */
  private ObjectType createMapType(AccessibleObject accessibleObject, ParameterizedType type, Annotations.SchemaProperty schemaProperty) {
    if (!Map.class.isAssignableFrom((Class<?>) type.getRawType()))
      throw new IllegalArgumentException("Expected Map, found " + type.getRawType());

    Type[] typeParams = type.getActualTypeArguments();
    if (typeParams.length != 2)
      throw new IllegalStateException("Expected 2 type params for a Map, saw " + typeParams.length);

    // Identity comparison with String.class rejects any other key type, such as Map<Integer, V>,
    // with IllegalStateException.
    if (typeParams[0] != String.class)
      throw new IllegalStateException("Only String keys are allowed for Maps, not " + typeParams[0]);

    Type valueType = typeParams[1];
    AnyType valueSchema;
    // Nested collection and map values reuse the element's annotations; other parameterized values
    // throw UnsupportedOperationException.
    if (valueType instanceof ParameterizedType) {
      Type itemRawType = ((ParameterizedType) valueType).getRawType();
      Class<?> itemRawClass = (Class<?>) itemRawType;
      if (Collection.class.isAssignableFrom(itemRawClass)) {
        valueSchema = processArray(accessibleObject, (ParameterizedType) valueType, schemaProperty);
      } else if (Map.class.isAssignableFrom(itemRawClass)) {
        valueSchema = processMap(accessibleObject, (ParameterizedType) valueType, schemaProperty);
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      Class<?> clazz = (Class<?>) valueType;
      if (isStringType(clazz)) {
        valueSchema = processString(accessibleObject, clazz, schemaProperty);
      } else if (isEnumType(clazz)) {
        valueSchema = processEnum(accessibleObject, clazz, schemaProperty);
      } else if (isIntegerType(clazz)) { // short, int, long
        valueSchema = processInteger(accessibleObject, schemaProperty);
      } else if (isNumberType(clazz)) { // double, float
        // Unlike array items, map values do apply the scalar default.
        valueSchema = processNumber(accessibleObject, true, schemaProperty);
      } else if (isBooleanType(clazz)) {
        valueSchema = processBoolean(accessibleObject, schemaProperty);
      } else {
        valueSchema = processObject(clazz);
      }
    }

    return ObjectType.create().withAdditionalProperties(valueSchema);
  }

  public ObjectType process() {

    ObjectType schema = ObjectType.create();

    // Title, description, category, unsafe flag and priority come only from the top class's Schema
    // annotation.
    Annotations.Schema schemaAnnot = topClass.getAnnotation(Annotations.Schema.class);
    if (schemaAnnot != null) {
      schema
        .withTitle(schemaAnnot.title())
        .withDescription(schemaAnnot.description())
        .withCategory(schemaAnnot.category())
        .withUnsafe(schemaAnnot.unsafe())
        .withCategoryPriority(schemaAnnot.categoryPriority());
    }

    // Builds the chain topClass, its superclass and so on, stopping before Object; overrides are
    // recorded nearest class first.
    LinkedList<Class<?>> subClasses = new LinkedList<>();
    Class<?> superClazz = topClass;
    List<SchemaPropertyOverrides> schemaPropertyOverridesList = new LinkedList<>();
    while (superClazz != null && superClazz != Object.class) {
      subClasses.add(superClazz);
      Annotations.SchemaPropertyOverrides defValOverrides = superClazz.getAnnotation(Annotations.SchemaPropertyOverrides.class);
      if (defValOverrides != null) {
        schemaPropertyOverridesList.add(defValOverrides);
      }
      superClazz = superClazz.getSuperclass();
    }

    Set<Annotations.SchemaPropertyGroup> groups = new HashSet<>();
    LinkedList<Annotations.UseSchemaGrouping> useSchemaGroupings = new LinkedList<>();

    Set<AccessibleProperty> properties = new LinkedHashSet<>();

    // Iterating in reverse visits the most distant ancestor first, so base-class properties are
    // inserted before subclass ones.
    Iterator<Class<?>> ic = subClasses.descendingIterator();
    while (ic.hasNext()) {
      Class<?> c = ic.next();
      // When class c is processed, subClasses still holds c and every class below it, but not the
      // ancestors already removed. With the list [Top, B, A], A's fields see overrides on Top, B
      // and A, while B's see only Top and B. Top is searched first, so the most derived override
      // wins.
      properties.addAll(getAnnotatedProperties(c, subClasses, propertyFilter));
      groups.addAll(getGroups(c));

      // Removing after the call keeps c's own overrides visible while its properties are resolved.
      ic.remove();
      // UseSchemaGrouping annotations are collected ancestor-first; the replay below reverses them
      // so the top class's grouping is applied first.
      if (c.getAnnotation(Annotations.UseSchemaGrouping.class) != null) {
        useSchemaGroupings.add(c.getAnnotation(Annotations.UseSchemaGrouping.class));
      }
    }

    // Reorders the same set in place before any schema is built, which sets the order of
    // properties in the schema.
    sortByOverrides(properties, schemaPropertyOverridesList);

    Set<String> allParams = new HashSet<>();
    for (AccessibleProperty property : properties) {
      // add the property's schema to the schema map
      schema.withProperty(property.getName(), processField(property));

      // Hidden properties still get a schema but are left out of the names that base groupings may
      // pull in.
      if (!property.isHidden()) {
        allParams.add(property.getName());
      }

      if (property.isRequired()) {
        schema.withRequired(property.getName());
      }
    }

    Set<String> groupedParams = new HashSet<>();
    // Explicit groups come from a HashSet, so their insertion order is not fixed; their member
    // names are recorded to keep base groupings from repeating them.
    for (Annotations.SchemaPropertyGroup group : groups) {
      schema.withPropertyGroup(group.label(), group.properties());
      groupedParams.addAll(Arrays.asList(group.properties()));
    }

    // Each grouping is recorded on the schema and then expanded from the groups declared on its
    // value() class.
    useSchemaGroupings.descendingIterator().forEachRemaining((Annotations.UseSchemaGrouping sg) -> {
      schema.withUseSchemaGrouping(sg);
      initBaseSchemaGrouping(allParams, groupedParams, schema, sg.value());
    });

    return schema;
  }

  // moves fields named in property overrides ahead of the others
  private void sortByOverrides(Set<AccessibleProperty> properties, List<Annotations.SchemaPropertyOverrides> schemaPropertyOverridesList) {

    // Walks the overrides from the nearest class outward. It returns -1 if t1 is a field named by
    // the first matching override and 1 if t2 is, otherwise 1. It never returns 0, so no two
    // properties are treated as equal and none are dropped by the TreeSet.
    TreeSet<AccessibleProperty> sorted = new TreeSet<>((t1, t2) -> {
      for (SchemaPropertyOverrides os: schemaPropertyOverridesList) {
        for(SchemaPropertyOverride spo : os.values()) {
          if (t1.getAccessibleObject() instanceof Field && ((Field)t1.getAccessibleObject()).getName().equals(spo.field())) {
            return -1;
          } else if (t2.getAccessibleObject() instanceof Field && ((Field)t2.getAccessibleObject()).getName().equals(spo.field())) {
            return 1;
          }
        }
      }
      return 1;
    });

    // Copies back into the caller's set after clearing it, so the reference held by process() sees
    // the new order.
    sorted.addAll(properties);
    properties.clear();
    properties.addAll(sorted);
  }
}

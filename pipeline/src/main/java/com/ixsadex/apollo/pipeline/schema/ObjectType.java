/*
 * Builds an "object" node. Properties keep insertion order through a LinkedHashMap, and required
 * names keep order and drop repeats through a LinkedHashSet, so the JSON lists both as they were
 * added. A map-like object is described instead by an additionalProperties value schema. The node
 * also carries category, priority, property groups and the names of classes whose grouping it
 * uses, each written only when set or non-empty.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An "object" schema: named properties, or a map's value schema as additionalProperties.
 */
@SuppressWarnings("rawtypes")
public class ObjectType extends AnyType<ObjectType> {
  private String category;
  /**
   * These two primitives are written only when they differ from false and 0.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean unsafe;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private int categoryPriority;
  /**
   * Raw AnyType values let nodes of mixed kinds share one map, hence the rawtypes suppression on
   * the class.
   */
  private final Map<String, AnyType> properties = new LinkedHashMap<>();
  private final Set<String> required = new LinkedHashSet<>();
  private AnyType<?> additionalProperties;
  private Integer minProperties;
  private Integer maxProperties;
  private final List<PropertyGroup> propertyGroups = new ArrayList<>();
  private final List<String> useSchemaGrouping = new ArrayList<>();

  private ObjectType() {
    super("object");
  }

  public static ObjectType create() {
    return new ObjectType();
  }

  public ObjectType withCategory(String category) {
    this.category = category;
    return this;
  }

  public ObjectType withUnsafe(boolean unsafe) {
    this.unsafe = unsafe;
    return this;
  }

  public ObjectType withCategoryPriority(int categoryPriority) {
    this.categoryPriority = categoryPriority;
    return this;
  }

  public ObjectType withProperty(String name, AnyType<?> schema) {
    // Putting a name again replaces its schema but keeps the name at its first position.
    properties.put(name, schema);
    return this;
  }

  public Map<String, AnyType> getProperties() {
    // Returns the live map, so entries changed through it show up in the written schema.
    return properties;
  }

  public ObjectType withRequired(String name) {
    // A name is not checked against the properties map, and adding it twice keeps one entry.
    required.add(name);
    return this;
  }

  public ObjectType withAdditionalProperties(AnyType<?> schema) {
    this.additionalProperties = schema;
    return this;
  }

  public ObjectType withMinProperties(int minProperties) {
    this.minProperties = minProperties;
    return this;
  }

  public ObjectType withMaxProperties(int maxProperties) {
    this.maxProperties = maxProperties;
    return this;
  }

  public ObjectType withPropertyGroup(String label, String... properties) {
    propertyGroups.add(new PropertyGroup(label, properties));
    return this;
  }

  /** Records the class whose groups this schema uses. */
  public ObjectType withUseSchemaGrouping(Annotations.UseSchemaGrouping grouping) {
    // Only the class name taken from the annotation's value is stored. Being a list, a repeated
    // call adds the name again.
    useSchemaGrouping.add(grouping.value().getName());
    return this;
  }

  /** A labelled list of property names. */
  public static class PropertyGroup {
    public final String label;
    public final List<String> properties;

    PropertyGroup(String label, String[] properties) {
      this.label = label;
      // Arrays.asList wraps the passed array as a fixed-size list, so the group cannot grow later.
      this.properties = Arrays.asList(properties);
    }
  }
}

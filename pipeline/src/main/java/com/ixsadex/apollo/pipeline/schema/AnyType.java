/*
 * Base of the schema node builders: each subclass hands its fixed JSON "type" word to the
 * constructor and gets chainable setters that return the subclass itself through self(), so calls
 * can be chained. Jackson reads the fields directly, ignoring getters. The class-level NON_EMPTY
 * setting drops nulls, empty strings and an empty hint list. The property link is never written.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of a JSON schema, written by Jackson from its fields; unset members are left out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"type", "title", "description", "hints", "default"})
public abstract class AnyType<T extends AnyType<T>> {
  private final String type;
  private String title;
  private String description;
  // The field-level NON_NULL overrides the class's NON_EMPTY, so a default that is an empty string
  // or empty list is still written, and only an unset default is dropped.
  @JsonProperty("default")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Object defaultValue;
  private final List<String> hints = new ArrayList<>();
  @JsonIgnore
  private AccessibleProperty accessibleProperty;

  protected AnyType(String type) {
    this.type = type;
  }

  // The cast holds as long as each subclass names itself as T, as in BooleanType extends
  // AnyType<BooleanType>.
  @SuppressWarnings("unchecked")
  protected T self() {
    return (T) this;
  }

  public T withTitle(String title) {
    this.title = title;
    return self();
  }

  public T withDescription(String description) {
    this.description = description;
    return self();
  }

  public T withDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
    return self();
  }

  /** Adds hints to those already set. */
  public T withHints(String... hints) {
    // Each call appends and keeps duplicates: withHints("a") then withHints("a", "b") gives ["a",
    // "a", "b"].
    this.hints.addAll(Arrays.asList(hints));
    return self();
  }

  /** The property this node was built from. */
  public T withAccessibleProperty(AccessibleProperty accessibleProperty) {
    this.accessibleProperty = accessibleProperty;
    return self();
  }

  public AccessibleProperty getAccessibleProperty() {
    return accessibleProperty;
  }
}

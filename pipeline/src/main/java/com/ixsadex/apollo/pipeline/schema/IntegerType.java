/*
 * Builds an "integer" node whose bounds, step and enum appear only once set. The boxed Long fields
 * stay null until a setter runs. The exclusive flags are written only when true, and an empty enum
 * list is dropped.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An "integer" schema; allowed values are written as "enum".
 */
public class IntegerType extends AnyType<IntegerType> {
  private Long minimum;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean exclusiveMinimum;
  private Long maximum;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean exclusiveMaximum;
  private Long multipleOf;
  @JsonProperty("enum")
  private final List<Long> allowedValues = new ArrayList<>();

  private IntegerType() {
    super("integer");
  }

  public static IntegerType create() {
    return new IntegerType();
  }

  /**
   * The bound and its exclusive flag are set together: withMinimum(0, true) admits 1 and up, while
   * withMinimum(0, false) admits 0 too. A second call replaces both.
   */
  public IntegerType withMinimum(long minimum, boolean exclusive) {
    this.minimum = minimum;
    this.exclusiveMinimum = exclusive;
    return this;
  }

  public IntegerType withMaximum(long maximum, boolean exclusive) {
    this.maximum = maximum;
    this.exclusiveMaximum = exclusive;
    return this;
  }

  public IntegerType withMultipleOf(long multipleOf) {
    this.multipleOf = multipleOf;
    return this;
  }

  /** Adds values to those already allowed. */
  public IntegerType withAllowedValues(Long... values) {
    // Duplicates are kept: adding 1L and then 1L again writes [1, 1].
    allowedValues.addAll(Arrays.asList(values));
    return this;
  }
}

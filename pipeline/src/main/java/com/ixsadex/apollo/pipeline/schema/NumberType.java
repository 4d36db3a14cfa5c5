/*
 * Builds a "number" node like the integer one, but with double bounds and step. Boxed fields stay
 * null and are dropped until set. The exclusive flags are written only when true, and the enum
 * list only when it is not empty.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "number" schema; allowed values are written as "enum".
 */
public class NumberType extends AnyType<NumberType> {
  private Double minimum;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean exclusiveMinimum;
  private Double maximum;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean exclusiveMaximum;
  private Double multipleOf;
  @JsonProperty("enum")
  private final List<Double> allowedValues = new ArrayList<>();

  private NumberType() {
    super("number");
  }

  public static NumberType create() {
    return new NumberType();
  }

  public NumberType withMinimum(double minimum, boolean exclusive) {
    this.minimum = minimum;
    this.exclusiveMinimum = exclusive;
    return this;
  }

  /**
   * withMaximum(1.0, true) admits values below 1.0 only, while false admits 1.0 itself. A later
   * call replaces both the bound and the flag.
   */
  public NumberType withMaximum(double maximum, boolean exclusive) {
    this.maximum = maximum;
    this.exclusiveMaximum = exclusive;
    return this;
  }

  public NumberType withMultipleOf(double multipleOf) {
    this.multipleOf = multipleOf;
    return this;
  }

  /** Adds values to those already allowed. */
  public NumberType withAllowedValues(Double... values) {
    // Each call appends, keeping duplicates and the order of the calls.
    allowedValues.addAll(Arrays.asList(values));
    return this;
  }
}

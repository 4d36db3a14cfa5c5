/*
 * Builds a "string" node with format, length, pattern and enum limits. It also has two reference
 * kinds that name the resource or blob a value points to. Limits never set stay null and are
 * dropped. encrypted is written only when true, and the enum list only when it is not empty.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A "string" schema; allowed values are written as "enum".
 */
public class StringType extends AnyType<StringType> {
  private String format;
  private Integer minLength;
  private Integer maxLength;
  private String pattern;
  private String reference;
  private String blobReference;
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  private boolean encrypted;
  @JsonProperty("enum")
  private final List<String> allowedValues = new ArrayList<>();

  private StringType() {
    super("string");
  }

  public static StringType create() {
    return new StringType();
  }

  public StringType withFormat(String format) {
    this.format = format;
    return this;
  }

  /**
   * Boxed so that an unset length stays null and is left out; a later call replaces the earlier
   * one.
   */
  public StringType withMinLength(int minLength) {
    this.minLength = minLength;
    return this;
  }

  public StringType withMaxLength(int maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public StringType withPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  /** The kind of resource the value names. */
  public StringType withReference(String reference) {
    this.reference = reference;
    return this;
  }

  /** The kind of blob the value names. */
  public StringType withBlobReference(String blobReference) {
    this.blobReference = blobReference;
    return this;
  }

  public StringType withEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
    return this;
  }

  /** Adds values to those already allowed. */
  public StringType withAllowedValues(String... values) {
    // Duplicates are kept: withAllowedValues("a", "b") then withAllowedValues("b") writes ["a",
    // "b", "b"].
    allowedValues.addAll(Arrays.asList(values));
    return this;
  }

  public List<String> getAllowedValues() {
    // Returns the live list, so values added through it land in the written "enum".
    return allowedValues;
  }
}

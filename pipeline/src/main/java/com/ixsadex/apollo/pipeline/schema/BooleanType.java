/*
 * Builds a "boolean" node, which adds no members beyond the common ones.
 */
package com.ixsadex.apollo.pipeline.schema;

/**
 * A "boolean" schema.
 */
public class BooleanType extends AnyType<BooleanType> {

  private BooleanType() {
    super("boolean");
  }

  public static BooleanType create() {
    return new BooleanType();
  }
}

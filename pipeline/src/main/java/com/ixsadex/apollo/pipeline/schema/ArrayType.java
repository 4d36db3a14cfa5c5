/*
 * Builds an "array" node around one item schema, fixed at construction. The constructor is
 * private, so the only way in is through the typed factories, and each factory ties the generic
 * item type to the kind of schema passed. The count limits and the uniqueness flag are boxed, so
 * ones never set stay null and are left out of the JSON.
 */
package com.ixsadex.apollo.pipeline.schema;

/**
 * An "array" schema whose items follow the item schema I.
 */
public class ArrayType<I extends AnyType<?>> extends AnyType<ArrayType<I>> {
  private final I items;
  private Boolean uniqueItems;
  private Integer minItems;
  private Integer maxItems;

  private ArrayType(I items) {
    super("array");
    this.items = items;
  }

  public static ArrayType<StringType> createStringArray(StringType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<IntegerType> createIntegerArray(IntegerType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<NumberType> createNumberArray(NumberType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<BooleanType> createBooleanArray(BooleanType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<ObjectType> createObjectArray(ObjectType items) {
    return new ArrayType<>(items);
  }

  /**
   * The item type is ArrayType<?>, so arrays of arrays of any item kind fit here.
   */
  public static ArrayType<ArrayType<?>> createArrayArray(ArrayType<?> items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<RefType> createRefArray(RefType items) {
    return new ArrayType<>(items);
  }

  /** True for a Set, false for a List. */
  public ArrayType<I> withUniqueItems(boolean uniqueItems) {
    // A later call replaces the earlier value; there is no way back to unset.
    this.uniqueItems = uniqueItems;
    return this;
  }

  public ArrayType<I> withMinItems(int minItems) {
    this.minItems = minItems;
    return this;
  }

  public ArrayType<I> withMaxItems(int maxItems) {
    this.maxItems = maxItems;
    return this;
  }
}

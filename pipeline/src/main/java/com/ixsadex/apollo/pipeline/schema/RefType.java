package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to another schema, written as "$ref" ("#" is the whole schema).
 */
public class RefType extends AnyType<RefType> {
  @JsonProperty("$ref")
  private String typeRef;

  private RefType() {
    super(null);
  }

  public static RefType create() {
    return new RefType();
  }

  public RefType withTypeRef(String typeRef) {
    this.typeRef = typeRef;
    return this;
  }
}

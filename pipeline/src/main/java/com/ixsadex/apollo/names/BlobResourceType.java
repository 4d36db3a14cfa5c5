package com.ixsadex.apollo.names;

/**
 * Kinds of blob a string property may reference; {@link #NULL} means no reference.
 */
public enum BlobResourceType {
  NULL(""),
  WAR("war"),
  LICENSE("license");

  private final String name;

  BlobResourceType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

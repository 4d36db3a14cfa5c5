package com.ixsadex.apollo.names;

/**
 * Kinds of resource a string property may reference; {@link #NULL} means no reference.
 */
public enum FusionResourceType {
  NULL(""),
  APP("app"),
  ROUTE("route"),
  PROXY("proxy"),
  REALM_CONFIG("realm-config");

  private final String name;

  FusionResourceType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

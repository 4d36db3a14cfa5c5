/*
 * A ZooKeeper connect string and namespace bound from JSON fields. The launch config holds two of
 * them, zk and solrZk, and keys missing from the JSON leave nulls.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A ZooKeeper connect string and namespace.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZkConnectionConfig {

  private String zkConnect;
  private String namespace;

  public String getZkConnect() {
    return zkConnect;
  }

  public String getNamespace() {
    return namespace;
  }
}

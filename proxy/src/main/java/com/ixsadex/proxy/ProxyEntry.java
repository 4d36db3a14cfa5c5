/*
 * Defines a registered proxy: its uuid, external and internal HTTP addresses, routing groups,
 * comment, free-form extra properties, and whether it serves a given group.
 */
package com.ixsadex.proxy;

import java.util.Map;
import java.util.Set;

public interface ProxyEntry {

  String getUuid();

  HttpAddress getExternalHttpAddress();

  HttpAddress getInternalHttpAddress();

  Set<String> getRoutingGroups();

  String getComment();

  void setAdditionalProperties(String key, Object value);

  Map<String, Object> getAdditionalProperties();

  boolean canRouteGroup(String group);

  interface HttpAddress {
    String getHostName();
    int getPort();
    boolean isSslEnabled();
    String getUrl();
  }
}

/*
 * Holds one proxy record that Jackson reads and writes. Named JSON properties map to the
 * constructor parameters and the getters. Any property without a named mapping is collected into a
 * side map by the any-setter and written back out by the any-getter. The nested address type
 * computes its URL once in its constructor from host, port and SSL flag, rather than taking it as
 * a creator parameter. Group matching, equality and hashing are all built on these stored fields.
 */
package com.ixsadex.proxy.impl;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.proxy.ProxyEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultProxyEntry implements ProxyEntry {

  private final String uuid;
  private final HttpAddress externalHttpAddress;
  private final HttpAddress internalHttpAddress;
  private final Set<String> routingGroups;
  private final String comment;

  public static class DefaultHttpAddress implements HttpAddress {

    private final String hostname;
    private final int port;
    private final boolean sslEnabled;

    /**
     * Derived from the other three fields when the address is constructed.
     */
    private final String url;

    /**
     * The URL is computed last because toUrl reads hostname, port and sslEnabled, which would
     * still be null, 0 and false if it ran before they were assigned.
     */
    @JsonCreator
    public DefaultHttpAddress(@JsonProperty("hostname") String hostname,
                              @JsonProperty("port") int port,
                              @JsonProperty("sslEnabled") boolean sslEnabled) {
      this.hostname = hostname;
      this.port = port;
      this.sslEnabled = sslEnabled;
      this.url = toUrl();
    }

    @Override
    @JsonProperty("hostname")
    public String getHostName() {
      return hostname;
    }

    @Override
    @JsonProperty("port")
    public int getPort() {
      return port;
    }

    @Override
    @JsonProperty("sslEnabled")
    public boolean isSslEnabled() {
      return sslEnabled;
    }

    @Override
    @JsonProperty("url")
    public String getUrl() {
      return url;
    }

    @JsonIgnore
    public String toUrl() {
      if (sslEnabled) {
        return String.format("https://%s:%s", getHostName(), getPort());
      } else {
        return String.format("http://%s:%s", getHostName(), getPort());
      }
    }

    /**
     * Compares port, SSL flag and hostname only; url is left out because it follows from those
     * three.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DefaultHttpAddress)) return false;

      DefaultHttpAddress that = (DefaultHttpAddress) o;

      if (getPort() != that.getPort()) return false;
      if (isSslEnabled() != that.isSslEnabled()) return false;
      return hostname.equals(that.hostname);

    }

    /**
     * Uses the same three fields as equals, so equal addresses hash alike.
     */
    @Override
    public int hashCode() {
      int result = hostname.hashCode();
      result = 31 * result + getPort();
      result = 31 * result + (isSslEnabled() ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      return "DefaultHttpAddress{" +
          "hostname='" + hostname + '\'' +
          ", port=" + port +
          ", sslEnabled=" + sslEnabled +
          ", url='" + url + '\'' +
          '}';
    }
  }

  /**
   * Filled by the any-setter during deserialization and emitted again by the any-getter, so
   * unrecognised JSON fields survive a read-then-write round trip.
   */
  private final Map<String, Object> additionalProperties = new HashMap<>();

  @JsonCreator
  public DefaultProxyEntry(@JsonProperty("uuid") String uuid,
                           @JsonProperty("externalHttpAddress") DefaultHttpAddress externalHttpAddress,
                           @JsonProperty("internalHttpAddress") DefaultHttpAddress internalHttpAddress,
                           @JsonProperty("routingGroups") Set<String> routingGroups,
                           @JsonProperty("comment") String comment) {
    this.uuid = uuid;
    this.externalHttpAddress = externalHttpAddress;
    this.internalHttpAddress = internalHttpAddress;
    // After this step the field is never null: a missing set becomes an empty set, and otherwise
    // the caller's set is copied, so later changes to the caller's set do not show up here.
    if (routingGroups == null) {
      this.routingGroups = Collections.emptySet();
    } else {
      this.routingGroups = new HashSet<>(routingGroups);
    }
    this.comment = comment;
  }

  @Override
  @JsonProperty("uuid")
  public String getUuid() {
    return uuid;
  }

  @Override
  @JsonProperty("externalHttpAddress")
  public HttpAddress getExternalHttpAddress() {
    return externalHttpAddress;
  }

  @Override
  @JsonProperty("internalHttpAddress")
  public HttpAddress getInternalHttpAddress() {
    return internalHttpAddress;
  }

  @Override
  @JsonProperty("routingGroups")
  public Set<String> getRoutingGroups() {
    return routingGroups;
  }

  @Override
  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @Override
  @JsonAnySetter
  public void setAdditionalProperties(String key, Object value) {
    this.additionalProperties.put(key, value);
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // Returns a copy, so changes to the result do not reach the stored map; only the setter
    // changes it.
    return new HashMap<>(additionalProperties);
  }

  @Override
  @JsonIgnore
  public boolean canRouteGroup(String group) {
    return getRoutingGroups().stream()
        .anyMatch(routingGroup ->
            routingGroup.equalsIgnoreCase(group) ||
                routingGroup.equalsIgnoreCase("all"));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DefaultProxyEntry)) return false;

    DefaultProxyEntry that = (DefaultProxyEntry) o;

    if (getUuid() != null ? !getUuid().equals(that.getUuid()) : that.getUuid() != null) return false;
    if (getExternalHttpAddress() != null ? !getExternalHttpAddress().equals(that.getExternalHttpAddress()) : that.getExternalHttpAddress() != null)
      return false;
    if (getInternalHttpAddress() != null ? !getInternalHttpAddress().equals(that.getInternalHttpAddress()) : that.getInternalHttpAddress() != null)
      return false;
    if (getRoutingGroups() != null ? !getRoutingGroups().equals(that.getRoutingGroups()) : that.getRoutingGroups() != null)
      return false;
    if (getComment() != null ? !getComment().equals(that.getComment()) : that.getComment() != null) return false;
    return getAdditionalProperties() != null ? getAdditionalProperties().equals(that.getAdditionalProperties()) : that.getAdditionalProperties() == null;

  }

  @Override
  public int hashCode() {
    int result = getUuid() != null ? getUuid().hashCode() : 0;
    result = 31 * result + (getExternalHttpAddress() != null ? getExternalHttpAddress().hashCode() : 0);
    result = 31 * result + (getInternalHttpAddress() != null ? getInternalHttpAddress().hashCode() : 0);
    result = 31 * result + (getRoutingGroups() != null ? getRoutingGroups().hashCode() : 0);
    result = 31 * result + (getComment() != null ? getComment().hashCode() : 0);
    result = 31 * result + (getAdditionalProperties() != null ? getAdditionalProperties().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "DefaultProxyEntry{" +
        "uuid='" + uuid + '\'' +
        ", externalHttpAddress=" + externalHttpAddress +
        ", internalHttpAddress=" + internalHttpAddress +
        ", routingGroups=" + routingGroups +
        ", comment='" + comment + '\'' +
        ", additionalProperties=" + additionalProperties +
        '}';
  }
}

/*
 * Represents one realm decoded by Jackson from its id, name and nested config. The secret, group
 * key, issuer and groups are not stored here but read through Config. equals and hashCode cover
 * all three fields.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * a data class/pojo representing a realm
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Realm {
  private final String id;
  private final String name;
  private final Config config;

  @JsonCreator
  public Realm(@JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("config") Config config) {
    this.name = name;
    this.id = id;
    this.config = config;
  }

  public String getName() {
    return name;
  }

  /**
   * This getter and getGroupKey, getIssuer and getGroups all need a non-null config and throw
   * NullPointerException when "config" was missing from the JSON.
   */
  public String getSharedSecretKey() {
    return config.getSharedSecretKey();
  }

  public String getId() {
    return id;
  }

  public String getGroupKey() {
    return config.getGroupKey();
  }

  public String getIssuer() {
    return config.getIssuer();
  }

  /**
   * Returns the first entry of each role-mapping row, as computed by Config.getRoleMapping.
   */
  public List<String> getGroups() {
    return config.getRoleMapping();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (!(o instanceof Realm)) { return false; }
    Realm realm = (Realm) o;
    return Objects.equals(getId(), realm.getId()) &&
        Objects.equals(getName(), realm.getName()) &&
        Objects.equals(config, realm.config);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getName(), config);
  }

  @Override
  public String toString() {
    return "Realm{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", config=" + config +
        '}';
  }
}

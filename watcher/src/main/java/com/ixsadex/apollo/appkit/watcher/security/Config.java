/*
 * Holds a realm's inner settings as decoded by Jackson from the JSON properties autoCreateUsers,
 * groups, signing-key and jwt-issuer. The group key and role mapping are not stored here but read
 * through the nested GroupsData. equals and hashCode cover all four fields, so two configs match
 * only when the groups, key and issuer also match.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * the inner config for a given Realm. Contains group key, role mapping, jwt issuer, signing key
 * etc.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Config {

  private final boolean autoCreateUsers;
  private final GroupsData groups;
  private final String sharedSecretKey;
  private final String issuer;

  /**
   * When autoCreateUsers is absent from the JSON, Jackson leaves the primitive at false; the other
   * three fields stay null.
   */
  @JsonCreator
  public Config(@JsonProperty("autoCreateUsers") boolean autoCreateUsers,
      @JsonProperty("groups") GroupsData groups, @JsonProperty("signing-key") String sharedSecretKey,
      @JsonProperty("jwt-issuer") String issuer) {
    this.autoCreateUsers = autoCreateUsers;
    this.sharedSecretKey = sharedSecretKey;
    this.issuer = issuer;
    this.groups = groups;

  }

  public boolean isAutoCreateUsers() {
    return autoCreateUsers;
  }

  public String getSharedSecretKey() {
    return sharedSecretKey;
  }

  public String getIssuer() {
    return issuer;
  }

  public GroupsData getGroups() {
    return groups;
  }

  /**
   * Needs a non-null groups object; a config decoded without "groups" throws NullPointerException
   * here.
   */
  public String getGroupKey() {
    return getGroups().getGroupKey();
  }

  /**
   * Keeps only the first entry of each inner list, so [["admin","x"],["dev"]] yields
   * ["admin","dev"]. An empty inner list throws IndexOutOfBoundsException, and a null mapping
   * throws NullPointerException.
   */
  public List<String> getRoleMapping() {
    final List<List<String>> roleMapping = getGroups().getRoleMapping();

    return roleMapping
        .stream()
        .map( roleMap -> roleMap.get(0) )
        .collect(Collectors.toList());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Config)) return false;
    Config config = (Config) o;
    return isAutoCreateUsers() == config.isAutoCreateUsers() &&
        Objects.equals(getGroups(), config.getGroups()) &&
        Objects.equals(getSharedSecretKey(), config.getSharedSecretKey()) &&
        Objects.equals(getIssuer(), config.getIssuer());
  }

  @Override
  public int hashCode() {
    return Objects.hash(isAutoCreateUsers(), getGroups(), getSharedSecretKey(), getIssuer());
  }

  @Override
  public String toString() {
    return "Config{" +
        "autoCreateUsers=" + autoCreateUsers +
        ", groups=" + groups +
        ", sharedSecretKey='" + sharedSecretKey + '\'' +
        ", issuer='" + issuer + '\'' +
        '}';
  }
}

/*
 * Holds the JWT group settings decoded from the group-key and role-mapping JSON properties. equals
 * and hashCode compare both values, and Config and Realm equality depend on them.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * jwt group data, has the claim mappings for jwt auth tokens
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupsData {
  private final String groupKey;
  /**
   * A list of rows; Config.getRoleMapping reads only the first element of each row.
   */
  private final List<List<String>> roleMapping;

  /**
   * Either property may be missing from the JSON and is then null.
   */
  @JsonCreator
  public GroupsData(@JsonProperty("group-key") String groupKey,
      @JsonProperty("role-mapping") List<List<String>> roleMapping) {
    this.groupKey = groupKey;
    this.roleMapping = roleMapping;
  }

  public String getGroupKey() {
    return groupKey;
  }

  public List<List<String>> getRoleMapping() {
    return roleMapping;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (!(o instanceof GroupsData)) { return false; }
    GroupsData that = (GroupsData) o;
    return Objects.equals(getGroupKey(), that.getGroupKey())
        && Objects.equals(getRoleMapping(), that.getRoleMapping());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getGroupKey(), getRoleMapping());
  }

  @Override
  public String toString() {
    return "GroupsData{" + "groupKey='" + groupKey + '\'' +
        ", roleMapping=" + roleMapping +
        '}';
  }
}

package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * How often a service is checked, and how many failed checks in a row make it dead.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SupervisionConfig {

  private int pollingIntervalMillis;
  private int pollingFailureCountThreshold;

  public int getPollingIntervalMillis() {
    return pollingIntervalMillis;
  }

  public int getPollingFailureCountThreshold() {
    return pollingFailureCountThreshold;
  }
}

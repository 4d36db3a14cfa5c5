package com.ixsadex.apollo.launcher;

/**
 * Exceptions thrown by launchers.
 */
public final class Exceptions {

  private Exceptions() {
  }

  /**
   * A launch config value that cannot be used.
   */
  public static class InvalidConfigurationException extends IllegalArgumentException {

    public InvalidConfigurationException(String serviceName, String key, String value, Throwable cause) {
      super("Invalid value for '" + key + "' of service " + serviceName + ": " + value, cause);
    }
  }
}

/*
 * Holds the paths a service runs with, bound by Jackson from its fields, so the JSON keys are the
 * field names (home, not fusionHome).
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The directories and files a service runs with.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ServiceDirectories {

  private String home;
  private String javaHome;
  private String libDir;
  /**
   * Process properties files go here, named id-timestamp.properties; the one with the greatest
   * name counts as the latest.
   */
  private String varDir;
  private String baseVarDir;
  private String tmpDir;
  private String logDir;
  private String crashDir;
  /**
   * Holds the pid of the current process. The launcher deletes this file to stop the service, and
   * its absence tells the supervisor not to restart it.
   */
  private String pidFile;
  private String appDir;
  private String sparkHome;
  private String hadoopHome;

  public String getFusionHome() {
    return home;
  }

  public String getJavaHome() {
    return javaHome;
  }

  public String getLibDir() {
    return libDir;
  }

  public String getVarDir() {
    return varDir;
  }

  public String getBaseVarDir() {
    return baseVarDir;
  }

  public String getTmpDir() {
    return tmpDir;
  }

  public String getLogDir() {
    return logDir;
  }

  public String getCrashDir() {
    return crashDir;
  }

  public String getPidFile() {
    return pidFile;
  }

  public String getAppDir() {
    return appDir;
  }

  public String getSparkHome() {
    return sparkHome;
  }

  public String getHadoopHome() {
    return hadoopHome;
  }
}

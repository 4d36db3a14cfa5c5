/*
 * Holds one Java service's launch settings as Jackson binds them. Fields are read and written
 * directly and getters are ignored, so the JSON keys are the field names (directories,
 * supervision, zk, solrZk), whatever the getter is called. The same field-based view gives the
 * keys that PidFileUtils.writeProcessProperties stores. Launchers read the values back through the
 * getters.
 */
package com.ixsadex.apollo.launcher.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

/**
 * Launch config of a Java service, read from JSON. The systemProps, extraSystemProps and envVars
 * values are JSON objects in a string, jvmOptions, extraJvmOptions and args JSON lists in a string;
 * sys, opt and env are plain objects whose "[remove]" values drop an entry.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class AbstractJavaLaunchConfig {

  private String id;
  private String name;
  private String address;
  private String bindAddress;
  /**
   * Primitive fields absent from the JSON keep Java defaults: port 0 and every flag false.
   */
  private int port;
  private String gc;
  private boolean logGc;
  private boolean killOnOOM;
  private boolean captureHeapDumpOnOOM;
  private boolean pathingJar;
  private boolean destroyOnAgentExit;
  private String logConfig;
  private String timezone;
  private String initialBootstrapPropertiesPath;
  /**
   * Raw JSON text kept unparsed here, so a malformed value is accepted when the config is bound
   * and is only refused when the command is built, as the tests expect.
   */
  private String systemProps;
  private String extraSystemProps;
  private String jvmOptions;
  private String extraJvmOptions;
  private String envVars;
  private String args;
  /**
   * Null when the key is absent from the JSON, unlike the nested configs below.
   */
  private Map<String, String> sys;
  private Map<String, String> opt;
  private Map<String, String> env;
  /**
   * These start as empty objects, so the getters return non-null even when the JSON leaves a
   * section out. A section that is present in the JSON replaces the field's object.
   */
  private ServiceDirectories directories = new ServiceDirectories();
  private SupervisionConfig supervision = new SupervisionConfig();
  private ZkConnectionConfig zk = new ZkConnectionConfig();
  private ZkConnectionConfig solrZk = new ZkConnectionConfig();

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public String getBindAddress() {
    return bindAddress;
  }

  public int getPort() {
    return port;
  }

  public String getGc() {
    return gc;
  }

  public boolean shouldLogGc() {
    return logGc;
  }

  public boolean shouldKillOnOOM() {
    return killOnOOM;
  }

  public boolean shouldCaptureHeapDumpOnOOM() {
    return captureHeapDumpOnOOM;
  }

  public boolean isPathingJar() {
    return pathingJar;
  }

  public boolean isDestroyOnAgentExit() {
    return destroyOnAgentExit;
  }

  public String getLogConfig() {
    return logConfig;
  }

  public String getTimezone() {
    return timezone;
  }

  public String getInitialBootstrapPropertiesPath() {
    return initialBootstrapPropertiesPath;
  }

  /**
   * Returns the systemProps field, whose JSON key is systemProps.
   */
  public String getSystemProperties() {
    return systemProps;
  }

  public String getExtraSystemProps() {
    return extraSystemProps;
  }

  public String getJvmOptions() {
    return jvmOptions;
  }

  public String getExtraJvmOptions() {
    return extraJvmOptions;
  }

  public String getEnvironmentVariables() {
    return envVars;
  }

  public String getArguments() {
    return args;
  }

  public Map<String, String> getSys() {
    return sys;
  }

  public Map<String, String> getOpt() {
    return opt;
  }

  public Map<String, String> getEnv() {
    return env;
  }

  public ServiceDirectories getFusionDirectories() {
    return directories;
  }

  public SupervisionConfig getSupervisionConfig() {
    return supervision;
  }

  public ZkConnectionConfig getZkConnectionConfig() {
    return zk;
  }

  public ZkConnectionConfig getSolrZkConnectionConfig() {
    return solrZk;
  }
}

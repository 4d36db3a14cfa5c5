/*
 * Adds a main class and an RPC port, passed as the annotated system property, to the common Java
 * launch settings.
 */
package com.ixsadex.apollo.launcher.model;

/**
 * Launch config of the connectors RPC service.
 */
public class ConnectorsRpcLaunchConfig extends AbstractJavaLaunchConfig {

  private String mainClass;

  @SystemPropertyType("com.ixsadex.apollo.connectors.rpc.port")
  private Integer rpcPort;

  public String getMainClass() {
    return mainClass;
  }

  public Integer getRpcPort() {
    return rpcPort;
  }
}

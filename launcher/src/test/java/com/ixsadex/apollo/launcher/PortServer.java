package com.ixsadex.apollo.launcher;

import java.net.ServerSocket;

/**
 * A small service for the launch tests: accepts connections on the rpc port it is given.
 */
public class PortServer {

  public static void main(String[] args) throws Exception {
    try (ServerSocket server = new ServerSocket(Integer.getInteger("com.ixsadex.apollo.connectors.rpc.port"))) {
      while (true) {
        server.accept().close();
      }
    }
  }
}

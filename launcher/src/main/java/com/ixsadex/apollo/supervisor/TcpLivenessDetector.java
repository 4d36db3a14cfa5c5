/*
 * Probes liveness by opening and closing a TCP connection to address:port and retrying when the
 * connection fails; the first successful connect returns true.
 */
package com.ixsadex.apollo.supervisor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells a service alive when its address and port accept a TCP connection, trying up to the given
 * number of times at the given interval.
 */
public class TcpLivenessDetector implements LivenessDetector {

  private static final Logger log = LoggerFactory.getLogger(TcpLivenessDetector.class);

  private final int intervalMillis;
  private final int attempts;
  private final String address;
  private final int port;
  private final int connectTimeoutMillis;

  public TcpLivenessDetector(int intervalMillis, int attempts, String address, int port, int connectTimeoutMillis) {
    this.intervalMillis = intervalMillis;
    this.attempts = attempts;
    this.address = address;
    this.port = port;
    this.connectTimeoutMillis = connectTimeoutMillis;
  }

  @Override
  public boolean isAlive() {
    // With attempts zero or less, this returns false without trying. Sleeps come only between
    // attempts: 3 attempts at 100 ms wait at most 200 ms plus three connect timeouts.
    for (int i = 0; i < attempts; i++) {
      try {
        if (i > 0) {
          Thread.sleep(intervalMillis);
        }
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(address, port), connectTimeoutMillis);
          return true;
        }
      } catch (IOException e) {
        // A failed attempt is only logged at debug level before the next try.
        log.debug("{}:{} does not answer: {}", address, port, e.getMessage());
      } catch (InterruptedException e) {
        // Restores the interrupt flag and gives up, reporting the service as not alive.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }
}

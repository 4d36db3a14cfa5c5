/*
 * Runs one daemon thread per supervised service. The thread sleeps for the polling interval, then
 * restarts the process if it has ended while its pid file still exists. When the pid file is gone
 * or a restart fails, the thread ends and releases waitFor.
 */
package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.launcher.model.SupervisionConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a service's process at the polling interval and starts it again when it has ended
 * without a stop having been asked for.
 */
public class Supervisor {

  private static final Logger log = LoggerFactory.getLogger(Supervisor.class);

  private final int pollingIntervalMillis;

  public Supervisor(SupervisionConfig config) {
    // A zero or negative interval, including one absent from the JSON, falls back to 1000 ms.
    this.pollingIntervalMillis = config.getPollingIntervalMillis() > 0 ? config.getPollingIntervalMillis() : 1000;
  }

  public void supervise(LocalRunningService service) {
    Thread thread = new Thread(() -> {
      try {
        while (true) {
          Thread.sleep(pollingIntervalMillis);
          if (service.isProcessAlive()) {
            continue;
          }
          // This is checked only after the process has ended, so deleting the pid file alone does
          // not end supervision.
          if (service.isStopRequested()) {
            log.info("{} (pid {}) stopped", service.getName(), service.getPid());
            break;
          }
          log.warn("{} (pid {}) ended without a stop; starting it again", service.getName(), service.getPid());
          service.start();
          log.info("{} started again with pid {}", service.getName(), service.getPid());
        }
      } catch (IOException e) {
        log.error("Could not start {} again", service.getName(), e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      service.markEnded();
    }, "supervisor-" + service.getName());
    thread.setDaemon(true);
    thread.start();
  }
}

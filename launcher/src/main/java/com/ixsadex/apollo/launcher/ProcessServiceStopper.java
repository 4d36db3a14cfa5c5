/*
 * Ends a process by pid in two steps: a normal termination request, then a forced kill if the
 * process has not exited within TIMEOUT_SECONDS. A pid with no live process is logged and left
 * alone.
 */
package com.ixsadex.apollo.launcher;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops a service's process by pid: asks it to end, and kills it when it has not ended in time.
 */
public class ProcessServiceStopper {

  private static final Logger log = LoggerFactory.getLogger(ProcessServiceStopper.class);
  private static final long TIMEOUT_SECONDS = 30;

  public void stop(Integer pid) throws InterruptedException {
    Optional<ProcessHandle> process = ProcessHandle.of(pid);
    if (!process.isPresent()) {
      log.info("No process with pid {} to stop", pid);
      return;
    }
    process.get().destroy();
    try {
      // Blocks for up to 30 s, and an interrupt while waiting propagates without the forced kill.
      process.get().onExit().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      log.info("Stopped process {}", pid);
    } catch (TimeoutException | ExecutionException e) {
      log.warn("Process {} did not end within {} s; killing it", pid, TIMEOUT_SECONDS);
      process.get().destroyForcibly();
    }
  }
}

package com.ixsadex.apollo.supervisor;

import com.ixsadex.apollo.launcher.PidFileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.zeroturnaround.exec.ProcessExecutor;

/**
 * A service's process, started here or adopted by pid. Its pid file names the current process;
 * removing that file is how a stop is asked for.
 */
public class LocalRunningService {

  private final String name;
  private final ProcessExecutor processExecutor;
  private final LivenessDetector livenessDetector;
  private final String pidFile;
  private final CountDownLatch ended = new CountDownLatch(1);
  private volatile ProcessHandle process;

  public LocalRunningService(String name, ProcessExecutor processExecutor, LivenessDetector livenessDetector,
                             String pidFile) {
    this.name = name;
    this.processExecutor = processExecutor;
    this.livenessDetector = livenessDetector;
    this.pidFile = pidFile;
  }

  /**
   * Starts a new process and writes its pid file.
   */
  public void start() throws IOException {
    process = processExecutor.start().getProcess().toHandle();
    PidFileUtils.writePid(pidFile, process.pid());
  }

  public void adopt(long pid) {
    process = ProcessHandle.of(pid).orElseThrow(() -> new IllegalArgumentException("No process " + pid + " to adopt as " + name));
  }

  public String getName() {
    return name;
  }

  public long getPid() {
    return process.pid();
  }

  /**
   * Whether the service answers, by its liveness detector.
   */
  public boolean isAlive() {
    return livenessDetector.isAlive();
  }

  public boolean isProcessAlive() {
    return process.isAlive();
  }

  public boolean isStopRequested() {
    return !Files.exists(Paths.get(pidFile));
  }

  /**
   * Waits until the process has ended after a stop, or could not be started again.
   */
  public void waitFor() throws InterruptedException {
    ended.await();
  }

  void markEnded() {
    ended.countDown();
  }
}

package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.model.AbstractJavaLaunchConfig;
import com.ixsadex.apollo.launcher.model.SupervisionConfig;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.LocalRunningService;
import com.ixsadex.apollo.supervisor.Supervisor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Base class for launchers: launches, adopts and stops one type of service from its launch config.
 */
public abstract class AbstractLauncher<T extends AbstractJavaLaunchConfig> {

  private Agent application;

  public Agent getApplication() {
    return application;
  }

  public void setApplication(Agent application) {
    this.application = application;
  }

  public abstract Class<T> getConfigType();

  /**
   * Returns the environment variables and the command that would launch the service.
   */
  public abstract List<String> generateLaunchCommand(String serviceName, T config);

  protected abstract LocalRunningService onLaunch(String serviceName, T config, File configFileLocation);

  protected abstract LocalRunningService onAdopt(String serviceName, T config);

  protected abstract void stopProcess(T storedConfig, Integer pid) throws IOException, InterruptedException;

  protected abstract LivenessDetector getLivenessDetector(T config);

  /**
   * Writes the process properties file, then starts the service under supervision.
   */
  public LocalRunningService launch(String serviceName, T config) throws IOException {
    File configFileLocation = PidFileUtils.writeProcessProperties(PidFileUtils.getProcessPropertiesFile(config.getId(),
        System.currentTimeMillis(), config.getFusionDirectories().getVarDir()), config, application.getObjectMapper());
    return onLaunch(serviceName, config, configFileLocation);
  }

  /**
   * Supervises the running process named in the pid file.
   */
  public LocalRunningService adopt(String serviceName, T config) {
    return onAdopt(serviceName, config);
  }

  /**
   * Stops the process named in the pid file. The pid file goes first, which tells its supervisor
   * not to start it again.
   */
  public void stop(String serviceName, T config) throws IOException, InterruptedException {
    String pidFile = config.getFusionDirectories().getPidFile();
    Integer pid = PidFileUtils.readPid(pidFile);
    if (pid == null) {
      throw new IllegalArgumentException("No PID file found in " + pidFile + "; " + serviceName + " is not running");
    }
    Files.delete(Paths.get(pidFile));
    stopProcess(config, pid);
  }

  protected Supervisor getSupervisor(SupervisionConfig supervisionConfig) {
    return new Supervisor(supervisionConfig);
  }

  /**
   * Starts the process (pid null) or adopts the one with the given pid, and hands it to the supervisor.
   */
  protected LocalRunningService getService(String serviceName, T config, ProcessExecutor processExecutor, Integer pid,
                                           Supervisor supervisor) throws IOException {
    LocalRunningService service = new LocalRunningService(serviceName, processExecutor, getLivenessDetector(config),
        config.getFusionDirectories().getPidFile());
    if (pid == null) {
      service.start();
    } else {
      service.adopt(pid);
    }
    supervisor.supervise(service);
    return service;
  }

  /**
   * The host the service answers on: the config's address, else localhost.
   */
  protected String getAddress(T config) {
    return config.getAddress() != null ? config.getAddress() : "localhost";
  }
}

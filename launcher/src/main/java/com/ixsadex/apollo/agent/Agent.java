/*
 * Picks the launcher whose LauncherType matches the type argument, binds the JSON config file to
 * that launcher's config type, and then prints the launch command, stops the service, or starts or
 * adopts it. Each launcher gets this agent as its application, through which it reaches the shared
 * ObjectMapper and the base properties.
 */
package com.ixsadex.apollo.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.launcher.AbstractLauncher;
import com.ixsadex.apollo.launcher.ConnectorsRpcLauncher;
import com.ixsadex.apollo.launcher.LauncherType;
import com.ixsadex.apollo.launcher.PidFileUtils;
import com.ixsadex.apollo.launcher.model.AbstractJavaLaunchConfig;
import com.ixsadex.apollo.supervisor.LocalRunningService;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one service with the launcher of its type:
 * {@code Agent start|stop|command <type> <config.json>}. start adopts the process its pid file
 * names if that one runs, else launches it, and stays until the service is stopped; command prints
 * the launch command.
 */
public class Agent {

  private static final Logger LOG = LoggerFactory.getLogger(Agent.class);
  /**
   * Each listed class must carry LauncherType and a no-argument constructor, since getLauncher
   * reads the one and calls the other.
   */
  private static final List<Class<? extends AbstractLauncher<?>>> LAUNCHERS = List.of(ConnectorsRpcLauncher.class);

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final Configuration baseConfiguration;

  public Agent() throws ConfigurationException {
    // The properties file is looked up next to this class on the class path, in its package.
    baseConfiguration = new PropertiesConfiguration(Agent.class.getResource("base.properties"));
  }

  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }

  public Configuration getBaseConfiguration() {
    return baseConfiguration;
  }

  /**
   * Returns a new launcher whose {@link LauncherType} is the given type.
   */
  public AbstractLauncher<?> getLauncher(String type) throws ReflectiveOperationException {
    for (Class<? extends AbstractLauncher<?>> launcherClass : LAUNCHERS) {
      if (launcherClass.getAnnotation(LauncherType.class).value().equals(type)) {
        // Each call builds a fresh launcher, and setApplication hands it this agent's mapper and
        // base configuration.
        AbstractLauncher<?> launcher = launcherClass.getDeclaredConstructor().newInstance();
        launcher.setApplication(this);
        return launcher;
      }
    }
    // Matching uses String.equals, so it is exact and case-sensitive; main turns this into an
    // error log and exit code 1.
    throw new IllegalArgumentException("Unknown service type '" + type + "'");
  }

  public <T extends AbstractJavaLaunchConfig> void run(AbstractLauncher<T> launcher, String command, File configFile)
      throws Exception {
    T config = objectMapper.readValue(configFile, launcher.getConfigType());
    String name = config.getName();
    switch (command) {
      case "command":
        System.out.println(String.join(" ", launcher.generateLaunchCommand(name, config)));
        break;
      case "stop":
        launcher.stop(name, config);
        break;
      case "start":
        // A missing pid, or one whose process is no longer alive, leads to a fresh launch.
        Integer pid = PidFileUtils.readPid(config.getFusionDirectories().getPidFile());
        LocalRunningService service = pid != null && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)
            ? launcher.adopt(name, config) : launcher.launch(name, config);
        LOG.info("{} runs with pid {}; port {} answers: {}", name, service.getPid(), config.getPort(), service.isAlive());
        // Blocks until the service ends, so start keeps the agent running.
        service.waitFor();
        break;
      default:
        throw new IllegalArgumentException("Unknown command '" + command + "'");
    }
  }

  public static void main(String[] args) throws Exception {
    // A wrong argument count exits with 2 before any configuration is loaded.
    if (args.length != 3) {
      System.err.println("Usage: Agent start|stop|command <type> <config.json>");
      System.exit(2);
    }
    Agent agent = new Agent();
    try {
      agent.run(agent.getLauncher(args[1]), args[0], new File(args[2]));
    } catch (IllegalArgumentException e) {
      LOG.error(e.getMessage());
      System.exit(1);
    }
  }
}

/*
 * Launches a connectors RPC service as a separate JVM and supervises it. createJvmExecutor builds
 * the command from the config: the main class, a class path from the lib directory when one is
 * set, system properties from annotated config fields, and the log4j configuration file.
 * getLivenessDetector probes the configured TCP port at a set interval, and stopProcess ends the
 * process by its pid.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.ConnectorsRpcLaunchConfig;
import com.ixsadex.apollo.launcher.model.SystemPropertyType;
import com.ixsadex.apollo.supervisor.LivenessDetector;
import com.ixsadex.apollo.supervisor.TcpLivenessDetector;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LauncherType("connectors-rpc")
public class ConnectorsRpcLauncher extends AbstractJavaLauncher<ConnectorsRpcLaunchConfig> {

  private static final Logger log = LoggerFactory.getLogger(ConnectorsRpcLauncher.class);

  public Class<ConnectorsRpcLaunchConfig> getConfigType() {
    return ConnectorsRpcLaunchConfig.class;
  }

  @Override
  protected JVMExecutor createJvmExecutor(ConnectorsRpcLaunchConfig config) {
    // A missing main class fails the launch here, before any executor is built.
    if (config.getMainClass() == null) {
      throw new IllegalArgumentException("No mainClass specified for " + config.getName());
    }
    final JVMExecutor executor = new JVMExecutor(config.getMainClass());

    // Without a lib directory, no class path is set on the executor.
    String libDir = config.getFusionDirectories().getLibDir();
    if (libDir != null)
      setClassPathFromLibDir(executor, libDir);

    // Each annotated config field is read through its getter and passed on as a JVM system property
    for (Field field : FieldUtils.getFieldsListWithAnnotation(config.getClass(), SystemPropertyType.class)) {

      try {
        String sysPropName = field.getAnnotation(SystemPropertyType.class).value();
        // The getter name comes from the field name, e.g. field port gives getPort.
        String methodName = "get" + WordUtils.capitalize(field.getName());
        // A missing getter or a non-Integer result throws; the catch logs it and skips only that
        // property, so the launch goes on.
        Integer sysPropValue = (Integer) config.getClass().getMethod(methodName).invoke(config);
        executor.addSystemProperty(sysPropName, String.valueOf(sysPropValue));
      } catch (Exception e) {
        log.error("Could not read field {} from config {}", field.getName(), config, e);
      }
    }

    if (SystemUtils.IS_OS_WINDOWS) {
      executor.addSystemProperty("log4j.configurationFile", "file:///" + config.getLogConfig());
    } else {
      executor.addSystemProperty("log4j.configurationFile", config.getLogConfig());
    }

    return executor;
  }

  @Override
  protected void stopProcess(ConnectorsRpcLaunchConfig storedConfig, Integer pid) throws IOException, InterruptedException {
    // The stored config is not used; the process is stopped by pid alone.
    new ProcessServiceStopper().stop(pid);
  }

  @Override
  protected LivenessDetector getLivenessDetector(final ConnectorsRpcLaunchConfig config) {
    int livenessCheckInterval = config.getSupervisionConfig().getPollingIntervalMillis();
    int maxSuccessiveFailures = config.getSupervisionConfig().getPollingFailureCountThreshold();

    // Non-positive settings fall back to defaults, e.g. an interval of 0 becomes 1000 ms and a
    // threshold of -1 becomes 1.
    if (livenessCheckInterval <= 0) livenessCheckInterval = 1000;
    if (maxSuccessiveFailures <= 0) maxSuccessiveFailures = 1;

    final String address = getAddress(config);
    // Each check waits up to 5000 ms for the TCP connection to the address and config port.
    return new TcpLivenessDetector(livenessCheckInterval, maxSuccessiveFailures, address, config.getPort(), 5000);
  }
}

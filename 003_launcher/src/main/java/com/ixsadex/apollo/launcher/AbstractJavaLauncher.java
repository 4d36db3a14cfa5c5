package com.ixsadex.apollo.launcher;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.exec.ExplicitClassPath;
import com.ixsadex.apollo.exec.JVMExecutor;
import com.ixsadex.apollo.launcher.model.AbstractJavaLaunchConfig;
import com.ixsadex.apollo.shell.ConfigUtil;
import com.ixsadex.apollo.supervisor.LocalRunningService;
import com.ixsadex.apollo.supervisor.Supervisor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJavaLauncher<T extends AbstractJavaLaunchConfig>
    extends AbstractLauncher<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractJavaLauncher.class);
  public static final String GC_OPTION_PREFIX = "gcOptions.";

  @Override
  public LocalRunningService onLaunch(String serviceName, T config, File configFileLocation) {

    JVMExecutor executor = getJvmExecutor(serviceName, config, configFileLocation);
    Supervisor supervisor = getSupervisor(config.getSupervisionConfig());

    // The command is logged before the process starts. Failures to generate it are ignored so that
    // logging never blocks a launch.
    printCommand(executor);

    try {
      // Passing a null pid means a new process will be started instead of an existing one being
      // adopted.
      return getService(serviceName, config, executor.getProcessExecutor(), null, supervisor);
    } catch (IOException ioe) {
      throw Throwables.propagate(ioe);
    }
  }

  @Override
  public LocalRunningService onAdopt(String serviceName, T config) {
    Integer pid;
    try {
      // Adopting attaches to an already running process whose PID was written to the pid file. A
      // missing file yields null and a read error is rethrown. In both cases nothing is adopted.
      pid = PidFileUtils.readPid(config.getFusionDirectories().getPidFile());
    } catch (IOException e) {
      log.error("Could not read PID from " + config.getFusionDirectories().getPidFile() + ": "
          + e.getMessage());
      throw Throwables.propagate(e);
    }
    if (pid == null) {
      throw new IllegalArgumentException("No PID file found in "
          + config.getFusionDirectories().getPidFile() + "; cannot adopt process");
    }
    // The properties file location is derived from the config id and var dir, not from a path
    // supplied by the caller as in onLaunch.
    File configFileLocation =
        PidFileUtils.getProcessPropertiesFile(config.getId(),
            config.getFusionDirectories().getVarDir());
    JVMExecutor executor = getJvmExecutor(serviceName, config, configFileLocation);
    Supervisor supervisor = getSupervisor(config.getSupervisionConfig());

    try {
      return getService(serviceName, config, executor.getProcessExecutor(), pid, supervisor);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Adds all JVM options, system properties and env vars to the JVMExecutor.
   */
  protected JVMExecutor getJvmExecutor(String serviceName, T config, File configFileLocation) {

    JVMExecutor executor = createJvmExecutor(config);

    // if a Java Home was set, set that in the JVM executor
    if (config.getFusionDirectories().getJavaHome() != null) {
      executor.setJavaHome(config.getFusionDirectories().getJavaHome());
    }

    // set the serviceName as a system property so we can see it in the ps output
    executor.addSystemProperty("serviceName", config.getId());
    // java.io.tmpdir and IGNITE_HOME both point at the configured tmp dir, which the pathing jar
    // below also uses.
    executor
        .addSystemProperty("var.dir", config.getFusionDirectories().getVarDir())
        .addSystemProperty(StandardSystemProperty.JAVA_IO_TMPDIR.key(),
            config.getFusionDirectories().getTmpDir())
        .addSystemProperty("IGNITE_HOME",
            config.getFusionDirectories().getTmpDir());

    // Ordering matters here. User systemProps come before extraSystemProps, and user jvmOptions
    // and extraJvmOptions come after the generated Java options. Later entries can then override
    // earlier ones, depending on how JVMExecutor merges them.
    setUserSystemProperties(executor, serviceName, "systemProps", config.getSystemProperties());

    //if extra properties are set, add them
    setUserSystemProperties(executor, serviceName, "extraSystemProps",
        config.getExtraSystemProps());

    // generate the java options and set them
    List<String> javaOptions = getJavaOptions(config);
    executor.addJvmArgs(javaOptions);

    //If users provide option overrides, add them
    setUserJvmOptions(executor, serviceName, "jvmOptions", config.getJvmOptions());

    //add the extra options if any.
    setUserJvmOptions(executor, serviceName, "extraJvmOptions", config.getExtraJvmOptions());

    // add the log4j file if configured
    if (StringUtils.isNoneEmpty(config.getLogConfig())) {
      // On windows, the absolute path to the logConfig always starts with a slash
      // , so we need three slashes to specify the full path is an URL using "file:///"
      if (SystemUtils.IS_OS_WINDOWS) {
        executor.addSystemProperty("log4j.configurationFile", "file:///" + config.getLogConfig());
      } else {
        executor.addSystemProperty("log4j.configurationFile", config.getLogConfig());
      }
    }

    if (StringUtils.isNotBlank(config.getTimezone())) {
      // The same trimmed zone is set both as user.timezone and as the TZ env var. This keeps the
      // JVM and any native code in the child process in agreement.
      executor.addSystemProperty("user.timezone", config.getTimezone().trim()); // user's choice of
      // timezone
      executor.environment("TZ", config.getTimezone().trim()); // set the timezone
    }

    executor.addSystemProperty("java.util.logging.manager",
        "org.apache.logging.log4j.jul.LogManager");

    executor.addSystemProperty("apollo.home", config.getFusionDirectories()
        .getFusionHome());
    // set Fusion config properties
    executor.addSystemProperties(getFusionSystemProperties(config));

    // set the standard environment variables
    setEnvironmentVariables(config,executor);

    // If users provide option overrides, add them to the env vars
    setUserEnvironnmentVariables(executor, serviceName, "envVars", config.getEnvironmentVariables());

    // set the java arguments
    setUserArguments(executor, serviceName, "args", config.getArguments());

    // if configured add to gracefully handle OOM per user preference
    if (config.shouldKillOnOOM()) {
      // Java 8 builds before 92 lack ExitOnOutOfMemoryError, so use the oom.sh hook there
      if (SystemUtils.IS_JAVA_1_8 && !isBuildAtLeast(SystemUtils.JAVA_VERSION, 92)) {
        if (SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_MAC_OSX) {
          // On old Java 8 builds the oom.sh hook is used only on Unix and macOS. Other platforms
          // get no OOM handling at all.
          executor.addJvmArg("-XX:OnOutOfMemoryError=" + Paths.get(config.getFusionDirectories().getFusionHome(), "bin", "oom.sh").toString() + " " + serviceName);
        }
      } else {
        executor.addJvmArg("-XX:+ExitOnOutOfMemoryError");
      }
    }

    // if configured add to write a heap dump on OOM
    if (config.shouldCaptureHeapDumpOnOOM()) {
      executor.addJvmArg("-XX:+HeapDumpOnOutOfMemoryError");
      // The heap dump goes to <logDir>/<serviceName>.hprof. This fixed name is reused on every run
      // of the service.
      executor.addJvmArg("-XX:HeapDumpPath=" + Paths.get(config.getFusionDirectories().getLogDir(), serviceName + ".hprof").toString());
    }

    // on Windows, keep Jansi from trying to load its native libs
    if (SystemUtils.IS_OS_WINDOWS) {
      executor.addJvmArg("-Dlog4j.skipJansi=true");
    }

    // With a pathing jar, the class path goes into a jar manifest instead of onto the command
    // line. The tmp dir must exist before that jar can be written there.
    if (usePathingJar(config)) {
      // use a pathing jar for the class path
      executor.withPathingJar(true);

      // ensure the temp dir has been created
      Paths.get(config.getFusionDirectories().getTmpDir()).toFile().mkdirs();

      // unique jar file in the tmp dir
      executor.withPathingJarFile(
          Paths.get(config.getFusionDirectories().getTmpDir(), config.getName() + "-path-" + System.currentTimeMillis() + ".jar")
            .toFile());
    }

    // Without this, the child JVM outlives the agent process that launched it.
    if (config.isDestroyOnAgentExit()) {
      executor.destroyOnExit();
    }

    return executor;
  } // end getJvmExecutor

  /**
   * Returns a Map of fusion system properties to pass to the JVM.
   */
  protected Map<String, String> getFusionSystemProperties(T config) {
    Map<String, String> props = new HashMap<String, String>();

    props.put("curator.zk.connect", config.getZkConnectionConfig().getZkConnect());
    props.put("curator.namespace", config.getZkConnectionConfig().getNamespace());
    props.put("com.ixsadex.apollo.app.hostname", config.getAddress());
    props.put("com.ixsadex.apollo.app.bindAddress", config.getBindAddress());
    // The port is passed as a decimal string, for example 8764 becomes "8764".
    props.put("com.ixsadex.apollo.app.port", Integer.toString(config.getPort()));
    props.put("com.ixsadex.apollo.solr.zk.connect", config.getSolrZkConnectionConfig().getZkConnect());
    props.put("spark.home", config.getFusionDirectories().getSparkHome());
    String initialBootstrapPropertiesPath = config.getInitialBootstrapPropertiesPath();
    // This property is set only when a bootstrap path is configured, so it is never passed as
    // null.
    if (initialBootstrapPropertiesPath != null) {
      log.debug(String.format("Initial Bootstrap Properties Path [%s]", initialBootstrapPropertiesPath));
      props.put("initial-bootstrap-properties-path", initialBootstrapPropertiesPath);
    }

    return props;
  }

  private void setUserArguments(JVMExecutor executor, String serviceName, String keyName, String
      value) {
    if (value != null) {
      try {
        // A null value means no arguments are set. An unparsable value becomes
        // InvalidConfigurationException, which names the service and key.
        List<String> list = ConfigUtil.getAsList(getApplication().getObjectMapper(), keyName,
            value);
        if (list != null && !list.isEmpty()) {
          executor.addArgs(list);
        }
      } catch (IOException e) {
        throw new Exceptions.InvalidConfigurationException(serviceName, keyName, value, e);
      }
    }
  }

  private void setUserEnvironnmentVariables(JVMExecutor executor, String serviceName,
                                            String keyName,
                                            String value) {
    if (value != null) {
      try {
        // Only IllegalArgumentException is translated here. Other parse failures propagate
        // unchanged.
        Map<String, String> map = ConfigUtil.getAsMap(getApplication().getObjectMapper(), keyName,
            value);
        if (map != null && !map.isEmpty()) {
          executor.environment(map);
        }
      } catch (IllegalArgumentException e) {
        throw new Exceptions.InvalidConfigurationException(serviceName, keyName, value, e);
      }
    }
  }

  /**
   * Method that takes user provided JVM options and adds them to the supplied JVMExecutor.
   */
  private void setUserJvmOptions(JVMExecutor executor, String serviceName, String keyName,
                                 String value) {
    if (value != null) {
      try {
        List<String> list = ConfigUtil.getAsList(getApplication().getObjectMapper(), keyName,
            value);
        if (list != null && !list.isEmpty()) {
          for (String s : list) {
            // A single list entry can hold several space-separated JVM flags. Each one is added as
            // its own argument, and blank pieces are not filtered out here.
            String[] whitespaceSplit = s.split("\\s+");
            for (String s1 : whitespaceSplit) {
              executor.addJvmArg(s1);
            }
          }
        }
      } catch (IOException e) {
        throw new Exceptions.InvalidConfigurationException(serviceName, keyName, value, e);
      }
    }
  }

  /**
   * Method that takes user provided systems properties and adds them to the supplied JVMExecutor.
   */
  private void setUserSystemProperties(JVMExecutor executor, String serviceName, String keyName,
                                       String systemProperties) {
    if (systemProperties != null) {
      try {
        Map<String, String> map =
                ConfigUtil.getAsMap(getApplication().getObjectMapper(), keyName, systemProperties);
        if (map != null && !map.isEmpty()) {
          executor.addSystemProperties(map);
        }
      } catch (IllegalArgumentException e) {
        throw new Exceptions.InvalidConfigurationException(serviceName, keyName, systemProperties, e);
      }
    }
  }

  protected abstract JVMExecutor createJvmExecutor(T config);

  protected void printCommand(JVMExecutor executor) {
    try {
      log.info("Starting jvm process with command: " + Joiner.on(' ').join(executor.generateCommand()));
    } catch (IOException e) {
      // noop
    }
  }

  protected void setEnvironmentVariables(T config, JVMExecutor executor) {
    executor.environment("SPARK_HOME", config.getFusionDirectories().getSparkHome());
    executor.environment("HADOOP_HOME", config.getFusionDirectories().getHadoopHome());
    executor.environment("LOG_DIR", config.getFusionDirectories().getLogDir());
    executor.environment("VAR_DIR", config.getFusionDirectories().getVarDir());
    executor.environment("APP_DIR", config.getFusionDirectories().getAppDir());
  }

  protected List<String> getJavaOptions(T config) {
    List<String> list = Lists.newArrayList(
            "-server",
            "-Djava.net.preferIPv4Stack=true",
            "-Dfile.encoding=UTF-8");

    if (SystemUtils.IS_OS_MAC) {
      list.add("-Dapple.awt.UIElement=true");
    }
    if (config.shouldLogGc()) {
        list.addAll(getGCLogOpts(config.getFusionDirectories().getLogDir()));
    }
    list.addAll(getGCOpts(config));

    // Lists.transform returns a lazy view, so it is copied into a new ArrayList after filtering.
    // The list this method returns can then be changed by the caller.
    list = Lists.transform(list, new Function<String, String>() {
      @Override
      public String apply(String s) {
        // Strips any -XX:MaxPermSize setting, whether it came from the GC config or elsewhere, so
        // the option never reaches the JVM. An entry made only of that flag becomes the empty
        // string, and the filter below drops it.
        return s.replaceAll("-XX:MaxPermSize=\\d+\\w?", "");
      }
    });
    // Drops empty and whitespace-only entries. These come from the MaxPermSize removal and from
    // splitting a GC string that has leading whitespace, for example " -XX:+UseG1GC".
    list = new ArrayList<String>(Collections2.filter(list, new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return !input.trim().isEmpty();
      }
    }));
    return list;
  }

  private List<String> getGCOpts(T config) {
    String gc = config.getGc();
    // the Dynamic Code Evolution VM always gets the serial collector
    if (SystemUtils.JAVA_VM_NAME != null && SystemUtils.JAVA_VM_NAME.startsWith("Dynamic Code Evolution")) {
      log.info("DCEVM detected, using serial GC");
      gc = "serial";
    }
    // With no gc set, the "cms" entry is used, so the base configuration must define
    // gcOptions.cms.
    if (gc == null) {
      gc = "cms";
    }
    String gcString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gc);
    // An unknown gc name fails the launch instead of starting the JVM with no GC options. The
    // message reports the configured value, which may be null.
    if (gcString == null) {
      throw new IllegalArgumentException("Unrecognized " + config.getName() + ".gc property '" + config.getGc() + "'. Recognized values are " + Iterators.toString(getApplication().getBaseConfiguration().subset("gc").getKeys()) + ". Default is 'cms'. ");
    }

    // The version-specific extras from gcOptions.<gc>.java7 or gcOptions.<gc>.java8 are appended
    // after the base options. For any other Java version, only the base string is used.
    if (SystemUtils.IS_JAVA_1_7) {
      String extraGCString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gc + ".java7");
      if (extraGCString != null) {
        log.debug("Detected Java 7, so adding '" + extraGCString + "' to GC settings");
        gcString = gcString + " " + extraGCString;
      }
    } else if (SystemUtils.IS_JAVA_1_8) {
      String extraGCString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gc + ".java8");
      if (extraGCString != null) {
        log.debug("Detected Java 8, so adding '" + extraGCString + "' to GC settings");
        gcString = gcString + " " + extraGCString;
      }
    }
    // Splits the space-separated GC string into single JVM arguments, so one config value can hold
    // several flags.
    return Arrays.asList(gcString.split("\\s+"));
  }

  private List<String> getGCLogOpts(String logDir) {
    // The timestamp has minute precision. Two launches in the same minute therefore share one
    // gc_<yyyyMMdd_HHmm>.log name, for example gc_20240101_0930.log.
    String dateTime = dateFormat.get().format(new Date());
    return Arrays.asList(
            "-verbose:gc",            // log basic GC info to stdout
            "-Xloggc:" + Paths.get(logDir, "gc_" + dateTime + ".log").toString(),
            "-XX:+PrintHeapAtGC",
            "-XX:+PrintGCDetails",
            "-XX:+PrintGCDateStamps",
            "-XX:+PrintGCTimeStamps",
            "-XX:+PrintTenuringDistribution",
            "-XX:+PrintGCApplicationStoppedTime",
            "-XX:+UseGCLogFileRotation",
            "-XX:NumberOfGCLogFiles=20",
            "-XX:GCLogFileSize=10M"
    );

  }

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd_HHmm");
    }
  };

  protected void setClassPathFromLibDir(JVMExecutor executor, String libDir) {
    // If the lib dir is missing, the executor's class path is left as it is. Every entry in the
    // directory is added, not just jar files.
    File libDirFile = Paths.get(libDir).toFile();
    if (libDirFile.exists()) {
      String[] jars = libDirFile.list();
      executor.setClassPath(new ExplicitClassPath(Iterators.transform(Iterators.forArray(jars), new Function<String, String>() {
        @Override
        public String apply(String input) {
          return Paths.get(libDir, input).toString();
        }
      })));
    }
  }

  protected boolean usePathingJar(T config) {
    return config.isPathingJar();
  }

  // checks whether the build number after the '_' in a Java version string is at least fromInclusive
  private static boolean isBuildAtLeast(String version, int fromInclusive) {
    // 1.8.0_91
    String[] b = version.split("_");
    // Only versions in the form "1.8.0_NN" are parsed, for example "1.8.0_91" gives 91, which is
    // below 92. Any other form, or a non-numeric build, counts as below the threshold.
    if (b.length == 2) {
      String buildNumberString = b[1];
      try {
        int buildNumber = Integer.valueOf(buildNumberString);
        return buildNumber >= fromInclusive;
      } catch (NumberFormatException e) {
        log.warn("could not parse build number from version string "+version);
        return false;
      }
    }
    return false;
  }
}

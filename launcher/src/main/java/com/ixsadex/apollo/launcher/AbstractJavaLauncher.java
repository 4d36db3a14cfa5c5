/*
 * Builds the command line and environment for a Java service from its launch config, and creates
 * or adopts the running service around it. generateLaunchCommand writes a process properties file,
 * builds a JVMExecutor through getJvmExecutor, and returns environment assignments followed by the
 * command words. onLaunch and onAdopt build the same executor and hand its process executor and a
 * supervisor to getService, with onAdopt also passing a PID read from the pid file. getJvmExecutor
 * starts from the subclass's createJvmExecutor and layers on, in a fixed order, system properties,
 * base and user JVM options, environment variables, arguments, OOM and module flags, and
 * pathing-jar settings. GC flags come from gcOptions.* keys in the base configuration.
 */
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Java launchers. Contains code that can be shared across all java services, such as setting up classpath from a lib
 * directory.
 *
 */
public abstract class AbstractJavaLauncher<T extends AbstractJavaLaunchConfig>
    extends AbstractLauncher<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractJavaLauncher.class);
  /**
   * Prefix of the base-configuration keys that hold GC flag strings: getGCOpts reads prefix plus
   * the GC name, e.g. "gcOptions.g1", and optionally the same key with ".java8" or ".java11"
   * appended.
   */
  public static final String GC_OPTION_PREFIX = "gcOptions.";

  /**
   * Create a JVMExecutor from the given serviceName/config and return the corresponding command (along with environment variables)
   * that would launch this service on the agent.
   */
  @Override
  public List<String> generateLaunchCommand(String serviceName, T config) {
    File configFileLocation = null;
    try {
      // write out the process properties file
      configFileLocation = PidFileUtils.writeProcessProperties(PidFileUtils.getProcessPropertiesFile(config.getId(), System.currentTimeMillis(), config.getFusionDirectories().getVarDir()), config, getApplication().getObjectMapper());
      JVMExecutor executor = getJvmExecutor(serviceName, config, configFileLocation);
      // The result lists KEY=value environment entries first and the command words after them, the
      // shape of an env-prefixed command line.
      List<String> res = new ArrayList<String>();

      // add any environment variables set by the JVMExecutor
      for (Map.Entry<String, String> entry : executor.getProcessExecutor().getEnvironment().entrySet()) {
        // Null or empty values are dropped, so an unset directory such as HADOOP_HOME produces no
        // "HADOOP_HOME=" entry.
        if (StringUtils.isNotEmpty(entry.getValue())) {
          res.add(entry.getKey() + "=" + entry.getValue());
        }
      }

      res.addAll(Arrays.asList(executor.generateCommand()));
      return res;
    } catch (IOException e) {
      log.error("Error while launching " + serviceName + ": could not write process property file to var directory. Error was: " + e.getMessage(), e);
      // The checked IOException is rethrown wrapped in an unchecked exception after logging, so
      // callers need no throws clause.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public LocalRunningService onLaunch(String serviceName, T config, File configFileLocation) {

    // Unlike onAdopt, no PID is known here, so getService receives null for it.
    JVMExecutor executor = getJvmExecutor(serviceName, config, configFileLocation);
    Supervisor supervisor = getSupervisor(config.getSupervisionConfig());

    // printCommand swallows any failure, so a command that cannot be rendered for the log does not
    // stop the launch.
    printCommand(executor);

    try {
      return getService(serviceName, config, executor.getProcessExecutor(), null, supervisor);
    } catch (IOException ioe) {
      throw Throwables.propagate(ioe);
    }
  }

  @Override
  public LocalRunningService onAdopt(String serviceName, T config) {
    Integer pid;
    try {
      pid = PidFileUtils.readPid(config.getFusionDirectories().getPidFile());
    } catch (IOException e) {
      log.error("Could not read PID from " + config.getFusionDirectories().getPidFile() + ": "
          + e.getMessage());
      throw Throwables.propagate(e);
    }
    // Adoption needs an existing process id; when the pid file yields none the call fails here
    // instead of reaching getService.
    if (pid == null) {
      throw new IllegalArgumentException("No PID file found in "
          + config.getFusionDirectories().getPidFile() + "; cannot adopt process");
    }
    // Uses the getProcessPropertiesFile overload without a timestamp, so the file is located from
    // the config id and var dir alone.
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

    // The subclass supplies the bare executor; every later step only adds to it.
    JVMExecutor executor = createJvmExecutor(config);

    // if a Java Home was set, set that in the JVM executor
    if (config.getFusionDirectories().getJavaHome() != null) {
      executor.setJavaHome(config.getFusionDirectories().getJavaHome());
    }

    // set the serviceName as a system property so we can see it in the ps output
    executor.addSystemProperty("serviceName", config.getId());
    // java.io.tmpdir and IGNITE_HOME both point at the service's tmp dir.
    executor
        .addSystemProperty("var.dir", config.getFusionDirectories().getVarDir())
        .addSystemProperty(StandardSystemProperty.JAVA_IO_TMPDIR.key(),
            config.getFusionDirectories().getTmpDir())
        .addSystemProperty("IGNITE_HOME",
            config.getFusionDirectories().getTmpDir());

    // System properties come from three sources in this order: systemProps, extraSystemProps, then
    // the sys map.
    setUserSystemProperties(executor, serviceName, "systemProps", config.getSystemProperties());

    //if extra properties are set, add them
    setUserSystemProperties(executor, serviceName, "extraSystemProps",
        config.getExtraSystemProps());
    // From the sys map, blank keys are skipped and any entry whose value is "[remove]" is dropped.
    addPropsFromMap(config.getSys(), executor::addSystemProperty);

    // generate the java options and set them
    List<String> javaOptions = getJavaOptions(config);
    // Base options (server flags, GC logging, GC choice) go in before the user's jvmOptions,
    // extraJvmOptions and opt entries.
    executor.addJvmArgs(javaOptions);

    //If users provide option overrides, add them
    setUserJvmOptions(executor, serviceName, "jvmOptions", config.getJvmOptions());

    //add the extra options if any.
    setUserJvmOptions(executor, serviceName, "extraJvmOptions", config.getExtraJvmOptions());

    // Only the values of the opt map become JVM arguments; its keys serve to name entries and let
    // "[remove]" drop one.
    addPropsFromMap(config.getOpt(), (k,v) -> executor.addJvmArg(v));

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

    // isNotBlank rejects whitespace-only values; the trimmed zone is set both as user.timezone and
    // as the TZ variable, so the JVM and the process environment agree.
    if (StringUtils.isNotBlank(config.getTimezone())) {
      executor.addSystemProperty("user.timezone", config.getTimezone().trim()); // user's choice of
      // timezone
      executor.environment("TZ", config.getTimezone().trim()); // set the timezone
    }

    // Routes java.util.logging through the log4j LogManager.
    executor.addSystemProperty("java.util.logging.manager",
        "org.apache.logging.log4j.jul.LogManager");

    executor.addSystemProperty("apollo.home", config.getFusionDirectories()
        .getFusionHome());
    // set Fusion config properties
    executor.addSystemProperties(getFusionSystemProperties(config));

    // set the standard environment variables
    setEnvironmentVariables(config,executor);

    // If users provide option overrides, add them to the env vars
    setUserEnvironmentVariables(executor, serviceName, "envVars", config.getEnvironmentVariables(), config.getEnv());

    // set the java arguments
    setUserArguments(executor, serviceName, "args", config.getArguments());

    // Creates the crash directory lazily, only when an OOM flag needs it; mkdirs is repeated on
    // each call. Without a configured crashDir the path is baseVarDir/crash/serviceName, e.g.
    // "/opt/var" and "api" give "/opt/var/crash/api".
    Supplier<String> crashDirSupplier = () -> {
      if (config.getFusionDirectories().getCrashDir() != null) {
        Paths.get(config.getFusionDirectories().getCrashDir()).toFile().mkdirs();
        return config.getFusionDirectories().getCrashDir();
      } else {
        Path path = Paths.get(config.getFusionDirectories().getBaseVarDir(), "crash", serviceName);
        path.toFile().mkdirs();
        return path.toString();
      }
    };

    // if configured add to gracefully handle OOM per user preference
    if (config.shouldKillOnOOM()) {
      // ExitOnOutOfMemoryError is used on Java 9+ or on Java 8 from build 92. For "1.8.0_91"
      // isBuildAtLeast is false, so Unix and macOS fall back to the oom.sh hook, and other systems
      // get no kill-on-OOM flag.
      if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9) || (SystemUtils.IS_JAVA_1_8 && isBuildAtLeast(SystemUtils.JAVA_VERSION, 92))) {
        executor.addJvmArg("-XX:+ExitOnOutOfMemoryError");
      } else if (SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_MAC_OSX) {
        // The hook runs fusionHome/bin/oom.sh with the service name and the crash directory as its
        // two arguments.
        executor.addJvmArg(String.format("-XX:OnOutOfMemoryError=%s %s %s", Paths.get(config.getFusionDirectories().getFusionHome(), "bin", "oom.sh").toString(), serviceName, crashDirSupplier.get()));
      }
    }

    // open up JDK internals for module-aware JVMs
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
      // These module flags are only accepted by JVMs of version 9 or later, hence the guard.
      executor.addJvmArg("--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED");
      executor.addJvmArg("--add-exports=java.base/sun.nio.ch=ALL-UNNAMED");
      executor.addJvmArg("--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");

      executor.addJvmArg("--add-opens=jdk.unsupported/sun.misc=ALL-UNNAMED");
      executor.addJvmArg("--add-modules=java.se,jdk.unsupported,jdk.xml.dom");
    }

    // if configured add to write a heap dump on OOM
    if (config.shouldCaptureHeapDumpOnOOM()) {
      // The heap dump goes to the same crash directory used by the oom.sh hook.
      executor.addJvmArg("-XX:+HeapDumpOnOutOfMemoryError");
      executor.addJvmArg("-XX:HeapDumpPath=" + crashDirSupplier.get());
    }

    // on Windows, keep Jansi from trying to load its native libs
    if (SystemUtils.IS_OS_WINDOWS) {
      executor.addJvmArg("-Dlog4j.skipJansi=true");
    }

    // The jar name combines the config name and the current millis, e.g. "api-path-<millis>.jar"
    // in the tmp dir, so each launch gets its own file.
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

    // Only when configured is the executor told to destroy the process when the agent exits.
    if (config.isDestroyOnAgentExit()) {
      executor.destroyOnExit();
    }

    return executor;
  } // end getJvmExecutor

  /**
   * Returns a Map of fusion system properties to pass to the JVM.
   */
  protected Map<String, String> getFusionSystemProperties(T config) {
    // Values such as the ZooKeeper settings are put as returned, so a null config value yields a
    // null map value.
    Map<String, String> props = new HashMap<String, String>();

    props.put("curator.zk.connect", config.getZkConnectionConfig().getZkConnect());
    props.put("curator.namespace", config.getZkConnectionConfig().getNamespace());
    props.put("com.ixsadex.apollo.app.hostname", config.getAddress());
    props.put("com.ixsadex.apollo.app.bindAddress", config.getBindAddress());
    props.put("com.ixsadex.apollo.app.port", Integer.toString(config.getPort()));
    props.put("com.ixsadex.apollo.solr.zk.connect", config.getSolrZkConnectionConfig().getZkConnect());

    // special system properties for Ignite
    props.put("IGNITE_UPDATE_NOTIFIER", "false");
    props.put("IGNITE_NO_ASCII", "true");

    props.put("spark.home", config.getFusionDirectories().getSparkHome());
    String initialBootstrapPropertiesPath = config.getInitialBootstrapPropertiesPath();
    // The bootstrap path is added only when set, so the key is absent rather than null.
    if (initialBootstrapPropertiesPath != null) {
      log.debug(String.format("Initial Bootstrap Properties Path [%s]", initialBootstrapPropertiesPath));
      props.put("initial-bootstrap-properties-path", initialBootstrapPropertiesPath);
    }

    return props;
  }

  /**
   * Feeds each usable entry to the consumer. A null map adds nothing, null or blank keys are
   * skipped, and values equal to "[remove]" after trimming and lowercasing are dropped, e.g. "
   * [REMOVE] ".
   */
  private void addPropsFromMap(Map<String, String> newProps, BiConsumer<String, String> consumer) {
    if (newProps!=null) {
      newProps.forEach((k,v) -> {
        if (k!=null && !k.trim().isEmpty()) {
          if (v.trim().toLowerCase().equals("[remove]")) {
            // don't add
          } else {
            consumer.accept(k, v);
          }
        }
      });
    }
  }

  /**
   * Parses the value as a list through ConfigUtil with the application's ObjectMapper; a parse
   * IOException becomes an InvalidConfigurationException naming the service, key and raw value.
   */
  private void setUserArguments(JVMExecutor executor, String serviceName, String keyName, String
      value) {
    if (value != null) {
      try {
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

  /**
   * Merges envVars first and the env map second, so the env map wins on a shared key: envVars
   * {A:1} with env {A:2} gives A=2. The executor is touched only when the merged map is non-empty.
   */
  private void setUserEnvironmentVariables(JVMExecutor executor, String serviceName, String keyName, String value, Map<String, String> env) {
    Map<String, String> map = new HashMap<>();

    if (value != null) {
      try {
        // Map parsing reports bad input as IllegalArgumentException, whereas the list parsing in
        // this class catches IOException.
        Map<String, String> em = ConfigUtil.getAsMap(getApplication().getObjectMapper(), keyName, value);
        map.putAll(em);
      } catch (IllegalArgumentException e) {
        throw new Exceptions.InvalidConfigurationException(serviceName, keyName, value, e);
      }
    }

    // update map from `env` key
    addPropsFromMap(env, map::put);

    if (!map.isEmpty()) {
      executor.environment(map);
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
            // its own argument; the entry is trimmed first so no empty argument is added.
            String[] whitespaceSplit = s.trim().split("\\s+");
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
    // Parses the string into a map and adds every entry as a system property; a parse failure
    // becomes an InvalidConfigurationException.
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

  /**
   * Subclass hook giving the starting executor, which getJvmExecutor then configures.
   */
  protected abstract JVMExecutor createJvmExecutor(T config);

  /**
   * generateCommand is called only to render the log line; any exception from it is ignored.
   */
  protected void printCommand(JVMExecutor executor) {
    try {
      log.info("Starting jvm process with command: " + Joiner.on(' ').join(executor.generateCommand()));
    } catch (Exception e) {
      // just the log message
    }
  }

  /**
   * Values may be null when a directory is not configured; generateLaunchCommand later drops such
   * entries.
   */
  protected void setEnvironmentVariables(T config, JVMExecutor executor) {
    executor.environment("SPARK_HOME", config.getFusionDirectories().getSparkHome());
    executor.environment("HADOOP_HOME", config.getFusionDirectories().getHadoopHome());
    executor.environment("LOG_DIR", config.getFusionDirectories().getLogDir());
    executor.environment("VAR_DIR", config.getFusionDirectories().getVarDir());
    executor.environment("APP_DIR", config.getFusionDirectories().getAppDir());
  }

  /**
   * Options are built in order: fixed flags, optional GC logging, then GC choice. Each is then
   * stripped of any -XX:MaxPermSize setting, and emptied entries are filtered out, e.g.
   * "-XX:MaxPermSize=256m" becomes "" and is dropped.
   */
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

    list = Lists.transform(list, new Function<String, String>() {
      @Override
      public String apply(String s) {
        return s.replaceAll("-XX:MaxPermSize=\\d+\\w?", "");
      }
    });
    // Lists.transform returns a lazy view; copying the filtered result into an ArrayList makes the
    // returned list concrete and mutable.
    list = new ArrayList<String>(Collections2.filter(list, new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return !input.trim().isEmpty();
      }
    }));
    return list;
  }

  private List<String> getGCOpts(T config) {
    String gcParam = config.getGc();
    // A DCEVM virtual machine forces the serial collector whatever the config asks for.
    if (SystemUtils.JAVA_VM_NAME != null && SystemUtils.JAVA_VM_NAME.startsWith("Dynamic Code Evolution")) {
      log.info("DCEVM detected, using serial GC");
      gcParam = "serial";
    }

    if (gcParam==null) {
      // Without a configured GC the default is g1 on Java 9+ and cms on Java 8.
      gcParam = SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9) ? "g1" : "cms";
    }

    String gcString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gcParam);

    if (gcString == null) {
      // The message quotes config.getGc(), the user's value, not a default or the DCEVM override.
      throw new IllegalArgumentException("Unrecognized " + config.getName() + ".gc property '" + config.getGc() + "'. Recognized values are " + Iterators.toString(getApplication().getBaseConfiguration().subset("gcOptions").getKeys()) + ". Default is '" + (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9) ? "g1" : "cms") + "'. ");
    }

    // Version-specific extras are appended: on Java 8 gcOptions.<gc>.java8, on 9+
    // gcOptions.<gc>.java11. E.g. "-XX:+UseG1GC" plus extra "-XX:A" gives "-XX:+UseG1GC -XX:A".
    if (SystemUtils.IS_JAVA_1_8) {
      String extraGCString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gcParam + ".java8");
      if (StringUtils.isNotEmpty(extraGCString)) {
        log.debug("Detected Java 8, so adding '" + extraGCString + "' to GC settings");
        gcString = gcString + " " + extraGCString;
      }
    } else if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
      String extraGCString = getApplication().getBaseConfiguration().getString(GC_OPTION_PREFIX + gcParam + ".java11");
      if (StringUtils.isNotEmpty(extraGCString)) {
        log.debug("Detected Java 11, so adding '{}' to GC settings", extraGCString);
        gcString = gcString + " " + extraGCString;
      }
    }

    // Splitting on whitespace gives one argument per flag; a leading space yields an empty first
    // element, which getJavaOptions filters out.
    return Arrays.asList(gcString.split("\\s+"));
  }

  private List<String> getGCLogOpts(String logDir) {
    // The file name has minute resolution, e.g. gc_20XXMMDD_HHmm.log, so two launches within the
    // same minute share a log name.
    String dateTime = dateFormat.get().format(new Date());
    String gcLog = Paths.get(logDir, "gc_" + dateTime + ".log").toString();
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
      // The path is wrapped in escaped quotes on Windows or when it contains a colon, since -Xlog
      // uses ':' to separate its fields.
      if (SystemUtils.IS_OS_WINDOWS || gcLog.contains(":")) {
        gcLog = String.format("\\\"%s\\\"", gcLog);
      }
      // Keeps 20 rotated files of 10240K, matching the pre-9 rotation of 20 files of 10M below.
      return Arrays.asList("-Xlog:gc,gc*:file=" + gcLog + ":timemillis:filecount=20,filesize=10240K");
    }

    return Arrays.asList("-verbose:gc",
        "-Xloggc:" + gcLog,
        "-XX:+PrintHeapAtGC",
        "-XX:+PrintGCDetails",
        "-XX:+PrintGCDateStamps",
        "-XX:+PrintGCTimeStamps",
        "-XX:+PrintTenuringDistribution",
        "-XX:+PrintGCApplicationStoppedTime",
        // Extra JVM options for rolling GC log files
        "-XX:+UseGCLogFileRotation",
        "-XX:NumberOfGCLogFiles=20",
        "-XX:GCLogFileSize=10M");
  }

  /**
   * One SimpleDateFormat per thread, since SimpleDateFormat instances are not safe to share across
   * threads.
   */
  private ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd_HHmm");
    }
  };

  /**
   * Sets the class path to every entry of libDir, each prefixed with libDir; no filtering by
   * extension is done. A missing directory leaves the class path unchanged.
   */
  protected void setClassPathFromLibDir(JVMExecutor executor, String libDir) {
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

  /**
   * Overridable hook; by default follows the config's pathingJar flag.
   */
  protected boolean usePathingJar(T config) {
    return config.isPathingJar();
  }

  // checks whether the build number after the '_' in a Java version string is at least fromInclusive
  private static boolean isBuildAtLeast(String version, int fromInclusive) {
    // 1.8.0_91
    String[] b = version.split("_");
    // "1.8.0_91" splits into "1.8.0" and "91", and 91 >= 92 is false. "1.8.0_121" passes. "1.8.0"
    // has no '_' and returns false, and a suffix like "_92-b14" fails to parse and returns false.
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

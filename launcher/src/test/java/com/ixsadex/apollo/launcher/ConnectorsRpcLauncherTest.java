/*
 * Exercises the connectors-rpc launcher end to end in a temporary folder. It covers building the
 * command line from a config, launching and supervising a real JVM running PortServer, adopting a
 * process from a pid file, and refusing bad configs. Each test gets a fresh agent, an empty lib
 * folder and a port found free at setup. The config helper builds the JSON launch config with the
 * pid, var, tmp and log paths under the temporary root.
 */
package com.ixsadex.apollo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.model.ConnectorsRpcLaunchConfig;
import com.ixsadex.apollo.supervisor.LocalRunningService;
import com.ixsadex.apollo.supervisor.TcpLivenessDetector;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorsRpcLauncherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Agent agent;
  private ConnectorsRpcLauncher launcher;
  private File lib;
  private String pidFile;
  private int port;

  @Before
  public void setUp() throws Exception {
    agent = new Agent();
    launcher = (ConnectorsRpcLauncher) agent.getLauncher("connectors-rpc");
    lib = tmp.newFolder("lib");
    pidFile = new File(tmp.getRoot(), "var/svc.pid").getPath();
    // Binds port 0 to get a free port, then closes it so the service can take it; the same number
    // serves as both port and rpcPort.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
  }

  private ConnectorsRpcLaunchConfig config(String more) throws Exception {
    String dir = tmp.getRoot().getPath();
    // The extra text is appended before the closing brace, so it must be empty or start with a
    // comma. A 200 ms polling interval keeps restart detection quick.
    String json = "{\"id\": \"svc\", \"name\": \"svc\", \"mainClass\": \"" + PortServer.class.getName() + "\","
        + " \"port\": " + port + ", \"rpcPort\": " + port + ","
        + " \"supervision\": {\"pollingIntervalMillis\": 200, \"pollingFailureCountThreshold\": 50},"
        + " \"directories\": {\"libDir\": \"" + lib + "\", \"varDir\": \"" + dir + "/var\", \"tmpDir\": \"" + dir + "/tmp\","
        + " \"logDir\": \"" + dir + "/log\", \"baseVarDir\": \"" + dir + "/var\", \"pidFile\": \"" + pidFile + "\"}" + more + "}";
    return agent.getObjectMapper().readValue(json, launcher.getConfigType());
  }

  @Test
  public void commandLineHoldsEverythingTheConfigAsksFor() throws Exception {
    Files.createFile(lib.toPath().resolve("a.jar"));
    Files.createFile(lib.toPath().resolve("b.jar"));
    // Values such as jvmOptions are JSON held inside a JSON string, hence the double escaping.
    List<String> cmd = launcher.generateLaunchCommand("svc", config(", \"jvmOptions\": \"[\\\" -Xmx64m -Xss1m\\\"]\","
        + " \"systemProps\": \"{\\\"a\\\": \\\"1\\\"}\", \"envVars\": \"{\\\"E1\\\": \\\"x\\\"}\", \"args\": \"[\\\"one\\\", \\\"two\\\"]\","
        + " \"sys\": {\"b\": \"2\", \"c\": \"[remove]\"}, \"opt\": {\"o1\": \"-XX:+UseStringDeduplication\", \"o2\": \" [REMOVE] \"},"
        + " \"env\": {\"E2\": \"y\"}, \"timezone\": \" UTC \", \"killOnOOM\": true, \"logGc\": true, \"captureHeapDumpOnOOM\": true"));

    assertTrue(cmd.containsAll(List.of("E1=x", "E2=y", "TZ=UTC", "LOG_DIR=" + tmp.getRoot() + "/log")));
    // The java binary must not be the first entry, because environment entries are expected before
    // it.
    int java = cmd.indexOf(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    assertTrue(java > 0);
    assertTrue(cmd.containsAll(List.of("-Dcom.ixsadex.apollo.connectors.rpc.port=" + port, "-Da=1", "-Db=2",
        "-Duser.timezone=UTC", "-DIGNITE_HOME=" + tmp.getRoot() + "/tmp", "-Xmx64m", "-Xss1m", "-XX:+UseStringDeduplication")));
    // Entries set to [remove], in any case and with surrounding spaces, must leave no trace, e.g.
    // no -Dc= property.
    assertFalse(cmd.stream().anyMatch(s -> s.startsWith("-Dc=") || s.contains("remove") || s.contains("REMOVE")));
    // options decided by the Java version (17 here): g1 by default, unified GC logging, ExitOnOutOfMemoryError
    assertTrue(cmd.indexOf("-XX:+UseG1GC") < cmd.indexOf("-Xmx64m"));
    assertTrue(cmd.containsAll(List.of("-XX:+ExitOnOutOfMemoryError", "-XX:+HeapDumpOnOutOfMemoryError",
        "-XX:HeapDumpPath=" + tmp.getRoot() + "/var/crash/svc", "--add-modules=java.se,jdk.unsupported,jdk.xml.dom")));
    assertTrue(cmd.stream().anyMatch(s -> s.startsWith("-Xlog:gc,gc*:file=" + tmp.getRoot() + "/log/gc_")
        && s.endsWith(":filecount=20,filesize=10240K")));
    // a jvmOptions entry that starts with a space adds no empty argument
    assertFalse(cmd.contains(""));
    assertFalse(cmd.contains("-Xloggc") || cmd.contains("-XX:+PrintGCDetails"));
    // The classpath is the argument after -cp and must list every jar found in lib.
    String cp = cmd.get(cmd.indexOf("-cp") + 1);
    assertTrue(cp.contains(lib + "/a.jar") && cp.contains(lib + "/b.jar"));
    assertEquals(List.of(PortServer.class.getName(), "one", "two"), cmd.subList(cmd.size() - 3, cmd.size()));
    assertEquals(1, new File(tmp.getRoot(), "var").list((d, n) -> n.startsWith("svc-") && n.endsWith(".properties")).length);
  }

  @Test(timeout = 60000)
  public void launchedServiceAnswersIsStartedAgainWhenKilledAndStops() throws Exception {
    // Links the test classes into lib so the classpath built from lib reaches PortServer; with
    // pathingJar, that classpath goes into a jar manifest instead.
    Path classes = Paths.get(PortServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Files.createSymbolicLink(lib.toPath().resolve("classes"), classes);
    ConnectorsRpcLaunchConfig config = config(", \"pathingJar\": true, \"destroyOnAgentExit\": true");

    LocalRunningService service = launcher.launch("svc", config);
    assertTrue(service.isAlive());
    long pid = service.getPid();
    assertEquals(pid, (long) PidFileUtils.readPid(pidFile));
    String cmd = ProcessHandle.of(pid).get().info().commandLine().orElse("");
    // Extracts the -cp value from the running process's command line, which should be the
    // generated pathing jar under tmp.
    String jar = cmd.replaceAll(".* -cp (\\S+) .*", "$1");
    assertTrue(jar, jar.startsWith(tmp.getRoot() + "/tmp/svc-path-"));
    try (JarFile pathingJar = new JarFile(jar)) {
      assertTrue(pathingJar.getManifest().getMainAttributes().getValue("Class-Path").endsWith("/classes/"));
    }

    // Kills the process but leaves the pid file, so the supervisor treats it as a crash and starts
    // a new process, whose pid replaces the one in the file.
    ProcessHandle.of(pid).get().destroyForcibly();
    while (PidFileUtils.readPid(pidFile) == pid) {
      Thread.sleep(100);
    }
    assertNotEquals(pid, service.getPid());
    assertTrue(service.isAlive());

    // Stop deletes the pid file before ending the process, so the supervisor's next poll sees the
    // stop request, ends and releases waitFor.
    launcher.stop("svc", config);
    service.waitFor();
    assertFalse(service.isProcessAlive());
    assertFalse(new File(pidFile).exists());
    // One attempt with a 1 s connect timeout checks that nothing answers on the port anymore.
    assertFalse(new TcpLivenessDetector(100, 1, "localhost", port, 1000).isAlive());
  }

  @Test(timeout = 60000)
  public void adoptsTheProcessInThePidFileAndStopsIt() throws Exception {
    String classes = Paths.get(PortServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // Starts PortServer outside the launcher and records its pid, so adopt has a live process to
    // take over.
    Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dcom.ixsadex.apollo.connectors.rpc.port=" + port, "-cp", classes, PortServer.class.getName()).start();
    try {
      PidFileUtils.writePid(pidFile, process.pid());
      ConnectorsRpcLaunchConfig config = config("");

      LocalRunningService service = launcher.adopt("svc", config);
      assertEquals(process.pid(), service.getPid());
      assertTrue(service.isAlive());

      launcher.stop("svc", config);
      assertTrue(process.waitFor(30, TimeUnit.SECONDS));
      service.waitFor();
    } finally {
      // Kills the process even when an assertion fails, so no JVM outlives the test.
      process.destroyForcibly();
    }
  }

  @Test
  public void badConfigIsRefusedNamingWhatIsWrong() throws Exception {
    assertFails("Unrecognized svc.gc property 'zgc-x'. Recognized values are [g1, cms, serial]. Default is 'g1'.",
        () -> launcher.generateLaunchCommand("svc", config(", \"gc\": \"zgc-x\"")));
    // A plain string where a JSON list is expected must be refused with a message that names the
    // key.
    assertFails("'jvmOptions'", () -> launcher.generateLaunchCommand("svc", config(", \"jvmOptions\": \"-Xmx1g\"")));
    assertFails("'systemProps'", () -> launcher.generateLaunchCommand("svc", config(", \"systemProps\": \"[1]\"")));
    assertFails("No mainClass specified for svc", () -> launcher.generateLaunchCommand("svc", config(", \"mainClass\": null")));
    assertFails("No PID file found in " + pidFile, () -> launcher.adopt("svc", config("")));
    // Callable needs a return value, hence the null after the void stop call.
    assertFails("No PID file found in " + pidFile, () -> {
      launcher.stop("svc", config(""));
      return null;
    });
    assertFails("Unknown service type 'nope'", () -> agent.getLauncher("nope"));
  }

  /**
   * Only IllegalArgumentException, including InvalidConfigurationException, counts as the expected
   * failure. The AssertionError from fail and any other exception pass through and fail the test.
   */
  private static void assertFails(String message, java.util.concurrent.Callable<?> call) throws Exception {
    try {
      call.call();
      fail("expected: " + message);
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}

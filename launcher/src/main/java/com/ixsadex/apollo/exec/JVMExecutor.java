package com.ixsadex.apollo.exec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Builds the command that runs a main class in a new JVM: java, JVM args, system properties, class
 * path (or a pathing jar that holds it), main class and args. Null property and environment values
 * are skipped; a later value replaces an earlier one of the same name.
 */
public class JVMExecutor {

  private final String mainClass;
  private String javaHome = System.getProperty("java.home");
  private final List<String> jvmArgs = new ArrayList<>();
  private final Map<String, String> systemProperties = new LinkedHashMap<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private final List<String> args = new ArrayList<>();
  private ExplicitClassPath classPath;
  private boolean pathingJar;
  private File pathingJarFile;
  private boolean destroyOnExit;

  public JVMExecutor(String mainClass) {
    this.mainClass = mainClass;
  }

  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  public void setClassPath(ExplicitClassPath classPath) {
    this.classPath = classPath;
  }

  public JVMExecutor addSystemProperty(String name, String value) {
    if (value != null) {
      systemProperties.put(name, value);
    }
    return this;
  }

  public JVMExecutor addSystemProperties(Map<String, String> properties) {
    properties.forEach(this::addSystemProperty);
    return this;
  }

  public JVMExecutor addJvmArg(String arg) {
    jvmArgs.add(arg);
    return this;
  }

  public JVMExecutor addJvmArgs(List<String> args) {
    jvmArgs.addAll(args);
    return this;
  }

  public JVMExecutor addArgs(List<String> args) {
    this.args.addAll(args);
    return this;
  }

  public JVMExecutor environment(String name, String value) {
    if (value != null) {
      environment.put(name, value);
    }
    return this;
  }

  public JVMExecutor environment(Map<String, String> variables) {
    variables.forEach(this::environment);
    return this;
  }

  public JVMExecutor withPathingJar(boolean pathingJar) {
    this.pathingJar = pathingJar;
    return this;
  }

  public JVMExecutor withPathingJarFile(File pathingJarFile) {
    this.pathingJarFile = pathingJarFile;
    return this;
  }

  /**
   * Destroys the process when this JVM exits.
   */
  public JVMExecutor destroyOnExit() {
    this.destroyOnExit = true;
    return this;
  }

  /**
   * Returns the command; with a pathing jar, writes that jar first.
   */
  public String[] generateCommand() throws IOException {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(javaHome, "bin", "java").toString());
    command.addAll(jvmArgs);
    systemProperties.forEach((name, value) -> command.add("-D" + name + "=" + value));
    if (classPath != null) {
      command.add("-cp");
      if (pathingJar) {
        writePathingJar();
        command.add(pathingJarFile.getPath());
      } else {
        command.add(String.join(File.pathSeparator, classPath.getEntries()));
      }
    }
    command.add(mainClass);
    command.addAll(args);
    return command.toArray(new String[0]);
  }

  /**
   * Returns an executor for the command whose output goes to this JVM's output.
   */
  public ProcessExecutor getProcessExecutor() throws IOException {
    ProcessExecutor executor = new ProcessExecutor().command(generateCommand()).environment(environment)
        .redirectOutput(System.out).redirectError(System.err);
    return destroyOnExit ? executor.destroyOnExit() : executor;
  }

  private void writePathingJar() throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.getEntries().stream()
        .map(entry -> new File(entry).toURI().toString()).collect(Collectors.joining(" ")));
    try (OutputStream out = Files.newOutputStream(pathingJarFile.toPath());
         JarOutputStream jar = new JarOutputStream(out, manifest)) {
      // the manifest is all the jar holds
    }
  }
}

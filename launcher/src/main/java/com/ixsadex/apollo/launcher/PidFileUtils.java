package com.ixsadex.apollo.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes a service's pid file and its process properties file.
 */
public final class PidFileUtils {

  private PidFileUtils() {
  }

  /**
   * Returns the pid in the given file, or null when there is no such file.
   */
  public static Integer readPid(String pidFile) throws IOException {
    Path path = Paths.get(pidFile);
    if (!Files.exists(path)) {
      return null;
    }
    return Integer.valueOf(new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim());
  }

  /**
   * Writes the pid to a new file that then replaces the pid file, so a reader never sees it half written.
   */
  public static void writePid(String pidFile, long pid) throws IOException {
    Path path = Paths.get(pidFile).toAbsolutePath();
    Files.createDirectories(path.getParent());
    Path written = Files.write(Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp"),
        Long.toString(pid).getBytes(StandardCharsets.UTF_8));
    Files.move(written, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  public static File getProcessPropertiesFile(String id, long timestamp, String varDir) {
    return Paths.get(varDir, id + "-" + timestamp + ".properties").toFile();
  }

  /**
   * Returns the latest process properties file written for the given id, or null when there is none.
   */
  public static File getProcessPropertiesFile(String id, String varDir) {
    File[] files = new File(varDir).listFiles((dir, name) -> name.startsWith(id + "-") && name.endsWith(".properties"));
    return files == null ? null : Arrays.stream(files).max(Comparator.comparing(File::getName)).orElse(null);
  }

  /**
   * Writes the config's top-level values as properties, nested values as JSON.
   */
  public static File writeProcessProperties(File file, Object config, ObjectMapper objectMapper) throws IOException {
    Properties props = new Properties();
    Map<?, ?> values = objectMapper.convertValue(config, Map.class);
    for (Map.Entry<?, ?> entry : values.entrySet()) {
      if (entry.getValue() != null) {
        props.setProperty(entry.getKey().toString(), entry.getValue() instanceof String
            ? (String) entry.getValue() : objectMapper.writeValueAsString(entry.getValue()));
      }
    }
    Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
    try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      props.store(writer, null);
    }
    return file;
  }
}

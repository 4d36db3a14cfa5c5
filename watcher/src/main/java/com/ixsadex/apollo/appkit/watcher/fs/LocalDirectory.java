/*
 * Exposes one local directory as a target system that lists its visible regular files and writes,
 * touches and deletes files by name. MD5 digests are computed lazily through a cache keyed by file
 * name, and each entry is kept for five minutes after loading. Saving or deleting a file evicts
 * its entry, so the next read of that name rehashes the current contents.
 */
package com.ixsadex.apollo.appkit.watcher.fs;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.appkit.watcher.File;
import com.ixsadex.apollo.appkit.watcher.TargetSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDirectory implements TargetSystem {
  private static final Logger LOG = LoggerFactory.getLogger(LocalDirectory.class);

  /**
   * Maps a file name relative to the directory to its hex MD5, or to an empty string when the file
   * was missing or unreadable. That empty result is cached too, until it expires or is evicted.
   */
  private final LoadingCache<String, String> md5Cache;
  private final String path;
  private final Path dir;

  public LocalDirectory(final String path) {
    this.path = path;
    this.dir = Paths.get(path);

    md5Cache = CacheBuilder.newBuilder()
      .expireAfterWrite(5, TimeUnit.MINUTES)
      .build(new CacheLoader<String, String>() {
        @Override
        public String load(String key) throws Exception {
          Path p = Paths.get(path, key);
          if (Files.exists(p)) {
            return computeMd5(p);
          } else {
            LOG.warn("Could not compute md5 for non existent file " + key);
            return "";
          }
        }
      });
  }


  @Override
  public Set<File> getFiles() throws IOException {
    // The try-with-resources closes the directory handle that Files.list keeps open while the
    // stream is consumed.
    try(Stream<Path> dirStream = Files.list(dir)) {
      return dirStream
        .filter(p -> Files.isRegularFile(p))
        .filter(p -> !p.getFileName().toString().startsWith("."))
        .flatMap(p -> {
          String filename = p.getFileName().toString();
          // Stays 0 when the size cannot be read, so the file is still listed.
          long size = 0L;

          try {
            size = Files.size(p);
          } catch (IOException e) {
            LOG.warn("Could not read size for " + filename, e);
          }

          // No digest is computed here; the supplier reaches the cache only when a caller asks for
          // the MD5.
          return Stream.of(new File(filename, size, () -> md5Cache.getUnchecked(filename)));
        })
        .collect(Collectors.toSet());
    }
  }

  @Override
  public void saveFile(File file, InputStream is) throws IOException {
    Path p = Paths.get(this.path, file.getName());
    Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
    // Evicted after the copy so that a later lookup cannot return the digest of the replaced
    // contents.
    md5Cache.invalidate(file.getName());
  }

  @Override
  public void touchFile(File file) {
    Path p = Paths.get(path, file.getName());
    java.io.File f = p.toFile();
    LOG.info("Updating last modified for " + p.toString());
    // setLastModified reports failure by returning false rather than throwing, so a failed touch
    // is only logged.
    if (!f.setLastModified(System.currentTimeMillis())) {
      LOG.warn("Could not set last modified for file " + p.toString());
    }

  }

  @Override
  public void deleteFile(String filename) throws IOException {
    md5Cache.invalidate(filename);
    Files.delete(Paths.get(path, filename));
  }

  private String computeMd5(Path p) {
    try (final InputStream is = Files.newInputStream(p)) {
      String md5 =  DigestUtils.md5Hex(is);
      LOG.debug("Computing md5 for {}: {}", p.getFileName(), md5);

      return md5;
    } catch (IOException e) {
      LOG.warn("Could not compute md5 for " + p, e);
      return "";
    }
  }
}

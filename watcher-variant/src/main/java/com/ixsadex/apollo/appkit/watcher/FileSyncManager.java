/*
 * Makes a target's files mirror a source's files by name in one sync pass: it lists both sides,
 * copies names found only in the source, rewrites shared names whose entries are not equal, then
 * deletes names found only in the target. The event handler is called only after a save or delete
 * succeeds. A failure to list either side ends the pass before any change; a failure on one file
 * is logged, and the remaining files still go ahead.
 */
package com.ixsadex.apollo.appkit.watcher;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSyncManager {

  private static final Logger LOG = LoggerFactory.getLogger(FileSyncManager.class);

  private final SourceSystem source;
  private final TargetSystem target;
  private final FileEventHandler eventHandler;

  public FileSyncManager(SourceSystem source, TargetSystem target) {
    this(source, target, new FileEventHandler() {
      @Override
      public void onAdd(String filename) {}
      @Override
      public void onUpdate(String filename) {}
      @Override
      public void onDelete(String filename) {}
    });
  }

  public FileSyncManager(SourceSystem source, TargetSystem target, FileEventHandler eventHandler) {
    this.source = source;
    this.target = target;
    this.eventHandler = eventHandler;
  }

  public void sync() {

    Map<String, FileWithStream> sourceFiles = null;
    try {
      // Two source files with one name (e.g. context paths "/a/b" and "/ab") keep the first.
      sourceFiles = source.getFiles().stream().collect(Collectors.toMap(File::getName, item -> item, (first, second) -> {
        LOG.warn("Skipping " + second.toString() + ", its name is taken by " + first.toString());
        return first;
      }));
    } catch (IOException e) {
      LOG.error("Could not read source files", e);
      return;
    }

    Map<String, File> targetFiles = null;
    try {
      // No merge function is given here, so two target files with one name make toMap throw
      // IllegalStateException, which this method does not catch.
      targetFiles = target.getFiles().stream().collect(Collectors.toMap(File::getName, item -> item));
    } catch (IOException e) {
      LOG.error("Could not read target files", e);
      return;
    }

    final Set<String> toCopy = Sets.difference(sourceFiles.keySet(), targetFiles.keySet());
    for (String filename : toCopy) {
      FileWithStream file = sourceFiles.get(filename);
      // Each file's stream is opened only when needed and closed by try-with-resources; call() may
      // throw any Exception, hence the broad catch.
      try (InputStream is = file.getStreamProvider().call()) {
        LOG.info("Copying new " + file.toString());
        target.saveFile(file, is);
        eventHandler.onAdd(file.getName());
      } catch (Exception e) {
        LOG.warn("Could not copy " + file.toString() + ", skipping it", e);
      }
    }

    final Set<String> toCheckForUpdates = Sets.intersection(sourceFiles.keySet(), targetFiles.keySet());
    for (String filename : toCheckForUpdates) {
      // Whether a shared name is rewritten rests on equals between the source and target file
      // objects; equal entries are left untouched.
      if (!sourceFiles.get(filename).equals(targetFiles.get(filename))) {
        FileWithStream file = sourceFiles.get(filename);
        try (InputStream is = file.getStreamProvider().call()) {
          LOG.info("Updating " + file.toString());
          target.saveFile(file, is);
          eventHandler.onUpdate(file.getName());
        } catch (Exception e) {
          LOG.warn("Could not copy " + file.toString() + ", skipping it", e);
        }
      }
    }

    final Set<String> toDelete = Sets.difference(targetFiles.keySet(), sourceFiles.keySet());
    for (String filename : toDelete) {
      File file = targetFiles.get(filename);
      try {
        LOG.info("Deleting " + file.toString());
        // Deletion is by name, and onDelete follows only a successful delete.
        target.deleteFile(filename);
        eventHandler.onDelete(file.getName());
      } catch (IOException e) {
        LOG.warn("Could not delete " + file.toString() + ", skipping it", e);
      }
    }
  }

  /**
   * Every event defaults to a no-op, so an implementation overrides only the events it needs.
   */
  public interface FileEventHandler {
    default void onAdd(String filename) {}
    default void onUpdate(String filename) {}
    default void onDelete(String filename) {}
  }
}

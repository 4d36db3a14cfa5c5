/*
 * Mirrors a source set of files into a target by name and reports each change to an event handler.
 * sync reads both listings, then copies names found only in the source, copies again names in both
 * whose entries are not equal, and deletes names found only in the target, calling onAdd, onUpdate
 * or onDelete after each step succeeds. init copies nothing and only reports every file already in
 * the target as added. A failure to list either side ends the pass at once, while a failure on one
 * file is logged and the rest continue.
 */
package com.ixsadex.apollo.appkit.watcher;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSyncManager {

    private static final Logger LOG = LoggerFactory.getLogger(FileSyncManager.class);

    private final SourceSystem source;
    private final TargetSystem target;
    private final FileEventHandler eventHandler;

    /**
     * Uses a handler that ignores every event.
     */
    public FileSyncManager(SourceSystem source, TargetSystem target) {
        this(source, target, new FileEventHandler() {
            @Override
            public void onAdd(String filename) { }

            @Override
            public void onUpdate(String filename) { }

            @Override
            public void onDelete(String filename) { }
        });
    }

    public FileSyncManager(SourceSystem source, TargetSystem target, FileEventHandler eventHandler) {
        this.source = source;
        this.target = target;
        this.eventHandler = eventHandler;
    }

    public void init() {
        Map<String,File> targetFiles = null;
        try {
            // Collectors.toMap without a merge function throws IllegalStateException on a
            // duplicate name, which is not caught here and reaches the caller.
            targetFiles = target.getFiles().stream().collect(Collectors.toMap(File::getName, Function.identity()));
        } catch (IOException ex) {
            LOG.error("Could not read target files", ex);
            // No event is reported when the target cannot be listed.
            return;
        }
        for (String filename : targetFiles.keySet()) {
            eventHandler.onAdd(filename);
        }
    }

    public void sync() {
        Map<String,FileWithStream> sourceFiles = null;
        Map<String,File> targetFiles = null;

        try {
            // Two source files with one name (e.g. context paths "/a/b" and "/ab") keep the first.
            sourceFiles = source.getFiles().stream().collect(Collectors.toMap(File::getName, Function.identity(), (first, second) -> {
                LOG.warn("Skipping " + second.toString() + ", its name is taken by " + first.toString());
                return first;
            }));
        } catch (IOException ex) {
            LOG.error("Could not read source files", ex);
            return;
        }

        try {
            // Unlike the source listing, duplicate names here throw IllegalStateException out of
            // sync.
            targetFiles = target.getFiles().stream().collect(Collectors.toMap(File::getName, Function.identity()));
        } catch (IOException ex) {
            LOG.error("Could not read target files", ex);
            return;
        }

        // additions
        for (String filename : Sets.difference(sourceFiles.keySet(), targetFiles.keySet())) {
            FileWithStream file = sourceFiles.get(filename);
            // Each source stream is opened only when its file is copied, and try-with-resources
            // closes it; the handler runs only after saveFile returns, and an exception from the
            // handler is also logged as a failed copy.
            try (InputStream is = file.getStreamProvider().call()) {
                LOG.info("Copying new " + file.toString());
                target.saveFile(file, is);
                eventHandler.onAdd(file.getName());
            } catch (Exception ex) {
                LOG.warn("Could not copy " + file.toString() + ", skipping it", ex);
            }
        }

        // changes
        for (String filename : Sets.intersection(sourceFiles.keySet(), targetFiles.keySet())) {
            // Whether an entry has changed is decided by File.equals, so what counts as a change
            // depends on that class.
            if (!sourceFiles.get(filename).equals(targetFiles.get(filename))) {
                FileWithStream file = sourceFiles.get(filename);
                try (InputStream is = file.getStreamProvider().call()) {
                    LOG.info("Updating " + file.toString());
                    target.saveFile(file, is);
                    eventHandler.onUpdate(file.getName());
                } catch (Exception ex) {
                    LOG.warn("Could not copy " + file.toString() + ", skipping it", ex);
                }
            }
        }

        // deletions
        for (String filename : Sets.difference(targetFiles.keySet(), sourceFiles.keySet())) {
            File file = targetFiles.get(filename);
            try {
                LOG.info("Deleting " + file.toString());
                // The map is keyed by name, so filename and file.getName() are the same value.
                target.deleteFile(filename);
                eventHandler.onDelete(file.getName());
            } catch (IOException ex) {
                LOG.warn("Could not delete " + file.toString() + ", skipping it", ex);
            }
        }
    }

    /**
     * All three methods default to doing nothing, so an implementation overrides only the events
     * it needs.
     */
    public interface FileEventHandler {
        default void onAdd(String filename) { }
        default void onUpdate(String filename) { }
        default void onDelete(String filename) { }
    }
}

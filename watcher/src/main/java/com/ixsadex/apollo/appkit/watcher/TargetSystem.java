package com.ixsadex.apollo.appkit.watcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;

/**
 * Where files are synced to.
 */
public interface TargetSystem {

    Set<File> getFiles() throws IOException;

    void saveFile(File file, InputStream is) throws IOException;

    void touchFile(File file);

    void deleteFile(String filename) throws IOException;

    /**
     * Touches every file that getFiles lists; a listing failure is thrown unchecked.
     */
    default void touchAllFiles() {
        try {
            getFiles().forEach(this::touchFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

package com.ixsadex.apollo.appkit.watcher;

import java.io.IOException;
import java.util.Set;

/**
 * Where files are synced from.
 */
public interface SourceSystem {

    Set<FileWithStream> getFiles() throws IOException;
}

package com.ixsadex.apollo.appkit.watcher;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * A source file whose content is opened on demand; the caller closes the stream.
 */
public class FileWithStream extends File {

    private final Callable<InputStream> streamProvider;

    public FileWithStream(String name, long size, Supplier<String> md5, Callable<InputStream> streamProvider) {
        super(name, size, md5);
        this.streamProvider = streamProvider;
    }

    public Callable<InputStream> getStreamProvider() {
        return streamProvider;
    }
}

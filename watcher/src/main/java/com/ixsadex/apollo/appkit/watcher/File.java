package com.ixsadex.apollo.appkit.watcher;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A file known by name, size and md5. Equal files have the same name, size and md5, whatever
 * subclass they are, which is how FileSyncManager tells that a target file is up to date. The md5
 * is asked for only when sizes and names agree.
 */
public class File {

    private final String name;
    private final long size;
    private final Supplier<String> md5;

    public File(String name, long size, Supplier<String> md5) {
        this.name = name;
        this.size = size;
        this.md5 = md5;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof File)) return false;
        File file = (File) o;
        return size == file.size && Objects.equals(name, file.name)
                && Objects.equals(md5.get(), file.md5.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, size);
    }

    @Override
    public String toString() {
        return "File{name='" + name + "', size=" + size + '}';
    }
}

/*
 * Exposes a local directory as a target system: it lists its visible regular files, writes
 * incoming streams into it, updates modification times and deletes files. MD5 digests are computed
 * lazily through a Guava cache keyed by bare file name, and entries expire five minutes after
 * being loaded. saveFile and deleteFile invalidate the entry for the name they touch, so the next
 * lookup rereads the disk. A file that is missing or unreadable yields an empty string, which is
 * cached like any other digest.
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

	private final LoadingCache<String, String> md5Cache;
	private final String path;
	private final Path dir;

	public LocalDirectory(String path) {
		this.path = path;
		this.dir = Paths.get(path);
		this.md5Cache = CacheBuilder.newBuilder()
						.expireAfterWrite(5, TimeUnit.MINUTES)
						.build(new CacheLoader<String, String>() {
							@Override
							public String load(String key) throws Exception {
								// Keys are resolved against the configured directory path, so
								// "app.war" maps to path/app.war.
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
		try (Stream<Path> dirStream = Files.list(dir)) {
			return dirStream
						.filter(p -> Files.isRegularFile(p))
						.filter(p -> !p.getFileName().toString().startsWith("."))
						.flatMap(p -> {
							String filename = p.getFileName().toString();
							long size = 0;
							try {
								// If the size cannot be read, the file is still listed with size
								// 0.
								size = Files.size(p);
							} catch (IOException e) {
								LOG.warn("Could not read size for " + filename, e);
							}
							// The digest is computed only when the supplier is called, and
							// repeated calls within the expiry window are served from the cache.
							return Stream.of(new File(filename, size, () -> md5Cache.getUnchecked(filename)));
						})
						.collect(Collectors.toSet());
		}
	}

	@Override
	public void saveFile(File file, InputStream is) throws IOException {
		Path p = Paths.get(path, file.getName());
		// An existing file of the same name is overwritten.
		Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
		md5Cache.invalidate(file.getName());
	}

	@Override
	public void touchFile(File file) {
		Path p = Paths.get(path, file.getName());
		java.io.File ioFile = p.toFile();
		if (LOG.isInfoEnabled()) {
			LOG.info("Updating last modified for " + p.toString());
		}
		// A failure to set the time is only logged, never thrown.
		if (!ioFile.setLastModified(System.currentTimeMillis())) {
			LOG.warn("Could not set last modified for file " + p.toString());
		}
	}

	@Override
	public void deleteFile(String filename) throws IOException {
		// The entry is dropped before deleting, so it is gone even if Files.delete throws.
		md5Cache.invalidate(filename);
		Files.delete(Paths.get(path, filename));
	}

	private String computeMd5(Path p) {
		try (InputStream is = Files.newInputStream(p)) {
			String md5 = DigestUtils.md5Hex(is);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Computing md5 for {}: {}", p.getFileName(), md5);
			}
			return md5;
		} catch (IOException e) {
			LOG.warn("Could not compute md5 for " + p, e);
			return "";
		}
	}

}

package com.ixsadex.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.util.stream.Stream;

/**
 * A registry of proxy entries that keeps a local cache of what it reads.
 */
public interface CachingProxyRegistry extends Closeable {

  void register(ProxyEntry proxyEntry) throws IOException;

  void unregister(String uuid) throws IOException;

  Stream<ProxyEntry> getAllProxyEntries();

  /**
   * @param bypassCache rebuild the cache before reading
   */
  Stream<ProxyEntry> getAllProxyEntries(boolean bypassCache);

  ProxyFinder newFinder();
}

/*
 * Keeps a proxy registry in ZooKeeper through Curator. Each registered entry is written as JSON
 * into an ephemeral node under /registry, named by its uuid. Reads come from a PathChildrenCache
 * that watches that path and is rebuilt on demand. A map of PersistentNode objects, keyed by uuid,
 * ties register to unregister and lets close shut down every node this instance created. Finders
 * made here pull entries through the stream-returning read method.
 */
package com.ixsadex.proxy.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.proxy.CachingProxyRegistry;
import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.ProxyFinder;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.common.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKProxyRegistry implements CachingProxyRegistry {

  private static final Logger LOG = LoggerFactory.getLogger(ZKProxyRegistry.class);

  public static final String REGISTRY_PATH = "/registry";

  private final CuratorFramework curatorFramework;
  private final PathChildrenCache pathChildrenCache;
  private final ObjectMapper objectMapper;

  /**
   * Nodes this instance created, keyed by uuid. Register adds a node only when the uuid is absent,
   * so a second register for the same uuid is ignored.
   */
  private final ConcurrentMap<String, PersistentNode> persistedNodes = new ConcurrentHashMap<>();

  /**
   * Set only after a rebuild succeeds. Being volatile lets readers check it without taking the
   * cache lock.
   */
  private volatile boolean builtCacheOnce = false;

  public ZKProxyRegistry(CuratorFramework curatorFramework) {
    this.curatorFramework = curatorFramework;
    // The true flag makes the cache keep each child's data bytes, which the read method then
    // deserializes.
    this.pathChildrenCache = new PathChildrenCache(curatorFramework, REGISTRY_PATH, true);
    this.objectMapper = new ObjectMapper();

    try {
      this.pathChildrenCache.start(PathChildrenCache.StartMode.NORMAL);
    } catch (Exception e) {
      throw new IllegalStateException("Unexpected error initializing Curator PathChildCache", e);
    }
    // A failed first build is only logged. Later reads, even ones that do not bypass the cache,
    // try again because the built flag is still unset.
    if (!ensureCache(true)) {
      LOG.warn("Could not build cache from ZooKeeper. Will try again next time.");
    }
  }

  /**
   * Rebuilds the cache. If it has already been built and {@code forceRefresh} is not set, this is a no-op.
   *
   * @param forceRefresh    rebuild even if the cache has been built before
   * @return                {@code true} if the cache was built. {@code false} otherwise.
   */
  private boolean ensureCache(boolean forceRefresh) {
    // Skips the rebuild only when one has already succeeded and no refresh is forced. For example,
    // ensureCache(false) after a failed constructor build still rebuilds.
    if (builtCacheOnce && !forceRefresh) return false;
    try {
      // Serializes rebuilds across threads; the flag is set only when rebuild returns without
      // throwing.
      synchronized (pathChildrenCache) {
        pathChildrenCache.rebuild();
        builtCacheOnce = true;
      }
      return true;
    } catch (Exception e) {
      LOG.warn("Could not refresh cache from ZooKeeper, possibly getting stale Proxy entries");
    }
    return false;
  }

  @Override
  public void register(ProxyEntry proxyEntry) throws IOException {
    byte[] data = objectMapper.writeValueAsBytes(proxyEntry);
    PersistentNode persistentNode =
        new PersistentNode(curatorFramework, CreateMode.EPHEMERAL, false,
            ZKPaths.makePath(REGISTRY_PATH, proxyEntry.getUuid()),
            data);

    // Only the first registration of a uuid starts its node. It then waits up to 15 seconds for
    // the first creation, and a timeout or interrupt surfaces as IOException.
    if (persistedNodes.putIfAbsent(proxyEntry.getUuid(), persistentNode) == null) {
      try {
        persistentNode.start();
        boolean ok = persistentNode.waitForInitialCreate(15_000, TimeUnit.MILLISECONDS);
        if (!ok) {
          throw new IOException("Could not register PersistentNode for: " + proxyEntry + "in 15 seconds");
        }
      } catch (InterruptedException e) {
        // Restores the interrupt status before converting the interruption, so callers further up
        // can still see it.
        Thread.currentThread().interrupt();
        throw new IOException("Got interrupted while waiting for PersistentNode for: " + proxyEntry);
      }
    }
  }

  @Override
  public void unregister(String uuid) throws IOException {
    PersistentNode persistentNode = persistedNodes.remove(uuid);
    if (persistentNode != null) {
      // Closing the node stops Curator from maintaining it and removes it from ZooKeeper. An
      // unknown uuid does nothing.
      persistentNode.close();
    }
  }

  @Override
  public Stream<ProxyEntry> getAllProxyEntries() {
    // The no-argument read always forces a rebuild first.
    return getAllProxyEntries(true);
  }

  @Override
  public Stream<ProxyEntry> getAllProxyEntries(boolean bypassCache) {
    // The result is ignored: if the rebuild fails, the stream is built from whatever the cache
    // last held.
    ensureCache(bypassCache);
    return pathChildrenCache.getCurrentData()
        .stream()
        .map(childData -> {
          try {
            // An entry that fails to decode is logged with its bytes as UTF-8 text and returned as
            // null. The null filter then drops it, so one bad node does not break the stream.
            return (ProxyEntry) objectMapper.readValue(childData.getData(), DefaultProxyEntry.class);
          } catch (IOException e) {
            String data = new String(childData.getData(), StandardCharsets.UTF_8);
            LOG.warn("Could not deserialize Proxy entry. Data was: " + data);
            return null;
          }
        })
        .filter(Objects::nonNull);
  }

  @Override
  public ProxyFinder newFinder() {
    return new DefaultProxyFinder(this::getAllProxyEntries);
  }

  @Override
  public void close() throws IOException {
    // Closes the cache before the held nodes. IOUtils.cleanup logs close failures instead of
    // throwing, so one failure does not stop the remaining closes.
    IOUtils.cleanup(LOG, pathChildrenCache);
    IOUtils.cleanup(LOG, persistedNodes.values().toArray(new Closeable[]{}));
  }
}

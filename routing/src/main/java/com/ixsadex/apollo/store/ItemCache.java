/*
 * Mirrors the children of one ZooKeeper path in memory through a Curator PathChildrenCache that
 * also keeps each child's bytes, decodes them with the given reader, and serves lookups from that
 * copy. init must be called before reading, since it creates the path and starts the cache, and
 * close stops it. Each cache event whose child decodes marks a changes meter named after the path
 * and is passed to one of the three overridable hooks.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the children of a path in memory and tells subclasses of every change through the
 * onItem hooks. Children that cannot be read are skipped.
 */
public class ItemCache<T> implements ItemReadStore<T>, Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(ItemCache.class);

	private final CuratorFramework curator;
	private final String path;
	private final ItemReaders.ItemReader<T> reader;
	private final PathChildrenCache cache;
	private final Meter changes;

	public ItemCache(CuratorFramework curator, MetricRegistry metricRegistry, String path,
			ItemReaders.ItemReader<T> reader) {
		this.curator = curator;
		this.path = path;
		this.reader = reader;
		// Passing true makes the cache keep node data, so getCurrentData returns bytes that read
		// can decode without another ZooKeeper call.
		this.cache = new PathChildrenCache(curator, path, true);
		this.changes = metricRegistry.meter(MetricRegistry.name(ItemCache.class, path, "changes"));
	}

	/**
	 * Creates the path when absent, loads the current children, then watches for changes. The
	 * children already there when it starts fire no hook.
	 */
	public void init() throws Exception {
		// A path that already exists is fine, so several instances can share one path.
		try {
			curator.create().creatingParentsIfNeeded().forPath(path);
		} catch (KeeperException.NodeExistsException e) {
			// created before
		}
		// The listener is attached before start, so no event after the initial load is missed.
		cache.getListenable().addListener((client, event) -> onEvent(event));
		cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
	}

	private void onEvent(PathChildrenCacheEvent event) {
		ChildData data = event.getData();
		// Connection-state and initialization events carry no child data and are dropped here.
		if (data == null) {
			return;
		}
		ItemAndVersion<T> item = read(data);
		// A child that fails to decode fires no hook and does not mark the meter; for
		// CHILD_REMOVED the event holds the last cached data, so the removed item can still be
		// decoded.
		if (!item.isPresent()) {
			return;
		}
		changes.mark();
		switch (event.getType()) {
			case CHILD_ADDED:
				onItemAdded(data.getPath(), item);
				break;
			case CHILD_UPDATED:
				onItemUpdated(data.getPath(), item);
				break;
			case CHILD_REMOVED:
				onItemRemoved(data.getPath(), item);
				break;
			default:
				break;
		}
	}

	protected void onItemAdded(String itemPath, ItemAndVersion<T> item) {
	}

	protected void onItemUpdated(String itemPath, ItemAndVersion<T> item) {
	}

	protected void onItemRemoved(String itemPath, ItemAndVersion<T> item) {
	}

	@Override
	public ItemAndVersion<T> getItem(String id) {
		ChildData data = cache.getCurrentData(ZKPaths.makePath(path, id));
		return data == null ? ItemAndVersion.absent() : read(data);
	}

	@Override
	public List<T> getItems() {
		// The result is a snapshot of the cache; an unreadable child turns into absent, whose get
		// is null, and is filtered out, so three children with one bad gives two items.
		return cache.getCurrentData().stream()
				.map(data -> read(data).get())
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * The version comes from the node's Stat so callers can tell writes apart; absent carries -1,
	 * and any reader failure, checked or unchecked, only logs and skips the child.
	 */
	private ItemAndVersion<T> read(ChildData data) {
		try {
			return new ItemAndVersion<>(reader.read(data.getData()), data.getStat().getVersion());
		} catch (IOException | RuntimeException e) {
			LOG.warn("Could not read item at {}", data.getPath(), e);
			return ItemAndVersion.absent();
		}
	}

	@Override
	public void close() throws IOException {
		cache.close();
	}
}

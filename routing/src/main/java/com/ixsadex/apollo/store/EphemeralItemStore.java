package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.io.Closeable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Stores each item as an EPHEMERAL node under the store path, so the items vanish when the
 * ZooKeeper session that wrote them ends.
 */
public class EphemeralItemStore<T> implements Closeable {

	private final CuratorFramework curator;
	private final String path;
	private final ItemWriters.ItemWriter<T> writer;
	private final Timer putTimer;

	public EphemeralItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String path,
			ItemReaders.ItemReader<T> reader, ItemWriters.ItemWriter<T> writer) {
		this.curator = curator;
		this.path = path;
		this.writer = writer;
		this.putTimer = metricRegistry.timer(MetricRegistry.name(EphemeralItemStore.class, path, "put"));
	}

	/**
	 * Creates the node of this id, or replaces its data when it is there already.
	 */
	public void putItem(String id, T item) {
		try (Timer.Context ignored = putTimer.time()) {
			curator.create().orSetData().creatingParentsIfNeeded()
					.withMode(CreateMode.EPHEMERAL)
					.forPath(ZKPaths.makePath(path, id), writer.write(item));
		} catch (Exception e) {
			throw new IllegalStateException("Could not store item " + id + " under " + path, e);
		}
	}

	/**
	 * Deleting an id that is not stored does nothing.
	 */
	public void deleteItem(String id) {
		try {
			curator.delete().forPath(ZKPaths.makePath(path, id));
		} catch (KeeperException.NoNodeException e) {
			// already gone
		} catch (Exception e) {
			throw new IllegalStateException("Could not delete item " + id + " under " + path, e);
		}
	}

	/**
	 * The nodes stay until they are deleted or the session ends; the curator client belongs to
	 * the caller.
	 */
	@Override
	public void close() {
	}
}

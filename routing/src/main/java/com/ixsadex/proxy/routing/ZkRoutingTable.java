package com.ixsadex.proxy.routing;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.AsyncEventBus;
import com.ixsadex.apollo.store.EphemeralItemStore;
import com.ixsadex.apollo.store.ItemCache;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;

/**
 * A routing table that uses an ItemStore implementation to read and write the
 * items to provide an interface for CRUD and find operations.
 */
public class ZkRoutingTable implements RoutingTable, Closeable {

	/**
	 * Writes and the cache both use this path, so the cache sees the routes written by this table.
	 */
	public static final String ROUTING_TABLE_PATH = "/routing-table";

	private final EphemeralItemStore<Route> itemStore;
	private final ItemCache<Route> itemCache;
	private final AsyncEventBus eventBus;
	private final ExecutorService eventExecutor;

	public ZkRoutingTable(CuratorFramework curator) throws Exception {
		this(curator, new ObjectMapper(), new MetricRegistry());
	}

	public ZkRoutingTable(CuratorFramework curator, ObjectMapper mapper,
			MetricRegistry metricRegistry) throws Exception {
		itemStore = new EphemeralItemStore<>(curator, metricRegistry,
				ROUTING_TABLE_PATH,
				ItemReaders.newJacksonReader(mapper, Route.class),
				ItemWriters.newJacksonWriter(mapper, Route.class));
		// A single thread delivers events, so listeners get them one at a time in posting order,
		// but apart from the thread that made the change.
		eventExecutor = Executors.newSingleThreadExecutor();
		eventBus = new AsyncEventBus(eventExecutor);
		itemCache = new ItemCache<Route>(curator, metricRegistry,
				ROUTING_TABLE_PATH,
				ItemReaders.newJacksonReader(mapper, Route.class)) {
			@Override
			protected void onItemRemoved(String itemPath,
					ItemReadStore.ItemAndVersion<Route> item) {
				// The removal event carries the item as the cache last held it.
				eventBus.post(new RouteChangeEvent(item.get(), RouteChangeEvent.EVENT.REMOVED));
			}

			@Override
			protected void onItemAdded(String itemPath,
					ItemReadStore.ItemAndVersion<Route> item) {
                eventBus.post(new RouteChangeEvent(item.get(), RouteChangeEvent.EVENT.ADDED));
			}

			@Override
			protected void onItemUpdated(String itemPath,
					ItemReadStore.ItemAndVersion<Route> item) {
                eventBus.post(new RouteChangeEvent(item.get(), RouteChangeEvent.EVENT.UPDATED));
			}
		};
		// Runs after the event bus is set, because the cache callbacks post to it and may fire
		// during init.
		itemCache.init();
	}

    @Override
    public void registerListener(EventListener listener) {
        eventBus.register(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        eventBus.unregister(listener);
    }

    @Override
	public void close() throws IOException {
		// The cache closes first, so no more change events are posted while the store shuts down;
		// the event thread ends once the events already posted are delivered.
		itemCache.close();
		itemStore.close();
		eventExecutor.shutdown();
	}

	@Override
	public void add(Route route) {
		// Writes go to the store while reads come from the cache, so a route just added may not
		// show in getAll or find until the cache catches up.
		itemStore.putItem(route.getId(), route);
	}

	@Override
	public void delete(String id) {
		itemStore.deleteItem(id);
	}

	@Override
	public List<Route> getAll() {
		return itemCache.getItems();
	}

	/**
	 * Find the best route matching the specified path and groups. Note that
	 * this scans the full table, and while reasonable as the expected number
	 * of entries is low, an implementation such as prefix trees should be
	 * considered in a high performance system.
	 */
	@Override
	public List<Route> find(String path, Set<String> groups) {
		// Works from a single snapshot, so both passes below see the same set of routes.
		List<Route> allItems = getAll();
		// Select all potential applicable routes
		Predicate<Route> pathFilter = route -> path
				.startsWith(route.getFromPath());
		// The default predicate accepts every route, used when no groups are given.
		Predicate<Route> groupsFilter = route -> true;
		if (groups != null && !groups.isEmpty()) {
			groupsFilter = route -> groups.contains(route.getGroup());
		}
		// Find the most specific
		Optional<Route> match = allItems.stream().filter(pathFilter)
				.filter(groupsFilter).max(
						Comparator.comparingInt(r -> r.getFromPath().length()));
		// For example, with fromPaths "/" and "/api" both prefixing "/api/x", "/api" is longer, so
		// every route with fromPath "/api" is returned.
		if (match.isPresent()) {
			// if we have a match, then return all matches at that level,
			// since they could have different destinations
			return allItems
					.stream()
					.filter(pathFilter)
					.filter(groupsFilter)
					.filter(
							r -> r.getFromPath()
									.equals(match.get().getFromPath()))
					.collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}

}

/*
 * Exercises ZkRoutingTable against an in-process ZooKeeper test server, with a fresh server,
 * client and table for each test. Writes reach the table asynchronously, so tests poll with await,
 * or block on a queue filled by a listener, before asserting. The cases cover add and delete, the
 * order of listener events, longest-prefix lookup limited by groups, skipping of undecodable
 * nodes, removal of routes when the adding session closes, and close stopping the table's event
 * thread.
 */
package com.ixsadex.proxy.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.proxy.routing.RoutingTable.Route;
import com.ixsadex.proxy.routing.RoutingTable.RouteChangeEvent.EVENT;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZkRoutingTableTest {

	private TestingServer server;
	private CuratorFramework curator;
	private ZkRoutingTable table;

	@Before
	public void setUp() throws Exception {
		server = new TestingServer();
		curator = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		curator.start();
		table = new ZkRoutingTable(curator);
	}

	@After
	public void tearDown() throws Exception {
		table.close();
		curator.close();
		server.close();
	}

	/**
	 * Routes differ only in id, group and source path; the remaining constructor arguments take
	 * the same fixed values every time.
	 */
	private static Route route(String id, String group, String fromPath) {
		return new Route(id, group, fromPath, "/", null, new Route.HttpAddress("localhost", 8080, false), null);
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds in all, then asserts once more so that a
	 * timeout fails on the condition's final value.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void addedRouteIsFoundUntilDeleted() throws Exception {
		Route route = route("r1", "g", "/apps/one");
		table.add(route);
		await(() -> table.getAll().size() == 1);
		// A request path below the route's source path, /apps/one/index.html under /apps/one,
		// matches it.
		assertEquals(Collections.singletonList(route), table.find("/apps/one/index.html"));
		assertTrue(table.getAll().get(0).isAuthzRequired());

		table.delete(route);
		await(() -> table.getAll().isEmpty());
		assertTrue(table.find("/apps/one").isEmpty());
	}

	@Test
	public void listenerGetsAddedUpdatedAndRemoved() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		table.registerListener(new RoutingTable.EventListener((r, e) -> events.add(e + " " + r.getFromPath())));
		table.add(route("r1", "g", "/a"));
		assertEquals(EVENT.ADDED + " /a", events.poll(5, TimeUnit.SECONDS));
		// Adding the same id again with a new source path counts as an update, not a second add.
		table.add(route("r1", "g", "/b"));
		assertEquals(EVENT.UPDATED + " /b", events.poll(5, TimeUnit.SECONDS));
		table.delete("r1");
		// Deleting by id reports REMOVED with the last stored route, whose path is /b.
		assertEquals(EVENT.REMOVED + " /b", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void findTakesLongestPrefixWithinGroups() throws Exception {
		List<Route> routes = Arrays.asList(route("root", "g1", "/"), route("api1", "g1", "/api"),
				route("api2", "g1", "/api"), route("deep", "g2", "/api/v1"));
		routes.forEach(table::add);
		await(() -> table.getAll().size() == 4);

		// With no group filter, /api/v1/x matches /, /api and /api/v1, and only the longest, deep
		// in g2, is returned.
		assertEquals(Collections.singletonList(routes.get(3)), table.find("/api/v1/x"));
		// Limited to g1, the longest match is /api, and both routes with that prefix come back; a
		// set is used because their order is not asserted.
		assertEquals(new HashSet<>(routes.subList(1, 3)),
				new HashSet<>(table.find("/api/v1/x", Collections.singleton("g1"))));
		// /other matches only the root route in g1, and g3 has no routes, so it gives nothing.
		assertEquals(Collections.singletonList(routes.get(0)), table.find("/other", Collections.singleton("g1")));
		assertTrue(table.find("/other", Collections.singleton("g3")).isEmpty());
	}

	@Test
	public void unreadableEntriesAreSkipped() throws Exception {
		// Created without parents, so this relies on the table having created ROUTING_TABLE_PATH
		// when it was built.
		curator.create().forPath(ZkRoutingTable.ROUTING_TABLE_PATH + "/bad", "not json".getBytes());
		table.add(route("r1", "g", "/a"));
		await(() -> table.getAll().size() == 1);
		assertEquals("r1", table.getAll().get(0).getId());
	}

	@Test
	public void routesVanishWithTheSessionThatAddedThem() throws Exception {
		CuratorFramework other = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		other.start();
		ZkRoutingTable otherTable = new ZkRoutingTable(other);
		otherTable.add(route("r1", "g", "/a"));
		await(() -> table.getAll().size() == 1);

		// The other table is closed before its client, and the remaining table then sees the route
		// vanish when that session ends.
		otherTable.close();
		other.close();
		await(() -> table.getAll().isEmpty());
	}

	@Test
	public void closeEndsTheEventThread() throws Exception {
		// Threads alive before the second table is built are recorded, so that only threads it
		// started count afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ZkRoutingTable other = new ZkRoutingTable(curator);
		BlockingQueue<EVENT> events = new LinkedBlockingQueue<>();
		other.registerListener(new RoutingTable.EventListener((r, e) -> events.add(e)));
		other.add(route("r1", "g", "/a"));
		assertEquals(EVENT.ADDED, events.poll(5, TimeUnit.SECONDS));

		other.close();
		// Passes once every live thread either existed before or is a daemon, so close has to end
		// any non-daemon thread the table started.
		await(() -> Thread.getAllStackTraces().keySet().stream().allMatch(t -> t.isDaemon() || before.contains(t)));
	}
}

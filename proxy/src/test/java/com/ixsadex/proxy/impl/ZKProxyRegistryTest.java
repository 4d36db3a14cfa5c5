/*
 * Runs ZKProxyRegistry against an in-process ZooKeeper test server, building a fresh server,
 * client and registry for each test and closing them in reverse order afterwards. Tests register
 * entries and read them back through newFinder, check that an unparseable node under the registry
 * path is skipped, and check that an entry registered through a second client is gone once that
 * client closes.
 */
package com.ixsadex.proxy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.proxy.ProxyEntry;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZKProxyRegistryTest {

  private TestingServer server;
  private CuratorFramework curator;
  private ZKProxyRegistry registry;

  @Before
  public void setUp() throws Exception {
    server = new TestingServer();
    curator = newClient();
    registry = new ZKProxyRegistry(curator);
  }

  @After
  public void tearDown() throws Exception {
    registry.close();
    curator.close();
    server.close();
  }

  private CuratorFramework newClient() {
    CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
    client.start();
    return client;
  }

  private static DefaultProxyEntry entry(String uuid) {
    DefaultProxyEntry.DefaultHttpAddress address = new DefaultProxyEntry.DefaultHttpAddress("localhost", 8764, false);
    return new DefaultProxyEntry(uuid, address, address, Collections.singleton("g1"), "test");
  }

  private List<ProxyEntry> found(ZKProxyRegistry reg) {
    return reg.newFinder().find().collect(Collectors.toList());
  }

  @Test
  public void registeredEntryIsFoundUntilUnregistered() throws Exception {
    registry.register(entry("a"));
    List<ProxyEntry> entries = found(registry);
    // The read-back entry is compared with a newly built one, so the round trip through ZooKeeper
    // must keep whatever fields DefaultProxyEntry equality compares.
    assertEquals(Collections.singletonList(entry("a")), entries);
    assertEquals("http://localhost:8764", entries.get(0).getInternalHttpAddress().getUrl());
    assertTrue(entries.get(0).canRouteGroup("g1"));

    registry.unregister("a");
    assertTrue(found(registry).isEmpty());
  }

  @Test
  public void entriesThatCannotBeReadAreSkipped() throws Exception {
    // The node is written before any registration, so creatingParentsIfNeeded is needed because
    // the registry path may not exist yet.
    curator.create().creatingParentsIfNeeded().forPath(ZKProxyRegistry.REGISTRY_PATH + "/bad", "not json".getBytes());
    registry.register(entry("a"));
    assertEquals(Collections.singletonList(entry("a")), found(registry));
  }

  @Test
  public void entriesVanishWithTheSessionThatRegisteredThem() throws Exception {
    CuratorFramework other = newClient();
    ZKProxyRegistry otherRegistry = new ZKProxyRegistry(other);
    otherRegistry.register(entry("b"));
    assertEquals(Collections.singletonList(entry("b")), found(registry));

    // Closing the client ends its ZooKeeper session, and the check follows with no wait, so the
    // entry is expected to be gone as soon as close returns.
    other.close();
    assertTrue(found(registry).isEmpty());
  }
}

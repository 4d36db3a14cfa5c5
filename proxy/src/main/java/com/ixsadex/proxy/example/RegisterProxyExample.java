/*
 * Builds one entry with a random id, giving the same address object for both addresses, registers
 * it through a ZooKeeper registry, and prints what a finder then returns. Each run adds a separate
 * entry. Shutdown closes the registry first, while its Curator client is still open, and then the
 * client.
 */
package com.ixsadex.proxy.example;

import com.ixsadex.proxy.impl.DefaultProxyEntry;
import com.ixsadex.proxy.impl.ZKProxyRegistry;

import java.util.Collections;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Registers a proxy entry for a host and port and keeps it registered until the process is
 * stopped. Arguments: zkConnect host port
 */
public class RegisterProxyExample {

  public static void main(String[] args) throws Exception {
    DefaultProxyEntry.DefaultHttpAddress address =
        new DefaultProxyEntry.DefaultHttpAddress(args[1], Integer.parseInt(args[2]), false);
    DefaultProxyEntry entry = new DefaultProxyEntry(UUID.randomUUID().toString(), address, address,
        Collections.emptySet(), "example");

    CuratorFramework curator =
        CuratorFrameworkFactory.newClient(args[0], new ExponentialBackoffRetry(1000, 3));
    curator.start();
    ZKProxyRegistry registry = new ZKProxyRegistry(curator);
    registry.register(entry);
    registry.newFinder().find().forEach(e -> System.out.println("registered: " + e));

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        registry.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      curator.close();
    }));
    // A thread joining itself never returns, so this keeps main alive until a signal runs the
    // shutdown hook.
    Thread.currentThread().join();
  }
}

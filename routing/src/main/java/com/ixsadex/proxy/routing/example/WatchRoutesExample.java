/*
 * Connects a Curator client with exponential backoff, builds a ZkRoutingTable on it, prints the
 * result of one find for the given path, and then prints each route event passed to a registered
 * listener. The main thread joins itself and waits forever, and a shutdown hook closes the table
 * before the client it uses.
 */
package com.ixsadex.proxy.routing.example;

import com.ixsadex.proxy.routing.RoutingTable;
import com.ixsadex.proxy.routing.ZkRoutingTable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Prints the routes found for a path, then every route change until the process is stopped.
 * Arguments: zkConnect path
 */
public class WatchRoutesExample {

	public static void main(String[] args) throws Exception {
		CuratorFramework curator = CuratorFrameworkFactory.newClient(args[0],
				new ExponentialBackoffRetry(1000, 3));
		curator.start();
		ZkRoutingTable routingTable = new ZkRoutingTable(curator);
		// The lookup runs once, before any listener is registered.
		System.out.println("find(" + args[1] + "): " + routingTable.find(args[1]));
		routingTable.registerListener(new RoutingTable.EventListener(
				(route, event) -> System.out.println(event + " " + route)));

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				routingTable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			curator.close();
		}));
		Thread.currentThread().join();
	}
}

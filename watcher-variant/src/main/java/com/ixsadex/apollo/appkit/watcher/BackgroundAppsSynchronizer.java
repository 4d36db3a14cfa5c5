/*
 * Starts background work when the servlet context starts, configured only from system properties.
 * It first requires a Curator ZooKeeper connection, then builds a shared proxy-URL supplier from
 * the proxies registered in ZooKeeper, falling back to a configured URI. On one single-thread
 * scheduler it optionally runs two recurring jobs: syncing war files from an app registry into a
 * local directory, adding and removing ZooKeeper routes as files appear and vanish, and exporting
 * the license to a file. When deployment to an apps directory is configured, the license exporter
 * gets a handler that calls touchAllFiles on that directory. On shutdown the scheduler stops
 * before this listener's routes are deleted and the clients are closed.
 */
package com.ixsadex.apollo.appkit.watcher;

import com.ixsadex.apollo.appkit.watcher.blobs.AppkitRegistry;
import com.ixsadex.apollo.appkit.watcher.fs.LocalDirectory;
import com.ixsadex.apollo.appkit.watcher.license.LicenseExporter;
import com.ixsadex.apollo.appkit.watcher.security.DynamicAuthJerseyClientSupplier;
import com.ixsadex.proxy.impl.ZKProxyRegistry;
import com.ixsadex.proxy.routing.RoutingTable;
import com.ixsadex.proxy.routing.ZkRoutingTable;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class BackgroundAppsSynchronizer implements ServletContextListener {

  private static final Logger LOG = LoggerFactory.getLogger(BackgroundAppsSynchronizer.class);

  /**
   * Name of the system property that the proxy supplier overwrites with every proxy URL it found,
   * joined by commas, each time it runs.
   */
  public static final String FUSION_PROXY_SYSTEM_PROP = "fusion-proxy";

  // the listener is created without constructor args, so configuration comes from system props
  private static final String PROXY_URI = System.getProperty("com.ixsadex.apollo.appkit.proxyUri");
  private static final String APPS_DIR = System.getProperty("com.ixsadex.apollo.appkit.appsDir");
  private static final String APPS_DEPLOY = System.getProperty("com.ixsadex.apollo.appkit.appsDeploy");
  private static final String LICENSE_FILE = System.getProperty("com.ixsadex.apollo.appkit.licenseFile");
  /**
   * Comma-separated app ids; entries are trimmed and blank ones dropped, and if none remain the
   * registry gets no id filter.
   */
  private static final String APPS = System.getProperty("com.ixsadex.apollo.appkit.ids");
  private static final String ROUTING_GROUP = System.getProperty("com.ixsadex.apollo.appkit.routing_group");

  // Curator client-related props
  private static final String CURATOR_ZK_CONNECT = "com.ixsadex.apollo.admin.zk.connect";
  private static final String CURATOR_NAMESPACE = "com.ixsadex.apollo.admin.db.zk.namespace";
  private static final String CURATOR_SESSION_TIMEOUT = "com.ixsadex.apollo.admin.zk.timeout";
  private static final String CURATOR_CONNECT_TIMEOUT = "com.ixsadex.apollo.admin.zk.connect.timeout";
  private static final String CURATOR_BASE_SLEEP = "com.ixsadex.apollo.admin.zk.base.sleep";
  private static final String CURATOR_MAX_SLEEP = "com.ixsadex.apollo.admin.zk.max.sleep";
  private static final String CURATOR_MAX_RETRIES = "com.ixsadex.apollo.admin.zk.max.retries";

  /**
   * Prefix of each route's from-path: app.war maps /webapps/app to /app, and ROOT.war maps
   * /webapps/ to /.
   */
  private static final String ROUTE_FROM_PATH_PREFIX = "/webapps/";

  private static final String HOST_KEY = "com.ixsadex.apollo.app.hostname";
  private static final String PORT_KEY = "com.ixsadex.apollo.app.port";
  private static final String SSL_KEY = "com.ixsadex.apollo.app.ssl";

  private CuratorFramework curator;
  private ZkRoutingTable routingTable;
  private ZKProxyRegistry proxyRegistry;

  private DynamicAuthJerseyClientSupplier clientSupplier;
  private ScheduledExecutorService scheduler;
  /**
   * Routes this listener created, keyed by war file name, so onDelete and shutdown remove exactly
   * those routes from the shared table; the scheduler thread writes it and shutdown reads it.
   */
  private ConcurrentMap<String, RoutingTable.Route> routes = new ConcurrentHashMap<>();

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    // By default the retry sleep grows exponentially from 1000 ms, is capped at 30000 ms, and
    // stops after 29 retries; a non-numeric property value throws NumberFormatException and fails
    // startup.
    CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder()
        .connectString(System.getProperty(CURATOR_ZK_CONNECT))
        .sessionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_SESSION_TIMEOUT, "60000")))
        .connectionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_CONNECT_TIMEOUT, "15000")))
        .retryPolicy(new BoundedExponentialBackoffRetry(
            Integer.parseInt(System.getProperty(CURATOR_BASE_SLEEP, "1000")),
            Integer.parseInt(System.getProperty(CURATOR_MAX_SLEEP, "30000")),
            Integer.parseInt(System.getProperty(CURATOR_MAX_RETRIES, "29"))));

    final String namespace = System.getProperty(CURATOR_NAMESPACE);
    if (namespace != null) {
      cfb = cfb.namespace(namespace);
    }

    // Required because it becomes the target host of every route created on add.
    final String hostname = System.getProperty(HOST_KEY);
    if (hostname == null) {
      throw new IllegalStateException("System property "+HOST_KEY+" is not defined");
    }

    final Integer port = Integer.parseInt(System.getProperty(PORT_KEY, "8780"));
    final Boolean ssl = Boolean.parseBoolean(System.getProperty(SSL_KEY, "false"));

    curator = cfb.build();
    LOG.debug("Starting Zk connection");
    curator.start();
    // An interrupt leaves ready false, so it fails startup just like the 20 second timeout.
    boolean ready = false;
    try {
      LOG.info("Waiting for Zk connection");
      ready = curator.blockUntilConnected(20, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOG.warn("Interrupted curator.blockUntilConnected");
    }
    if (ready) {
      LOG.info("Zk connection acquired");
    } else {
      LOG.error("Zookeeper is not available");
      // The started client is closed before failing so it is not left running after a failed
      // startup.
      curator.close();
      throw new IllegalStateException("Zookeeper is not available");
    }

    proxyRegistry = new ZKProxyRegistry(curator);
    Supplier<String> proxySupplier = () -> {
      List<String> entries = proxyRegistry.newFinder().find().map(
              proxy -> (proxy.getInternalHttpAddress().isSslEnabled() ? "https://" : "http://")
                      + proxy.getInternalHttpAddress().getHostName() + ":" + proxy.getInternalHttpAddress().getPort()
      ).collect(Collectors.toList());
      LOG.debug("Discovered proxies in zk: " + entries);
      // With no proxies in ZooKeeper, the configured URI is used alone; without it the caller gets
      // an IllegalStateException.
      if (entries.isEmpty()) {
        if (PROXY_URI != null) {
          entries = Collections.singletonList(PROXY_URI);
          LOG.info("Couldn't find any proxy in Zk, falling back to system property: " + entries);
        } else {
          throw new IllegalStateException("Couldn't find proxy address in Zk");
        }
      }
      System.setProperty(FUSION_PROXY_SYSTEM_PROP, String.join(",", entries));
      return entries.get(new Random().nextInt(entries.size()));
    };

    // With a single thread, the war sync and the license export never run at the same time.
    scheduler = Executors.newSingleThreadScheduledExecutor();
    clientSupplier = new DynamicAuthJerseyClientSupplier(curator);

    Optional<Set<String>> ids = Optional.empty();
    Set<String> appIds;
    if (APPS != null) {
      // E.g. " a, ,b " splits into " a", " ", "b " and yields {a, b}, while ", " yields an empty
      // set and leaves ids empty.
      appIds = Arrays.asList(APPS.split(",")).stream().map(str -> str.trim()).filter(str -> !str.isEmpty()).collect(Collectors.toSet());
      if (!appIds.isEmpty()) {
        ids = Optional.of(appIds);
      }
    }

    // A no-op default lets the license export run when no apps directory is configured.
    LicenseExporter.OnNewLicenseHandler newLicenseHandler = (newLicense) -> {};

    if (APPS_DIR != null) {
      TargetSystem target = new LocalDirectory(APPS_DIR);

      // Only presence is checked, so any value, even "false", enables deployment.
      if (APPS_DEPLOY != null) {
        LOG.info("Automatic deployment of Fusion webapps to {} is enabled", APPS_DIR);
        if (ids.isPresent()) {
          LOG.info("Automatic deployment is configured for the following webapps only: {}", ids.get());
        }

        try {
          routingTable = new ZkRoutingTable(curator);
        } catch (Exception e) {
          LOG.error("Could not initialize routing table");
          throw new IllegalStateException("Could not initialize routing table", e);
        }

        SourceSystem source = new AppkitRegistry(proxySupplier, clientSupplier, ids);
        FileSyncManager syncManager = new FileSyncManager(source, target, new FileSyncManager.FileEventHandler() {
          @Override
          public void onAdd(String filename) {
            // Every ".war" occurrence is removed; "ROOT" becomes the empty context path.
            String contextPath = filename.replace(".war", "");
            if ("ROOT".equals(contextPath)) {
              contextPath = "";
            }
            // Each add gets a fresh random id, so a file name that is deleted and added again gets
            // a distinct route.
            RoutingTable.Route route = new RoutingTable.Route(
                    UUID.randomUUID().toString(),
                    ROUTING_GROUP,
                    ROUTE_FROM_PATH_PREFIX + contextPath,
                    "/" + contextPath,
                    false,
                    new RoutingTable.Route.HttpAddress(hostname, port, ssl),
                    null);
            // The map entry is what lets onDelete and shutdown find this route by file name.
            routes.put(filename, route);
            routingTable.add(route);
          }

          @Override
          public void onDelete(String filename) {
            // A file this listener never added, such as one already in the directory at startup,
            // has no entry, so no route is removed.
            RoutingTable.Route route = routes.remove(filename);
            if (route != null) {
              routingTable.delete(route);
            }
          }
        });

        // Throwable is caught because an exception escaping a scheduleAtFixedRate task cancels all
        // its later runs.
        final Runnable runnable = () -> {
          try {
            syncManager.sync();
          } catch (Throwable e) {
            LOG.warn("Got error syncing war-s from Blob store to apps folder", e);
          }
        };
        // First sync 10 seconds after startup, then every 5 seconds.
        scheduler.scheduleAtFixedRate(runnable, 10, 5, TimeUnit.SECONDS);
      } else {
        LOG.info("Automatic deployments of Fusion webapps is disabled");
      }
      // Installed whenever an apps directory is set, even when deployment is disabled.
      newLicenseHandler = (newLicense) -> {
        target.touchAllFiles();
      };
    }

    if (LICENSE_FILE != null) {
      LOG.info("Automatic export of Fusion license to {} is enabled", LICENSE_FILE);

      LicenseExporter licenseExporter = new LicenseExporter(proxySupplier, clientSupplier, newLicenseHandler);
      final Runnable licenseExport = () -> {
        try {
          licenseExporter.exportToFile(Paths.get(LICENSE_FILE));
        } catch (Throwable e) {
          LOG.warn("Got error exporting license from Fusion to " + LICENSE_FILE, e);
        }
      };
      // One export runs on the startup thread, so it happens before contextInitialized returns;
      // its errors are logged, not thrown.
      licenseExport.run();
      // Then after 5 seconds and every 60 seconds.
      scheduler.scheduleAtFixedRate(licenseExport, 5, 60, TimeUnit.SECONDS);
    } else {
      LOG.info("Automatic export of Fusion license is disabled");
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // The scheduler is stopped and awaited first so no sync can add routes while the routes below
    // are being deleted.
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers still see the interruption after the wait is cut
      // short.
      Thread.currentThread().interrupt();
    }
    if (proxyRegistry != null) {
      IOUtils.closeQuietly(proxyRegistry);
    }
    // Only onAdd fills routes, and onAdd exists only once routingTable was built, so this loop
    // never runs with a null table.
    for (RoutingTable.Route r : routes.values()) {
      routingTable.delete(r);
    }
    if (routingTable != null) {
      IOUtils.closeQuietly(routingTable);
    }
    if (clientSupplier != null) {
      IOUtils.closeQuietly(clientSupplier);
    }
    // Closed last because the registry, routing table and client supplier were all built on this
    // client.
    if (curator != null) {
      IOUtils.closeQuietly(curator);
    }
  }
}

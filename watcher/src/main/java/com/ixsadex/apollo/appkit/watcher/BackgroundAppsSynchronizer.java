/*
 * Starts a ZooKeeper-backed background service when the web app starts and tears it down when it
 * stops; the service keeps a local apps directory in step with a remote registry and exports a
 * license file. contextInitialized connects Curator, then builds a proxy-address supplier from
 * either a fixed URI or the proxies found in ZooKeeper, and gives it to both the registry source
 * and the license exporter. When an apps directory is set, a FileSyncManager copies war files
 * every 5 seconds, and its handler adds or removes one proxy route per war, recorded in routes.
 * License export runs once at startup and then every 60 seconds on the same scheduler thread.
 * contextDestroyed stops that thread before it deletes the recorded routes and closes the clients.
 */
package com.ixsadex.apollo.appkit.watcher;

import com.google.common.base.Strings;
import com.ixsadex.apollo.appkit.watcher.blobs.AppkitRegistry;
import com.ixsadex.apollo.appkit.watcher.fs.LocalDirectory;
import com.ixsadex.apollo.appkit.watcher.license.LicenseExporter;
import com.ixsadex.apollo.appkit.watcher.security.DynamicAuthJerseyClientSupplier;
import com.ixsadex.proxy.impl.ZKProxyRegistry;
import com.ixsadex.proxy.routing.RoutingTable;
import com.ixsadex.proxy.routing.ZkRoutingTable;

import java.nio.file.Paths;
import java.util.Arrays;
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

/**
 * appkit.appsDir : application war files directory, e.g. tomcat/webapps/
 */
@WebListener
public class BackgroundAppsSynchronizer implements ServletContextListener {

    private static final Logger LOG = LoggerFactory.getLogger(BackgroundAppsSynchronizer.class);

    /**
     * Name of the JVM system property that each call to the proxy supplier overwrites, with either
     * the fixed URI or every discovered proxy joined by commas.
     */
    public static final String FUSION_PROXY_SYSTEM_PROP = "fusion-proxy";

    /**
     * These system properties are read once, when the class loads, so changing them later has no
     * effect; each one is null when unset.
     */
    private static final String PROXY_URI = System.getProperty("appkit.proxyUri");
    private static final String API = System.getProperty("appkit.api");
    private static final String APPS_DIR = System.getProperty("appkit.appsDir");
    private static final String LICENSE_FILE = System.getProperty("appkit.licenseFile");
    private static final String APPS = System.getProperty("appkit.ids");

    /**
     * Passed unchanged as the group of every route created for a war, and null if the property is
     * unset.
     */
    private static final String ROUTING_GROUP = System.getProperty("appkit.routingGroup");
    /**
     * Prepended directly to the context path with no separator, so it must carry its own slashes;
     * if unset, "/webapps/" is prepended.
     */
    private static final String ROUTE_FROM_PATH_PREFIX = System.getProperty("appkit.routingPrefix", "/webapps/");

    /**
     * Host, port and SSL flag of this server, used as the address that every created route points
     * to; the host is required, the port defaults to 8780 and SSL defaults to false.
     */
    private static final String HOST_KEY = "com.ixsadex.apollo.app.hostname";
    private static final String PORT_KEY = "com.ixsadex.apollo.app.port";
    private static final String SSL_KEY = "com.ixsadex.apollo.app.ssl";

    /**
     * System property names for the ZooKeeper client; only the connect string and the namespace
     * have no default.
     */
    private static final String CURATOR_ZK_CONNECT = "com.ixsadex.apollo.admin.zk.connect";
    private static final String CURATOR_NAMESPACE = "com.ixsadex.apollo.admin.db.zk.namespace";
    private static final String CURATOR_SESSION_TIMEOUT = "com.ixsadex.apollo.admin.zk.timeout";
    private static final String CURATOR_CONNECT_TIMEOUT = "com.ixsadex.apollo.admin.zk.connect.timeout";
    private static final String CURATOR_BASE_SLEEP = "com.ixsadex.apollo.admin.zk.base.sleep";
    private static final String CURATOR_MAX_SLEEP = "com.ixsadex.apollo.admin.zk.max.sleep";
    private static final String CURATOR_MAX_RETRIES = "com.ixsadex.apollo.admin.zk.max.retries";

    private CuratorFramework curator;
    private ZkRoutingTable routingTable;
    private ZKProxyRegistry proxyRegistry;
    private DynamicAuthJerseyClientSupplier clientSupplier;
    private ScheduledExecutorService scheduler;

    /**
     * Maps each war filename to the route added for it, so onDelete and contextDestroyed can
     * delete exactly that route; it is concurrent because the scheduler thread writes it while
     * other threads may read it.
     */
    private ConcurrentMap<String,RoutingTable.Route> routes = new ConcurrentHashMap<String, RoutingTable.Route>();

    public void contextInitialized(ServletContextEvent sce) {
        // Defaults are a 60 s session, a 15 s connect timeout, and retry sleeps that start at 1 s
        // and grow to at most 30 s, for up to 29 retries; a non-numeric value fails here with
        // NumberFormatException.
        CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder()
                .connectString(System.getProperty(CURATOR_ZK_CONNECT))
                .sessionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_SESSION_TIMEOUT,"60000")))
                .connectionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_CONNECT_TIMEOUT,"15000")))
                .retryPolicy(new BoundedExponentialBackoffRetry(
                        Integer.parseInt(System.getProperty(CURATOR_BASE_SLEEP,"1000")),
                        Integer.parseInt(System.getProperty(CURATOR_MAX_SLEEP,"30000")),
                        Integer.parseInt(System.getProperty(CURATOR_MAX_RETRIES,"29"))));
        String namespace = System.getProperty(CURATOR_NAMESPACE);
        if (namespace != null) {
            cfb = cfb.namespace(namespace);
        }

        final String hostname = System.getProperty(HOST_KEY);
        // Checked before the client is built or started, so a missing host fails startup without
        // opening a connection.
        if (hostname == null) {
            throw new IllegalStateException("System property "+HOST_KEY+" is not defined");
        }
        final Integer port = Integer.parseInt(System.getProperty(PORT_KEY, "8780"));
        final Boolean ssl = Boolean.parseBoolean(System.getProperty(SSL_KEY, "false"));

        curator = cfb.build();

        LOG.debug("Starting Zk connection");
        curator.start();

        boolean connected = false;

        try {
            LOG.info("Waiting for Zk connection");
            // Waits up to 20 seconds; an interrupt leaves connected false, so it is handled the
            // same way as a timeout.
            connected = curator.blockUntilConnected(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted curator.blockUntilConnected");
        }

        if (connected) {
            LOG.info("Zk connection acquired");
        } else {
            LOG.error("Zookeeper is not available");
            // The client was already started, so it is closed here or it would keep running after
            // the failed startup.
            curator.close();
            throw new IllegalStateException("Zookeeper is not available");
        }

        final Supplier<String> proxySupplier;
        // A blank or whitespace-only URI counts as unset and falls through to ZooKeeper discovery.
        if (!Strings.nullToEmpty(PROXY_URI).trim().isEmpty()) {
            LOG.info("Proxy address {} is provided via system property, using it", PROXY_URI);
            proxySupplier = () -> {
                System.setProperty(FUSION_PROXY_SYSTEM_PROP, PROXY_URI);
                return PROXY_URI;
            };
        } else {
            this.proxyRegistry = new ZKProxyRegistry(curator);
            Supplier<List<String>> proxyRegistryLookup = () ->
                    proxyRegistry.newFinder().find()
                            .map(proxy -> (proxy.getInternalHttpAddress().isSslEnabled() ? "https://" : "http://") + proxy.getInternalHttpAddress().getHostName() + ":" + proxy.getInternalHttpAddress().getPort())
                            .collect(Collectors.toList());

            // Logged only; an empty list here does not stop startup, and the failure comes later,
            // when the supplier is first called.
            LOG.info("Discovered proxies in zk: " + proxyRegistryLookup.get());

            // Throws on each call while no proxy is registered; otherwise it publishes all
            // addresses in the system property and returns one chosen at random, which spreads
            // calls across the proxies.
            proxySupplier = () -> {
                    List<String> entries = proxyRegistryLookup.get();
                    if (entries.isEmpty()) {
                        throw new IllegalStateException("Couldn't find proxy address in Zk");
                    } else {
                        LOG.debug("Discovered proxies in zk: " + entries);
                        System.setProperty(FUSION_PROXY_SYSTEM_PROP, String.join(",", entries));
                        return entries.get(new Random().nextInt(entries.size()));
                    }
            };
        }

        // A single thread runs both the sync and the license export, so the two never overlap and
        // a slow run delays the next one.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        this.clientSupplier = new DynamicAuthJerseyClientSupplier(curator);

        Optional<Set<String>> ids = Optional.empty();

        if (APPS != null) {
            // Splits on commas, trims each part and drops blanks, e.g. "a, b,,a" gives {a, b}; if
            // nothing remains, ids stays empty, as if the property were unset.
            Set<String> appIds = Arrays.asList(APPS.split(",")).stream()
                    .map(appId -> appId.trim())
                    .filter(appId -> !appId.isEmpty())
                    .collect(Collectors.toSet());
            if (!appIds.isEmpty()) {
                ids = Optional.of(appIds);
            }
        }

        // Does nothing by default, and is replaced below when an apps directory is configured.
        LicenseExporter.OnNewLicenseHandler newLicenseHandler = newLicense -> { };

        if (APPS_DIR != null) {
            final TargetSystem target = new LocalDirectory(APPS_DIR);

            LOG.info("Automatic deployment of Fusion webapps to {} is enabled", APPS_DIR);
            if (ids.isPresent()) {
                LOG.info("Automatic deployment is configured for the following webapps only: {}", ids.get());
            }

            try {
                // Created only in this branch, so routingTable stays null when no apps directory
                // is set.
                this.routingTable = new ZkRoutingTable(curator);
            } catch (Exception ex) {
                LOG.error("Could not initialize routing table");
                throw new IllegalStateException("Could not initialize routing table", ex);
            }

            final SourceSystem source = new AppkitRegistry(API, proxySupplier, clientSupplier, ids);
            // onUpdate is not overridden, so a changed war keeps the route it already has.
            final FileSyncManager syncManager = new FileSyncManager(source, target, new FileSyncManager.FileEventHandler() {
                @Override
                public void onAdd(String filename) {
                    // Removes every ".war" in the name, e.g. search.war gives context search,
                    // routed from /webapps/search to /search; ROOT.war becomes an empty context
                    // and maps /webapps/ to /.
                    String contextPath = filename.replace(".war", "");
                    if ("ROOT".equals(contextPath)) {
                        contextPath = "";
                    }
                    RoutingTable.Route route = new RoutingTable.Route(
                    UUID.randomUUID().toString(), ROUTING_GROUP,
                    ROUTE_FROM_PATH_PREFIX + contextPath,
                    "/" + contextPath,
                    false, new RoutingTable.Route.HttpAddress(hostname, port, ssl), null);
                    // Recorded in the map so that the route can later be found by filename and
                    // deleted.
                    routes.put(filename, route);
                    routingTable.add(route);
                }

                @Override
                public void onDelete(String filename) {
                    RoutingTable.Route routeToDelete = routes.remove(filename);
                    if (routeToDelete != null) {
                        routingTable.delete(routeToDelete);
                    }
                }
            });

            try {
                // Registers routes for wars already in the directory; a failure is only logged, so
                // the periodic sync is still scheduled.
                syncManager.init();
            } catch (Throwable t) {
                LOG.warn("Got error registering existing war-s in routing table", t);
            }

            // Every Throwable is caught because an exception that escapes a scheduleAtFixedRate
            // task cancels all of its later runs.
            Runnable task = () -> {
                try {
                    syncManager.sync();
                } catch (Throwable t) {
                    LOG.warn("Got error syncing war-s from Blob store to apps folder", t);
                }
            };

            // First sync runs after 10 seconds, then every 5 seconds counted from each start; a
            // run that overruns delays the next rather than overlapping it.
            scheduler.scheduleAtFixedRate(task, 10, 5, TimeUnit.SECONDS);

            // When a new license arrives, every file in the apps directory is touched through the
            // same target that sync writes to.
            newLicenseHandler = newLicense -> target.touchAllFiles();
        }

        if (LICENSE_FILE != null) {
            LOG.info("Automatic export of Fusion license to {} is enabled", LICENSE_FILE);
            LicenseExporter licenseExporter = new LicenseExporter(proxySupplier, clientSupplier, newLicenseHandler);
            Runnable task = () -> {
                try {
                    licenseExporter.exportToFile(Paths.get(LICENSE_FILE));
                } catch (Throwable t) {
                    LOG.warn("Got error exporting license from Fusion to " + LICENSE_FILE, t);
                }
            };
            // Runs once on the startup thread so the export is tried before startup finishes, then
            // again after 5 seconds and every 60 seconds after that.
            task.run();
            scheduler.scheduleAtFixedRate(task, 5, 60, TimeUnit.SECONDS);
        } else {
            LOG.info("Automatic export of Fusion license is disabled");
        }

    }

    /**
     * Curator is closed last because the proxy registry, the routing table and the client supplier
     * were all built on it.
     */
    public void contextDestroyed(ServletContextEvent sce) {
        // shutdownNow interrupts a sync or export that is still running, so it can stop partway
        // through; it is awaited so that it adds no route after the routes below are deleted.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Set only when no fixed proxy URI was given.
        if (proxyRegistry != null) {
            IOUtils.closeQuietly(proxyRegistry);
        }
        // When no apps directory was set the map stays empty, so this loop never touches the null
        // routingTable.
        for (RoutingTable.Route route : routes.values()) {
            routingTable.delete(route);
        }
        if (routingTable != null) {
            IOUtils.closeQuietly(routingTable);
        }
        if (clientSupplier != null) {
            IOUtils.closeQuietly(clientSupplier);
        }
        if (curator != null) {
            IOUtils.closeQuietly(curator);
        }
    }
}

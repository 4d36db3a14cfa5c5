/*
 * Runs the webapp synchronizer end to end against a fake HTTP API and a test ZooKeeper that holds
 * the proxy registry, the routing table and realm configs. The fake API builds its app list, war
 * bodies and license from shared static fields, and it records every request it receives. Each
 * test seeds those fields and local wars, then starts a listener or calls a FileSyncManager
 * directly. It then polls the apps directory, the routing table and the recorded requests until
 * the expected state appears. reset clears files and server state before every test, and stop
 * shuts down any running listener after it, so tests share one set of servers safely.
 */
package com.ixsadex.apollo.appkit.watcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.appkit.watcher.blobs.AppkitRegistry;
import com.ixsadex.apollo.appkit.watcher.fs.LocalDirectory;
import com.ixsadex.apollo.appkit.watcher.security.DynamicAuthJerseyClientSupplier;
import com.ixsadex.proxy.impl.DefaultProxyEntry;
import com.ixsadex.proxy.impl.ZKProxyRegistry;
import com.ixsadex.proxy.routing.RoutingTable;
import com.ixsadex.proxy.routing.ZkRoutingTable;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ClientBuilder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the listener against an in-process ZooKeeper and an API server on localhost that is found
 * through the proxy registry (no appkit.proxyUri). The listener reads its settings when its class
 * loads, so they are set once here for every test.
 */
public class BackgroundAppsSynchronizerTest {

    /**
     * Serves as the listing endpoint and as the prefix of every per-app war path, which lets the
     * handler cut the app id out of a war request.
     */
    private static final String API = "/api/apollo/webapps";
    /**
     * Fixed old modification time given to seeded wars; a later time shows the synchronizer
     * rewrote or touched the file.
     */
    private static final FileTime OLD = FileTime.fromMillis(1_000_000_000_000L);

    /**
     * App id to war bytes served by the fake API; concurrent because HTTP server threads read it
     * while the test thread writes it.
     */
    private static final Map<String, byte[]> wars = new ConcurrentHashMap<>();
    /**
     * Each request as "path Authorization-header" in arrival order; a missing header is recorded
     * as "null".
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile, like the two fields below, because the test thread writes them and server threads
     * read them; this one is the status code returned for the listing.
     */
    private static volatile int listStatus;
    private static volatile byte[] license;
    /**
     * Raw JSON app objects, each ending in a comma, inserted right after "[" and before the
     * generated entries.
     */
    private static volatile String moreApps;

    private static TestingServer zk;
    private static CuratorFramework curator;
    private static ZKProxyRegistry proxyRegistry;
    private static ZkRoutingTable routingTable;
    private static HttpServer api;
    private static Path appsDir;
    private static Path licenseFile;

    /**
     * Set by start() and shut down in stop(); tests that destroy it themselves set it back to
     * null.
     */
    private BackgroundAppsSynchronizer listener;

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts ZooKeeper on a free port; the listener reaches it through the zk.connect property
        // set below.
        zk = new TestingServer();
        curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        curator.start();
        // routes() reads this table to see what the listener registered.
        routingTable = new ZkRoutingTable(curator);

        // Port 0 lets the OS choose a free port; the real port is read back from getAddress for
        // the registry entry and the direct FileSyncManager tests.
        api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = null;
            int status = 200;
            if (path.equals(API)) {
                status = listStatus;
                // %1$s reuses the id for the war name and the context path, so id "a" with 4 bytes
                // yields {"id":"a","war":"a.war","warSize":4,"warMd5":"<md5 of
                // bytes>","contextPath":"/a"}.
                body = wars.entrySet().stream()
                        .map(e -> String.format("{\"id\":\"%s\",\"war\":\"%1$s.war\",\"warSize\":%d,\"warMd5\":\"%s\","
                                + "\"contextPath\":\"/%1$s\"}", e.getKey(), e.getValue().length, DigestUtils.md5Hex(e.getValue())))
                        .collect(Collectors.joining(",", "[" + moreApps, "]")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/war")) {
                // Drops API plus "/" at the front and "/war" at the end, so
                // "/api/apollo/webapps/b/war" gives "b"; an unknown id gives null and then 404.
                body = wars.get(path.substring(API.length() + 1, path.length() - 4));
            } else if (path.equals("/api/apollo/license")) {
                body = license;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals(API) ? "application/json" : "application/octet-stream");
            // Missing wars, a null license and any other path all return 404 with an empty body.
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
            // In HttpServer, -1 means no response body; 0 would select chunked encoding.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        api.start();
        // The API host is published here so the listener finds it through ZooKeeper.
        proxyRegistry = new ZKProxyRegistry(curator);
        DefaultProxyEntry.DefaultHttpAddress address =
                new DefaultProxyEntry.DefaultHttpAddress("localhost", api.getAddress().getPort(), false);
        proxyRegistry.register(new DefaultProxyEntry(UUID.randomUUID().toString(), address, address,
                Collections.emptySet(), "test"));

        appsDir = Files.createTempDirectory("apps");
        // The license file gets its own temp directory; the keystore test writes next to it, and
        // the whole directory is removed after all tests.
        licenseFile = Files.createTempDirectory("license").resolve("license.bin");
        System.setProperty("com.ixsadex.apollo.admin.zk.connect", zk.getConnectString());
        System.setProperty("com.ixsadex.apollo.app.hostname", "apphost");
        System.setProperty("appkit.api", API);
        System.setProperty("appkit.appsDir", appsDir.toString());
        System.setProperty("appkit.licenseFile", licenseFile.toString());
        // The id list includes a space and trailing empty entries; the tests expect only a and b
        // to be synced, while c is served but ignored.
        System.setProperty("appkit.ids", "a, b,,");
        // appkit.routingPrefix stays unset: routes take the default prefix /webapps/
        System.setProperty("appkit.user", "admin");
        System.setProperty("appkit.pass", "secret");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Shuts down in reverse dependency order: clients that use curator close before curator,
        // and curator closes before the ZooKeeper server.
        api.stop(0);
        proxyRegistry.close();
        routingTable.close();
        curator.close();
        zk.close();
        FileUtils.deleteDirectory(appsDir.toFile());
        FileUtils.deleteDirectory(licenseFile.getParent().toFile());
    }

    @Before
    public void reset() throws Exception {
        FileUtils.cleanDirectory(appsDir.toFile());
        Files.deleteIfExists(licenseFile);
        wars.clear();
        requests.clear();
        // Defaults: a successful listing, no license (404) and no extra JSON entries.
        listStatus = 200;
        license = null;
        moreApps = "";
    }

    @After
    public void stop() {
        if (listener != null) {
            listener.contextDestroyed(null);
        }
    }

    /**
     * Passes a null servlet event, as stop() does for contextDestroyed.
     */
    private void start() {
        listener = new BackgroundAppsSynchronizer();
        listener.contextInitialized(null);
    }

    private static Path war(String name, String content) throws Exception {
        Path war = Files.write(appsDir.resolve(name + ".war"), content.getBytes(StandardCharsets.UTF_8));
        // Sets the old timestamp so any rewrite or touch by the synchronizer becomes visible.
        Files.setLastModifiedTime(war, OLD);
        return war;
    }

    private static Set<String> routes() {
        // Every route must target the "apphost" hostname property; each route is flattened to
        // "from>to", for example "/webapps/a>/a".
        return routingTable.getAll().stream()
                .peek(r -> assertEquals("apphost", r.getInternalAddress().getHostname()))
                .map(r -> r.getFromPath() + ">" + r.getToPath())
                .collect(Collectors.toSet());
    }

    private static Set<String> set(String... items) {
        return Stream.of(items).collect(Collectors.toSet());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, then asserts with the current routes
        // and requests in the message for diagnosis.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("routes " + routes() + ", requests " + requests, condition.getAsBoolean());
    }

    @Test
    public void listedWarsAreCopiedWithRoutesOnlyForTheGivenIds() throws Exception {
        wars.put("a", "a-v1".getBytes());
        wars.put("b", "b-v1".getBytes());
        wars.put("c", "c-v1".getBytes());
        // The local a.war matches the listed size and MD5, so it counts as unchanged.
        Path a = war("a", "a-v1");
        start();
        // the war already there gets its route at start
        await(() -> routes().equals(set("/webapps/a>/a")));

        await(() -> Files.exists(appsDir.resolve("b.war")));
        await(() -> routes().equals(set("/webapps/a>/a", "/webapps/b>/b")));
        assertEquals("b-v1", Files.readString(appsDir.resolve("b.war")));
        assertFalse(Files.exists(appsDir.resolve("c.war")));
        // an unchanged war is neither fetched nor written again
        assertEquals(OLD, Files.getLastModifiedTime(a));
        // A fetch of a's war would be recorded with this prefix; none is expected.
        assertFalse(requests.stream().anyMatch(r -> r.startsWith(API + "/a/war")));
    }

    @Test
    public void removedWarIsDeletedWithItsRouteChangedWarRewrittenAndStopRemovesRoutes() throws Exception {
        // Both wars exist locally but only a is listed, with new content, so b counts as removed
        // and a as changed.
        war("a", "a-v1");
        war("b", "b-v1");
        wars.put("a", "a-v2".getBytes());
        start();
        await(() -> routes().equals(set("/webapps/a>/a", "/webapps/b>/b")));

        await(() -> !Files.exists(appsDir.resolve("b.war")));
        await(() -> routes().equals(set("/webapps/a>/a")));
        await(() -> "a-v2".equals(read(appsDir.resolve("a.war"))));

        // Destroys the listener here and clears the field so stop() does not call contextDestroyed
        // a second time.
        listener.contextDestroyed(null);
        listener = null;
        await(() -> routingTable.getAll().isEmpty());
    }

    /**
     * Returns null on any read failure, such as a file being replaced, so await keeps polling
     * instead of failing.
     */
    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void licenseIsWrittenOnceAndANewOneTouchesTheWars() throws Exception {
        wars.put("a", "a-v1".getBytes());
        Path a = war("a", "a-v1");
        license = "license-1".getBytes();
        start();
        // Checked right after start without polling, so the license must already be written when
        // contextInitialized returns.
        assertArrayEquals(license, Files.readAllBytes(licenseFile));
        assertTrue(Files.getLastModifiedTime(a).compareTo(OLD) > 0);

        // Resets the time, waits for a second license fetch that returns the same bytes, then
        // allows 500 ms for any reaction; an unchanged license must not touch the war.
        Files.setLastModifiedTime(a, OLD);
        await(() -> requests.stream().filter(r -> r.startsWith("/api/apollo/license")).count() == 2);
        Thread.sleep(500);
        assertEquals(OLD, Files.getLastModifiedTime(a));
    }

    @Test
    public void jwtRealmMakesRequestsCarryBearerElseBasic() throws Exception {
        start();
        // The first request is the license fetch, which uses Basic auth from appkit.user and
        // appkit.pass.
        assertTrue(requests.get(0).startsWith("/api/apollo/license Basic "));

        // Realm config stored in ZooKeeper; its signing key must verify the bearer token below,
        // and the token subject is expected to be the fixed system account.
        String realm = "{\"id\":\"r1\",\"name\":\"webapps-jwt-realm\",\"config\":{\"signing-key\":\"s3cret\","
                + "\"jwt-issuer\":\"apollo\",\"groups\":{\"group-key\":\"groups\",\"role-mapping\":[[\"admin\"]]}}}";
        curator.create().forPath("/realm-config/r1", realm.getBytes(StandardCharsets.UTF_8));
        try {
            await(() -> requests.get(requests.size() - 1).contains(" Bearer "));
            String last = requests.get(requests.size() - 1);
            // Adding 8 skips the eight characters of " Bearer ".
            String token = last.substring(last.indexOf(" Bearer ") + 8);
            assertEquals("webapps-system-account",
                    Jwts.parser().setSigningKey("s3cret".getBytes()).parseClaimsJws(token).getBody().getSubject());
        } finally {
            // Removed in a finally block so later tests go back to Basic auth.
            curator.delete().forPath("/realm-config/r1");
        }
    }

    @Test
    public void failedListingLeavesAppsDirUntouched() throws Exception {
        Path x = war("x", "x-v1");
        // With a 500 listing, sync must neither delete nor touch the unlisted local x.war.
        listStatus = 500;
        String apiHost = "http://localhost:" + api.getAddress().getPort();
        // Calls FileSyncManager directly with a fixed host and no auth, bypassing the listener and
        // ZooKeeper.
        new FileSyncManager(new AppkitRegistry(API, () -> apiHost, ClientBuilder::newClient, Optional.empty()),
                new LocalDirectory(appsDir.toString())).sync();
        assertTrue(requests.get(0).startsWith(API));

        // The socket is closed before use, so nothing listens on this port and the connection
        // fails with ProcessingException.
        int downPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        FileSyncManager down = new FileSyncManager(new AppkitRegistry(API, () -> "http://localhost:" + downPort,
                ClientBuilder::newClient, Optional.empty()), new LocalDirectory(appsDir.toString()));
        assertThrows(ProcessingException.class, down::sync);

        try (Stream<Path> files = Files.list(appsDir)) {
            assertEquals(Collections.singletonList(x), files.collect(Collectors.toList()));
        }
        assertEquals(OLD, Files.getLastModifiedTime(x));
    }

    @Test
    public void appsWithoutContextPathOrSharingAWarNameDoNotStopTheSync() throws Exception {
        wars.put("ab", "ab-v1".getBytes());
        // Adds one app without contextPath and a second "ab" entry with another context path; the
        // sync must still write ab.war from the generated entry.
        moreApps = "{\"id\":\"n\",\"war\":\"n.war\",\"warSize\":1,\"warMd5\":\"x\"},"
                + "{\"id\":\"ab\",\"war\":\"ab.war\",\"warSize\":1,\"warMd5\":\"x\",\"contextPath\":\"/a/b\"},";
        String apiHost = "http://localhost:" + api.getAddress().getPort();
        new FileSyncManager(new AppkitRegistry(API, () -> apiHost, ClientBuilder::newClient, Optional.empty()),
                new LocalDirectory(appsDir.toString())).sync();
        assertEquals("ab-v1", Files.readString(appsDir.resolve("ab.war")));
    }

    @Test
    public void keystoreIsClosedAfterLoadingAndAFailureIsLogged() throws Exception {
        Path keystore = licenseFile.resolveSibling("keystore.p12");
        // Creates an empty PKCS12 store with password "pw" that the supplier loads through the
        // javax.net.ssl properties.
        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(null, null);
        try (OutputStream out = Files.newOutputStream(keystore)) {
            ks.store(out, "pw".toCharArray());
        }
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setProperty("javax.net.ssl.keyStore", keystore.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "pw");
        try {
            new DynamicAuthJerseyClientSupplier(curator).close();
            // Relies on Linux /proc: no open descriptor may still point at the keystore after
            // close.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertFalse(fds.anyMatch(fd -> {
                    try {
                        return keystore.equals(Files.readSymbolicLink(fd));
                    } catch (IOException e) {
                        return false;
                    }
                }));
            }
            // Stderr is captured only for the wrong-password run, whose load failure must be
            // logged there.
            System.setErr(new PrintStream(err, true));
            System.setProperty("javax.net.ssl.keyStorePassword", "wrong");
            new DynamicAuthJerseyClientSupplier(curator).close();
        } finally {
            // Restored in finally so later tests get normal stderr and no keystore settings.
            System.setErr(stderr);
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
        assertTrue(err.toString(), err.toString().contains("Could not load keystore " + keystore));
    }

    @Test
    public void startFailsWithoutHostnameOrZooKeeper() throws Exception {
        String connect = System.getProperty("com.ixsadex.apollo.admin.zk.connect");
        // Without a hostname, start must fail; the property is restored because routes() expects
        // "apphost".
        System.clearProperty("com.ixsadex.apollo.app.hostname");
        try {
            assertThrows(IllegalStateException.class, () -> new BackgroundAppsSynchronizer().contextInitialized(null));
        } finally {
            System.setProperty("com.ixsadex.apollo.app.hostname", "apphost");
        }
        String down;
        // Closing the socket frees the port, so ZooKeeper at this address is unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = "localhost:" + socket.getLocalPort();
        }
        System.setProperty("com.ixsadex.apollo.admin.zk.connect", down);
        try {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> new BackgroundAppsSynchronizer().contextInitialized(null));
            assertEquals("Zookeeper is not available", e.getMessage());
            // the client that could not connect is closed, its threads end
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains(down)));
        } finally {
            // Restores the real ZooKeeper address for the remaining tests.
            System.setProperty("com.ixsadex.apollo.admin.zk.connect", connect);
        }
    }
}

/*
 * Keeps one current Jersey Client in an atomic reference and replaces it whenever the realm
 * configs cached from the /realm-config ZooKeeper path are added, updated or removed. Each build
 * chooses the auth mode. It uses a JWT filter if the configured realm yields a token, otherwise
 * basic auth from system properties, otherwise none. It then adds a hostname verifier and an
 * optional pkcs12 client keystore. get hands out the client that is current at that moment, and
 * close shuts down the cache and that client. Callers should fetch the client again for each use,
 * because a rebuild closes the previous one.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.store.ItemCache;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Jersey client supplier that can auth via JWT or basic auth
 * depending on the realm config and system properties it's running with. The Client is
 * rebuilt whenever the cached realm configs change.
 */
public class DynamicAuthJerseyClientSupplier implements Supplier<Client>, Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicAuthJerseyClientSupplier.class);

    private static final String ZK_PROXY_REALM_CONFIG_PATH = "/realm-config";

    public static final String APPKIT_JWT_REALM_PROPERTY_KEY = "com.ixsadex.apollo.appkit.jwtRealmName";
    public static final String APPKIT_JWT_REALM_DEFAULT_VALUE = "webapps-jwt-realm";
    public static final String APPKIT_JWT_SUBJECT = "webapps-system-account";

    /**
     * Read once, when the class loads; setting the property later has no effect on the realm name.
     */
    private static final String APPKIT_JWT_REALM_VALUE = System.getProperty(APPKIT_JWT_REALM_PROPERTY_KEY, APPKIT_JWT_REALM_DEFAULT_VALUE);

    // basic auth credentials, used when no JWT realm is found
    private static final String APPKIT_USER = System.getProperty("appkit.user");
    /**
     * Basic auth is used only when both appkit.user and appkit.pass are set.
     */
    private static final String APPKIT_PASS = System.getProperty("appkit.pass");

    private final ItemCache<Realm> realmCache;
    /**
     * Empty until the first rebuildClient; after that it always holds the latest client.
     */
    private AtomicReference<Client> clientRef = new AtomicReference<>();

    public DynamicAuthJerseyClientSupplier(CuratorFramework curator) {
        try {
            realmCache = new ItemCache<Realm>(curator, new MetricRegistry(), ZK_PROXY_REALM_CONFIG_PATH,
                    ItemReaders.newJacksonReader(new ObjectMapper(), Realm.class)) {
                @Override
                protected void onItemRemoved(final String itemPath, final ItemReadStore.ItemAndVersion<Realm> item) {
                    rebuildClient();
                }

                @Override
                protected void onItemAdded(final String itemPath, final ItemReadStore.ItemAndVersion<Realm> item) {
                    rebuildClient();
                }

                @Override
                protected void onItemUpdated(final String itemPath, final ItemReadStore.ItemAndVersion<Realm> item) {
                    rebuildClient();
                }
            };
            // If the cache fires callbacks during init, rebuildClient finds no old client and
            // simply stores the new one.
            realmCache.init();
        } catch (Exception e) {
            LOG.error("Could not initialize realm cache");
            // Any failure while creating or initializing the cache aborts construction, so no
            // supplier exists without a realm cache.
            throw new IllegalStateException("Could not initialize realm cache", e);
        }

        // Makes sure get returns a client after construction even when the cache reports no realms
        // and fires no callbacks.
        rebuildClient();
    }

    private void rebuildClient() {
        Client newClient = buildClient();
        // The swap is atomic, so concurrent get calls see either the old or the new client. The
        // old one is closed right after the swap, so code still holding it will find it closed.
        Client oldClient = clientRef.getAndSet(newClient);
        if (oldClient != null) {
            oldClient.close();
        }
    }

    private Client buildClient() {
        final ClientConfig clientConfig = new ClientConfig().register(new JacksonFeature());

        // The token is requested once here only to choose the mode; the same supplier is then
        // handed to the filter.
        final JwtSupplier jwtSupplier = new JwtSupplier(realmCache, APPKIT_JWT_REALM_VALUE, APPKIT_JWT_SUBJECT);
        final Optional<String> jwtToken = jwtSupplier.get();

        if (jwtToken.isPresent()) {
            JWTAuthRequestFilter filter = new JWTAuthRequestFilter(jwtSupplier);
            clientConfig.register(filter);
            LOG.info("Found {} JWT realm, Fusion API client will use JWT based auth", APPKIT_JWT_REALM_VALUE);
        } else {
            if (APPKIT_USER != null && APPKIT_PASS != null) {
                final HttpAuthenticationFeature authFeature = HttpAuthenticationFeature
                        .basicBuilder()
                        .credentials(APPKIT_USER, APPKIT_PASS)
                        .build();
                clientConfig.register(authFeature);
                LOG.info("No {} JWT realm found, Fusion API client will use basic auth for user {}", APPKIT_JWT_REALM_VALUE, APPKIT_USER);
            } else {
                LOG.warn("No {} JWT realm found and basic auth system properties are not set, Fusion API client will not use any auth", APPKIT_JWT_REALM_VALUE);
            }
        }

        // SSL settings go onto the builder first, then the auth and Jackson config is applied on
        // top.
        return enableSSL(ClientBuilder.newBuilder()).withConfig(clientConfig).build();
    }

    private static ClientBuilder enableSSL (ClientBuilder clientBuilder) {
        // Uses the JVM-wide default HTTPS hostname verifier.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        clientBuilder.hostnameVerifier(hostnameVerifier);

        try {
            // A client keystore is loaded only when javax.net.ssl.keyStore is set. It is always
            // read as pkcs12, and javax.net.ssl.keyStorePassword serves both to open the store and
            // to unlock its keys.
            if (System.getProperties().get("javax.net.ssl.keyStore") != null) {
                KeyStore ks = KeyStore.getInstance("pkcs12");
                try (FileInputStream ksStream = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
                    ks.load(ksStream, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                }
                clientBuilder.keyStore(ks, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
            }
        } catch (NoSuchAlgorithmException| KeyStoreException |CertificateException |IOException ex) {
            // A keystore that cannot be loaded is only logged; the builder is returned without a
            // client certificate and the client is still built.
            LOG.error("Could not load keystore " + System.getProperty("javax.net.ssl.keyStore") + ", the API client will have no client certificate", ex);
        }

        return clientBuilder;
    }

    @Override
    public Client get() {
        return clientRef.get();
    }

    @Override
    public void close() throws IOException {
        realmCache.close();
        // Closes only the client that is current at this point; earlier ones were already closed
        // by rebuildClient.
        clientRef.get().close();
    }
}

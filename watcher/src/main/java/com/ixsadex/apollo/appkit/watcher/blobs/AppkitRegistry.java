/*
 * Lists the apps known to a registry endpoint and turns each enabled one into a FileWithStream
 * whose WAR content is downloaded only when its stream is opened. getFiles sends one JSON GET to
 * the host plus the api path and filters the decoded AppkitApp records. It maps each remaining
 * record to a file name, size and MD5 taken from the listing. The stream supplier of each file
 * later calls readFile, which sends a second GET to the app's war sub-resource. Both calls ask the
 * host and client suppliers afresh, so they use whatever those suppliers return at that moment.
 */
package com.ixsadex.apollo.appkit.watcher.blobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.appkit.watcher.FileWithStream;
import com.ixsadex.apollo.appkit.watcher.SourceSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves app WAR files from the registry API.
 *
 * Uses the @{@link AppkitApp#war},
 * @{@link AppkitApp#warSize} and
 * @{@link AppkitApp#warMd5} attributes to build a {@link FileWithStream}
 */
public class AppkitRegistry implements SourceSystem {

    private static final Logger LOG = LoggerFactory.getLogger(AppkitRegistry.class);

    private final String api;
    private final Supplier<Client> clientSupplier;
    private final Supplier<String> hostSupplier;
    /**
     * An empty Optional lets every app through the id filter; a present set keeps only apps whose
     * id it contains.
     */
    private final Optional<Set<String>> ids;

    public AppkitRegistry(String api, Supplier<String> hostSupplier, Supplier<Client> clientSupplier, Optional<Set<String>> ids) {
        this.api = api;
        this.hostSupplier = hostSupplier;
        this.clientSupplier = clientSupplier;
        this.ids = ids;
    }

    @Override
    public Set<FileWithStream> getFiles() throws IOException {
        // The host is read again on every call rather than stored, so a changed host takes effect
        // on the next listing.
        final String uri = hostSupplier.get() + api;

        WebTarget resource = clientSupplier.get().target(uri)
                .queryParam("hidden", "true")
                .queryParam("ignore_log", "true");

        Invocation.Builder b = resource.request().accept("application/json");
        Response resp = b.method("GET");
        Response.StatusType statusType = resp.getStatusInfo();
        // Any 2xx status counts as success; every other status becomes an IOException that carries
        // the status and the response body text.
        if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            List<AppkitApp> apps = resp.readEntity(new GenericType<List<AppkitApp>>() {});
            // Only enabled apps that pass the id filter and carry a WAR, its MD5 and a context path
            // are turned into files; an empty id set filters every app out.
            return apps.stream()
                    .filter(app -> app.enabled)
                    .filter(app -> !ids.isPresent() || ids.get().contains(app.id))
                    .filter(app -> app.war != null && app.warMd5 != null && app.contextPath != null)
                    .map(app -> {
                        final String filename;

                        // A context path of "/" maps to ROOT.war; any other path has every slash
                        // removed, so "/a/b" becomes "ab.war".
                        if ("/".equals(app.contextPath)) {
                            filename = "ROOT.war";
                        } else {
                            filename = app.contextPath.replace("/", "") + ".war";
                        }

                        // Nothing is downloaded here; readFile runs only when the supplier is
                        // invoked. warSize is passed through as is and may be null, because no
                        // filter checks it.
                        return new FileWithStream(filename, app.warSize, () -> app.warMd5,
                                () -> readFile(app.id));
                    })
                    .collect(Collectors.toSet());
        } else {
            throw new IOException("Could not call Blobs API - got " + resp.getStatusInfo() + ": " + resp.readEntity(String.class));
        }
    }

    /**
     * Builds host + api + "/" + appId + "/war", with no Accept header or query parameters, and
     * returns the response body as a stream. The status check mirrors the one in getFiles.
     */
    private InputStream readFile(String appId) throws IOException {
        final String uri = hostSupplier.get() + api;

        WebTarget resource = clientSupplier.get().target(uri + "/" + appId + "/war");

        Invocation.Builder b = resource.request();
        Response resp = b.method("GET");
        Response.StatusType statusType = resp.getStatusInfo();
        if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            return resp.readEntity(InputStream.class);
        } else {
            throw new IOException("Could not call Appkit API - got " + resp.getStatusInfo() + ": " + resp.readEntity(String.class));
        }
    }

    /**
     * Fields in the JSON that have no matching constructor property are skipped instead of failing
     * the whole list decode.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class AppkitApp {

        private final String id;
        private final String war;
        private final Long warSize;
        private final String warMd5;
        private final String contextPath;
        private final Boolean enabled;

        @JsonCreator
        AppkitApp(@JsonProperty("id") String id,
                         @JsonProperty("war") String war,
                         @JsonProperty("warSize") Long warSize,
                         @JsonProperty("warMd5") String warMd5,
                         @JsonProperty("contextPath") String contextPath,
                         @JsonProperty("enabled") Boolean enabled) {
            this.id = id;
            this.war = war;
            this.warSize = warSize;
            this.warMd5 = warMd5;
            this.contextPath = contextPath;
            // A missing or null enabled value becomes true, so the enabled filter in getFiles
            // keeps apps that omit the field.
            this.enabled = enabled != null ? enabled : Boolean.TRUE;
        }
    }
}

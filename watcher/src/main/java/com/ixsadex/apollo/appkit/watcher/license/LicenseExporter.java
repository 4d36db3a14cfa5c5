package com.ixsadex.apollo.appkit.watcher.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a Fusion license from the license API and writes it to a file.
 */
public class LicenseExporter {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseExporter.class);

    public static final String API_PATH = "/api/apollo/license";

    private final Supplier<Client> clientSupplier;
    private final Supplier<String> hostSupplier;
    private final OnNewLicenseHandler onNewLicenseHandler;

    public LicenseExporter(Supplier<String> hostSupplier, Supplier<Client> clientSupplier, OnNewLicenseHandler onNewLicenseHandler) {
        this.hostSupplier = hostSupplier;
        this.clientSupplier = clientSupplier;
        this.onNewLicenseHandler = onNewLicenseHandler;
    }

    /**
     * Calls the Fusion license API to export a Fusion license
     *
     * @return The Fusion license as a byte array
     * @throws IOException iff the Fusion license API call failed
     */
    public byte[] export() throws IOException {
        // Host is read on each export, so the URI follows the current host value.
        final String uri = hostSupplier.get() + API_PATH;
        WebTarget resource = clientSupplier.get().target(uri).queryParam("ignore_log", "true");

        Invocation.Builder b = resource.request().accept("application/octet-stream");
        Response resp = b.method("GET");
        Response.StatusType statusType = resp.getStatusInfo();
        // Only an exact 200 counts as success; other 2xx codes raise an IOException.
        if (statusType.getStatusCode() == Response.Status.OK.getStatusCode()) {
            return resp.readEntity(byte[].class);
        } else {
            throw new IOException("Could not read license from Fusion - got " + resp.getStatusInfo() + ": " + resp.readEntity(String.class));
        }
    }

    /**
     * Exports a Fusion license and writes it to the given file
     *
     * @param path The path to export the Fusion license to
     * @throws IOException iff the Fusion license export failed or the file write failed
     */
    public void exportToFile(Path path) throws IOException {
        byte[] license = export();

        // Skips the write and the handler when the file already holds identical bytes, so the
        // handler fires only on a real change.
        if (Files.exists(path)) {
            byte[] oldLicense = Files.readAllBytes(path);
            if (Arrays.equals(oldLicense, license)) {
                return;
            }
        }

        LOG.info("Writing Fusion license to {}", path);
        // Overwrites or creates the file; the handler runs only after the write succeeded.
        Files.write(path, license);

        onNewLicenseHandler.onNewLicense(license);
    }

    /**
     * A handler for onNewLicense events.
     */
    @FunctionalInterface
    public interface OnNewLicenseHandler {

        /**
         * Called when a new Fusion license was read from the license endpoint and written to the file.
         *
         * @param license the Fusion license
         */
        void onNewLicense(byte[] license);
    }
}

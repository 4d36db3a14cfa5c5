/*
 * Queries an HTTP registry for its list of web applications and turns each usable entry into a
 * FileWithStream named after its context path. getFiles makes one JSON GET to the listing
 * endpoint. It keeps enabled apps that pass the optional id filter and carry a WAR, an MD5 and a
 * context path. It then attaches suppliers: the MD5 comes from the listing, while readFile fetches
 * the WAR bytes only when the stream supplier is called. Host and client are taken from their
 * suppliers on each request, so a new value applies to the next call.
 */
package com.ixsadex.apollo.appkit.watcher.blobs;

import com.ixsadex.apollo.appkit.watcher.FileWithStream;
import com.ixsadex.apollo.appkit.watcher.SourceSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppkitRegistry implements SourceSystem {

	private static final Logger LOG = LoggerFactory.getLogger(AppkitRegistry.class);

	public static final String API_PATH = "/api/apollo/webapps";

	private final Supplier<Client> clientSupplier;
	private final Supplier<String> hostSupplier;
	/**
	 * When empty, no id filtering is done; when present, only apps whose id is in the set are
	 * kept.
	 */
	private final Optional<Set<String>> ids;

	public AppkitRegistry(Supplier<String> hostSupplier, Supplier<Client> clientSupplier, Optional<Set<String>> ids) {
		this.hostSupplier = hostSupplier;
		this.clientSupplier = clientSupplier;
		this.ids = ids;
	}

	@Override
	public Set<FileWithStream> getFiles() throws IOException {
		String uri = hostSupplier.get() + API_PATH;
		WebTarget resource = clientSupplier.get().target(uri);
		Invocation.Builder builder = resource
				.request()
				.accept(MediaType.APPLICATION_JSON);
		Response resp = builder.method(HttpMethod.GET);
		StatusType statusType = resp.getStatusInfo();
		// Any 2xx status counts as success; any other status puts the status and the response body
		// into the thrown IOException.
		if (statusType.getFamily().equals(Status.Family.SUCCESSFUL)) {
			List<AppkitApp> apps = resp.readEntity(new GenericType<List<AppkitApp>>() {
			});
			return apps.stream()
							.filter(app -> app.enabled)
							.filter(app -> !ids.isPresent() || ids.get().contains(app.id))
							.filter(app -> app.war != null && app.warMd5 != null && app.contextPath != null)
							.map(app -> {
								String filename;
								if ("/".equals(app.contextPath)) {
									filename = "ROOT.war";
								} else {
									// Every slash is removed, not just the leading one, so "/shop"
									// gives "shop.war" and "/a/b" gives "ab.war".
									filename = app.contextPath.replace("/", "") + ".war";
								}
								// Each call of the stream supplier issues a fresh download through
								// readFile, while the MD5 supplier just returns the listed value.
								return new FileWithStream(filename, app.warSize, () -> app.warMd5, () -> readFile(app.id));
							})
							.collect(Collectors.toSet());
		} else {
			throw new IOException("Could not call Blobs API - got " + resp.getStatusInfo() + ": "
							+ resp.readEntity(String.class));
		}
	}

	private InputStream readFile(String appId) throws IOException {
		String uri = hostSupplier.get() + API_PATH;
		// Targets the per-app sub-resource, for example host + API_PATH + "/42/war" for id 42.
		WebTarget resource = clientSupplier.get().target(uri + "/" + appId + "/war");
		Invocation.Builder builder = resource
						.request();
		Response resp = builder.method(HttpMethod.GET);
		StatusType statusType = resp.getStatusInfo();
		if (statusType.getFamily().equals(Status.Family.SUCCESSFUL)) {
			// The caller receives the open response stream and is responsible for closing it.
			return resp.readEntity(InputStream.class);
		} else {
			throw new IOException("Could not call Appkit API - got " + resp.getStatusInfo() + ": "
							+ resp.readEntity(String.class));
		}
	}

	/**
	 * Unknown JSON properties are ignored, so extra fields in the registry response do not break
	 * deserialization.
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
			// A missing enabled property counts as enabled.
			this.enabled = enabled != null ? enabled : true;
		}

	}

}

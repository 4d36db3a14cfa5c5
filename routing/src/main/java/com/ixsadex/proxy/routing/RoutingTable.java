package com.ixsadex.proxy.routing;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public interface RoutingTable {

	/**
	 * Stores the route under its own id, so the id must be set before the call; the Route
	 * constructor always fills one in.
	 */
	void add(Route route);

	/**
	 * Removal goes by id alone, so any route object carrying the same id removes the stored entry
	 * even if its other fields differ.
	 */
	default void delete(Route route) {
		delete(route.getId());
	}

    void delete(String id);

    List<Route> getAll();

    /**
     * A null group set means no group filtering, so this matches routes of every group.
     */
    default List<Route> find(String path) {
    	return find(path, null);
    }

    /**
     * Returns every route sharing the longest fromPath that prefixes the path, or an empty list
     * when none match; a null or empty group set matches all groups.
     */
    List<Route> find(String path, Set<String> groups);

    /**
     * Register a listener to this routing table. Please note that the exact
     * implementation is not guaranteed to provide atomic or consistent ordering
     * events or reflect state correctly, so implementations should expect to
     * have to compare events against the current state and skip those that are
     * invalid.
     * @param listener Method reference or lambda as instance of
     *                 {@see EventListener} that will be called on events
     */
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    /**
     * Carries the route as it stood when the change was seen, plus the kind of change.
     */
    class RouteChangeEvent {
        public enum EVENT {REMOVED, ADDED, UPDATED}
        private final EVENT event;
        private final Route route;

        public RouteChangeEvent(Route route, EVENT event) {
            this.route = route;
            this.event = event;
        }

        public Route getRoute() {
            return route;
        }

        public EVENT getEvent() {
            return event;
        }
    }

    /**
     * Wraps a plain callback so it can be registered on an event bus, which finds handlers through
     * the Subscribe annotation on onChange.
     */
    class EventListener {
        public EventListener(BiConsumer<Route, RouteChangeEvent.EVENT> listener) {
            this.listener = listener;
        }

        @Subscribe
        public void onChange(RouteChangeEvent e) {
            listener.accept(e.getRoute(),e.getEvent());
        }

        private final BiConsumer<Route,RouteChangeEvent.EVENT> listener;
    }

    /**
     * Equality and hashing cover every field, including the extra properties, so two routes with
     * the same id but different content are not equal.
     */
    class Route {
        private final String id;
        private final String group;
        private final String fromPath;
        private final String toPath;

        private final boolean authzRequired;
        private final HttpAddress internalAddress;
        private final HttpAddress externalAddress;

        /**
         * Holds JSON fields with no matching constructor parameter, so they survive a read and
         * write cycle.
         */
        private final Map<String, Object> additionalProperties = new HashMap<>();

        /**
         * Construct a Route object
         *
         * @param id - Id of this Route or null if it is new
         * @param group - The group identifier for this route. Routes are looked up by group then fromPath
         * @param fromPath - The requested path to route
         * @param toPath - The path to pass the request to on the destination address
         * @param authzRequired - True if authorization is required for this route, defaults to true
         * @param internalAddress - The local address details for this route
         * @param externalAddress - The external facing address details for this route
         */
        @JsonCreator
        public Route(@JsonProperty("id") final String id,
                        @JsonProperty("group") final String group,
                        @JsonProperty("fromPath") final String fromPath,
                        @JsonProperty("toPath") final String toPath,
                        @JsonProperty("authzRequired") final Boolean authzRequired,
                        @JsonProperty("internalAddress") final HttpAddress internalAddress,
                        @JsonProperty("externalAddress") final HttpAddress externalAddress) {
            // A missing id becomes a fresh random UUID, so deserializing the same id-less JSON
            // twice yields two routes with different ids.
            if (id == null) {
                this.id = UUID.randomUUID().toString();
            } else {
                this.id = id;
            }
            this.group = group;
            this.fromPath = fromPath;
            this.toPath = toPath;
            // Authorization is on unless it is explicitly turned off; a missing or null JSON value
            // gives true.
            if (authzRequired == null) {
                this.authzRequired = true;
            } else {
                this.authzRequired = authzRequired;
            }
            this.internalAddress = internalAddress;
            this.externalAddress = externalAddress;
        }

        /**
         * @return The Id of this Route
         */
        @JsonProperty("id")
        public String getId() {
            return id;
        }

        /**
         * @return The group identifier of this Route
         */
        @JsonProperty("group")
        public String getGroup() {
            return group;
        }

        /**
         * @return The path that this route matches against
         */
        @JsonProperty("fromPath")
        public String getFromPath() {
            return fromPath;
        }

        /**
         * @return The path to send the matching request to
         */
        @JsonProperty("toPath")
        public String getToPath() {
            return toPath;
        }

        /**
         * @return True if authorization is required for this route
         */
        @JsonProperty("authzRequired")
        public boolean isAuthzRequired() {
            return authzRequired;
        }

        /**
         * @return Details of the internal address for this route
         */
        @JsonProperty("internalAddress")
        public HttpAddress getInternalAddress() {
            return internalAddress;
        }

        /**
         * @return The external facing address details for this route
         */
        @JsonProperty("externalAddress")
        public HttpAddress getExternalAddress() {
            return externalAddress;
        }

        /**
         * Jackson calls this for each JSON field not mapped to a constructor parameter; a repeated
         * name keeps the last value.
         */
        @JsonAnySetter
        public void setAdditionalProperties(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

        /**
         * Returns a copy, so callers can't change this route's extra properties through the
         * result.
         */
        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return new HashMap<>(this.additionalProperties);
        }

        /**
         * Details of the address for a route. Sufficient information to construct a URI
         */
        public static class HttpAddress {
            private final String hostname;
            private final int port;
            private final boolean sslEnabled;

            /**
             * A simple struct to represent a http host location
             * @param hostname Host name or FQDN
             * @param port Port the http service can be reached at
             * @param sslEnabled True if it should be contacted over SSL
             */
            @JsonCreator
            public HttpAddress(@JsonProperty("hostname") final String hostname,
                               @JsonProperty("port") final int port,
                               @JsonProperty("sslEnabled") final boolean sslEnabled) {
                this.hostname = hostname;
                this.port = port;
                this.sslEnabled = sslEnabled;
            }

            @JsonProperty("hostname")
            public String getHostname() {
                return hostname;
            }

            @JsonProperty("port")
            public int getPort() {
                return port;
            }

            @JsonProperty("sslEnabled")
            public boolean isSslEnabled() {
                return sslEnabled;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                HttpAddress that = (HttpAddress) o;

                // All three fields take part, so the same host on a different port or scheme is a
                // different address.
                if (port != that.port) {
                    return false;
                }
                if (sslEnabled != that.sslEnabled) {
                    return false;
                }
                return hostname != null ? hostname.equals(that.hostname)
                        : that.hostname == null;
            }

            @Override
            public int hashCode() {
                int result = hostname != null ? hostname.hashCode() : 0;
                result = 31 * result + port;
                result = 31 * result + (sslEnabled ? 1 : 0);
                return result;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Route route = (Route) o;

            if (authzRequired != route.authzRequired) {
                return false;
            }
            if (id != null ? !id.equals(route.id) : route.id != null) {
                return false;
            }
            if (group != null ? !group.equals(route.group)
                    : route.group != null) {
                return false;
            }
            if (fromPath != null ? !fromPath.equals(route.fromPath)
                    : route.fromPath != null) {
                return false;
            }
            if (toPath != null ? !toPath.equals(route.toPath)
                    : route.toPath != null) {
                return false;
            }
            if (internalAddress != null ? !internalAddress
                    .equals(route.internalAddress)
                    : route.internalAddress != null) {
                return false;
            }
            if (externalAddress != null ? !externalAddress
                    .equals(route.externalAddress)
                    : route.externalAddress != null) {
                return false;
            }
            // This field is always set when the object is built, so the null branch is only
            // defensive.
            return additionalProperties != null ? additionalProperties
                    .equals(route.additionalProperties)
                    : route.additionalProperties == null;

        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (group != null ? group.hashCode() : 0);
            result = 31 * result + (fromPath != null ? fromPath.hashCode() : 0);
            result = 31 * result + (toPath != null ? toPath.hashCode() : 0);
            result = 31 * result + (authzRequired ? 1 : 0);
            result = 31 * result + (internalAddress != null ?
                    internalAddress.hashCode() : 0);
            result = 31 * result + (externalAddress != null ?
                    externalAddress.hashCode() : 0);
            // Extra properties take part in the hash, so a route changed through
            // setAdditionalProperties must not be kept in a hash set or map while it changes.
            result = 31 * result + (additionalProperties != null ?
                    additionalProperties.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Route{" +
                    "id='" + id + '\'' +
                    ", group='" + group + '\'' +
                    ", fromPath='" + fromPath + '\'' +
                    ", toPath='" + toPath + '\'' +
                    ", authzRequired=" + authzRequired +
                    ", internalAddress=" + internalAddress +
                    ", externalAddress=" + externalAddress +
                    ", additionalProperties=" + additionalProperties +
                    '}';
        }
    }
}

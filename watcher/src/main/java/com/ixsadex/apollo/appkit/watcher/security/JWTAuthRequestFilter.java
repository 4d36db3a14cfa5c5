/*
 * Signs each outgoing client request. It asks the supplier for a token, which is minted fresh on
 * every call, and adds an "Authorization: Bearer <token>" header.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
public class JWTAuthRequestFilter implements ClientRequestFilter {
  public static final String BEARER_AUTHENTICATION_SCHEME = "Bearer";
  final JwtSupplier jwtSupplier;

  public JWTAuthRequestFilter(JwtSupplier jwtSupplier) {
    this.jwtSupplier = jwtSupplier;
  }

  @Override
  public void filter(ClientRequestContext requestContext) throws IOException {
    Optional<String> optionalJwt = jwtSupplier.get();
    if (optionalJwt.isPresent()) {
      String jwt = optionalJwt.get();
      MultivaluedMap<String, Object> headers = requestContext.getHeaders();
      // add appends a value, so any Authorization header already on the request stays alongside
      // this one.
      headers.add(HttpHeaders.AUTHORIZATION, String.format("%s %s", BEARER_AUTHENTICATION_SCHEME, jwt));
    } else {
      // When no realm is found, the request fails with an unchecked exception instead of being
      // sent without credentials.
      throw new IllegalStateException(
          String.format("Cannot find the jwt realm named [%s] located on path [%s] inside zookeeper",
              jwtSupplier.getAppkitRealmName(),
              jwtSupplier.getAppkitRealmName()));
    }
  }
}

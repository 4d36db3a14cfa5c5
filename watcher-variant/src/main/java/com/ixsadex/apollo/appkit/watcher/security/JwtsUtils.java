/*
 * Builds HMAC-SHA256 signed JWTs in compact form for a caller-supplied realm, issuer, subject and
 * single group. It also offers helpers that encode a secret with a jjwt TextCodec, such as Base64,
 * to produce the signing key string.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import static jersey.repackaged.com.google.common.base.Preconditions.checkArgument;
import static jersey.repackaged.com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultClaims;
import io.jsonwebtoken.impl.TextCodec;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class JwtsUtils {

  public static String createJwtToken(String realmName, String issuer, String subject,
                                        String encodedSharedSecretKey, Date issueDate, Date expiration,
                                        String groupKey, List<String> groups) {
    checkNotNull(realmName);
    checkNotNull(issuer);
    checkNotNull(subject);
    checkNotNull(encodedSharedSecretKey);
    checkNotNull(issueDate);
    checkNotNull(expiration);
    checkNotNull(groupKey);
    checkNotNull(groups);
    // Exactly one group is accepted; it is stored as a list under the caller-chosen claim name
    // groupKey.
    checkArgument(1 == groups.size());

    Claims claims = new DefaultClaims();
    claims.setIssuer(issuer);
    claims.setSubject(subject);
    claims.setIssuedAt(issueDate);
    claims.setExpiration(expiration);
    // Permissions and roles are always present, as empty lists.
    claims.put("permissions", Collections.emptyList());
    claims.put("roles", Collections.emptyList());
    claims.put(groupKey, groups);

    // The realm claim nests the realm name, the fixed type "jwt", the issuer as principal and an
    // empty data map.
    claims.put("realm", ImmutableMap.builder()
                    .put("name", realmName)
                    .put("type", "jwt")
                    .put("principal", issuer)
                    .put("data", Collections.emptyMap()).build());

    // jjwt Base64-decodes a String key into the HMAC key bytes, so the secret must already be
    // encoded, for example with encode64; setClaims replaces the builder's claims with this map.
    JwtBuilder jwsBuilder = Jwts.builder().signWith(SignatureAlgorithm.HS256, encodedSharedSecretKey).setClaims(claims);
    return jwsBuilder.compact();
  }

  public static String encode(TextCodec textCodec, String secret) {
    return textCodec.encode(secret);
  }

  public static String encode64(String secret) {
    return encode(TextCodec.BASE64, secret);
  }

}

/*
 * Static helpers. createJwtToken checks its inputs, fills a claims map with standard and custom
 * claims, and signs it with HS256. The encode methods pass a string through a jjwt TextCodec.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.google.common.base.Preconditions;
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

/**
 * Utilities for creating signed JWT tokens and for Base64 encoding
 */
public class JwtsUtils {

    public static String createJwtToken(String realmName, String issuer, String subject, String plainSigningKey,
                                 Date issueDate, Date expiration, String groupKey, List<String> groups) {
      Preconditions.checkNotNull(realmName);
      Preconditions.checkNotNull(issuer);
      Preconditions.checkNotNull(subject);
      Preconditions.checkNotNull(plainSigningKey);
      Preconditions.checkNotNull(issueDate);
      Preconditions.checkNotNull(expiration);
      Preconditions.checkNotNull(groupKey);
      Preconditions.checkNotNull(groups);

      // Exactly one group is accepted; passing two groups, or none, throws
      // IllegalArgumentException.
      Preconditions.checkArgument(1 == groups.size());

      Claims claims = new DefaultClaims();
      claims.setIssuer(issuer);
      claims.setSubject(subject);
      claims.setIssuedAt(issueDate);
      claims.setExpiration(expiration);

      claims.put("permissions", Collections.emptyList());
      claims.put("roles", Collections.emptyList());
      // The claim name comes from the caller, so the realm's group key decides which claim holds
      // the single-group list.
      claims.put(groupKey, groups);
      // Describes the realm inside the token: the given name, type "jwt", the issuer as principal
      // and an empty data map.
      claims.put("realm", ImmutableMap.builder()
              .put("name", realmName)
              .put("type", "jwt")
              .put("principal", issuer)
              .put("data", Collections.emptyMap())
              .build());

      // The key bytes come from String.getBytes with the platform default charset and are used
      // directly as the HS256 secret.
      JwtBuilder jwsBuilder = Jwts.builder()
              .signWith(SignatureAlgorithm.HS256, plainSigningKey.getBytes())
              .setClaims(claims);

      return jwsBuilder.compact();
    }

    public static String encode(TextCodec textCodec, final String secret) {
        return textCodec.encode(secret);
    }

    /**
     * Uses jjwt's standard Base64 codec.
     */
    public static String encode64(final String secret) {
        return encode(TextCodec.BASE64, secret);
    }
}

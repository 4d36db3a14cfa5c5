/*
 * Mints signed tokens for one fixed user from a realm held in a read store. Each get call looks
 * the realm up again, first by using the configured name as an item id and then by matching realm
 * names. The token is built from the realm's name, issuer, shared secret and group settings. An
 * absent realm yields an empty result instead of an error.
 */
package com.ixsadex.apollo.appkit.watcher.security;

import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtSupplier implements Supplier<Optional<String>> {
  private static final Logger LOG = LoggerFactory.getLogger(JwtSupplier.class);

  private final ItemReadStore<Realm> realmStore;
  private final String appkitRealmName;
  private final String appkitUserName;

  /**
   * Example: a token issued at T ms expires at T + 172,800,000 ms.
   */
  public static final long TOKEN_DURATION_MILLIS = TimeUnit.DAYS.toMillis(2); // 2 days long.

  public String getAppkitRealmName() {
    return appkitRealmName;
  }

  public JwtSupplier(ItemReadStore<Realm> realmStore, String appkitRealmName, String appkitUserName) {
    this.realmStore = realmStore;
    this.appkitRealmName = appkitRealmName;
    this.appkitUserName = appkitUserName;
  }

  @Override
  public Optional<String> get() {
    Optional<Realm> optionalAppkitJwtRealm = getAppkitJwtRealm(realmStore, appkitRealmName);
    if (optionalAppkitJwtRealm.isPresent()) {
      Realm appkitJwtRealm = optionalAppkitJwtRealm.get();
      Date now = new Date();
      // Issue and expiry times both come from the same instant, so every token covers the full
      // duration from its creation.
      Date expiration = new Date(now.getTime() + TOKEN_DURATION_MILLIS);

      final String jwsToken = JwtsUtils.createJwtToken(
          appkitJwtRealm.getName(),
          appkitJwtRealm.getIssuer(),
          appkitUserName,
          appkitJwtRealm.getSharedSecretKey(),
          now,
          expiration,
          appkitJwtRealm.getGroupKey(),
          appkitJwtRealm.getGroups()
      );
      return Optional.of(jwsToken);
    }
    return Optional.empty();
  }

  /**
   * Looks the realm up by id first, then falls back to scanning all realms by name.
   */
  public static Optional<Realm> getAppkitJwtRealm(ItemReadStore<Realm> realmStore, String appkitRealmName) {
    // The configured realm name doubles as the item id for this direct lookup.
    Optional<Realm> optionalAppkitJwtRealm = getAppkitJwtRealmById(realmStore, appkitRealmName);

    if (optionalAppkitJwtRealm.isPresent()) {
      LOG.debug("Found JWT realm in Zk: " + optionalAppkitJwtRealm.get());
      return optionalAppkitJwtRealm;
    }

    optionalAppkitJwtRealm = getAppkitJwtRealmByNameScan(realmStore, appkitRealmName);

    if (optionalAppkitJwtRealm.isPresent()) {
      LOG.debug("Found JWT realm in Zk: " + optionalAppkitJwtRealm.get());
      return optionalAppkitJwtRealm;
    }

    LOG.debug("Couldn't find JWT realm in Zk");
    return Optional.empty();
  }

  protected static Optional<Realm> getAppkitJwtRealmById(ItemReadStore<Realm> realmStore, String appkitRealmId) {
    ItemReadStore.ItemAndVersion<Realm> realmItemAndVersion = realmStore.getItem(appkitRealmId);
    if (realmItemAndVersion.isPresent()) {
      return Optional.of(realmItemAndVersion.get());
    }
    return Optional.empty();
  }

  protected static Optional<Realm> getAppkitJwtRealmByNameScan(ItemReadStore<Realm> realmStore,
                                                               String appkitRealmName) {
    // Reads every realm and keeps the first whose name equals the configured one; when names are
    // duplicated, the collection's iteration order decides which one wins. Because equals is
    // called on the configured name, a realm with a null name is skipped rather than causing a
    // failure.
    return realmStore
        .getItems()
        .stream()
        .filter(realm -> appkitRealmName.equals(realm.getName()))
        .findFirst();
  }

}

package com.ixsadex.proxy.impl;

import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.ProxyFinder;

import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Finds entries by asking the given source on every lookup.
 */
public class DefaultProxyFinder implements ProxyFinder {

  private final Supplier<Stream<ProxyEntry>> entries;

  public DefaultProxyFinder(Supplier<Stream<ProxyEntry>> entries) {
    this.entries = entries;
  }

  @Override
  public Stream<ProxyEntry> find() {
    return entries.get();
  }
}

package com.ixsadex.proxy;

import java.util.stream.Stream;

/**
 * Finds the registered proxy entries.
 */
public interface ProxyFinder {

  Stream<ProxyEntry> find();
}

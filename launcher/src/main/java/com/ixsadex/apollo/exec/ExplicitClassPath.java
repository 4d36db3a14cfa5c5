/*
 * Holds class path entries, copied once from an iterator into an immutable list that keeps their
 * order.
 */
package com.ixsadex.apollo.exec;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * A class path given entry by entry.
 */
public class ExplicitClassPath {

  private final List<String> entries;

  public ExplicitClassPath(Iterator<String> entries) {
    this.entries = ImmutableList.copyOf(entries);
  }

  public List<String> getEntries() {
    return entries;
  }
}

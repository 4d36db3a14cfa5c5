package com.ixsadex.apollo.supervisor;

/**
 * Tells whether a service answers.
 */
public interface LivenessDetector {

  boolean isAlive();
}

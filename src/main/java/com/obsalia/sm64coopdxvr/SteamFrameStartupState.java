/*
 * Allows one ROM submission at a time. begin() marks an attempt pending and returns a fresh
 * generation, and complete() or tick() ends it. Ending an attempt leaves the state blocked until
 * retry() is called. Results carrying an older generation are ignored.
 */
package com.obsalia.sm64coopdxvr;

/** Tracks the serialized Steam Frame startup/ROM submission flow. */
final class SteamFrameStartupState {
  private boolean pending;
  private boolean blocked;
  private int generation;
  private long activeMillis;
  boolean canSubmit() { return !pending && !blocked; }

  boolean isPending() { return pending; }

  boolean isPending(int expectedGeneration) {
    return pending && generation == expectedGeneration;
  }

  /**
   * Throws unless no attempt is pending and retry() has cleared any block.
   */
  int begin() {
    if (!canSubmit()) throw new IllegalStateException("ROM setup already pending or blocked");
    pending = true;
    activeMillis = 0L;
    return ++generation;
  }

  boolean complete(int attemptGeneration, boolean accepted) {
    // A stale or late result returns false and leaves the state unchanged.
    if (!pending || attemptGeneration != generation) return false;
    pending = false;
    blocked = true;
    return true;
  }

  /**
   * Counts time only while resumed, treating negative elapsed time as 0. After four resumed ticks
   * of 5000 ms, the attempt times out blocked and tick() returns true.
   */
  boolean tick(long elapsedMillis, boolean resumed) {
    if (!pending) return false;
    if (resumed) activeMillis += Math.max(0L, elapsedMillis);
    if (activeMillis < 20_000L) return false;
    pending = false;
    blocked = true;
    return true;
  }

  void retry() {
    if (pending) throw new IllegalStateException("Cannot retry a pending ROM");
    blocked = false;
  }
}

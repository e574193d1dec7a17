package com.obsalia.sm64coopdxvr;

/**
 * App resource id namespace.
 *
 * <p>This namespace intentionally provides no constants.
 */
public final class R {
  private R() {
    // Namespace only.
  }
}

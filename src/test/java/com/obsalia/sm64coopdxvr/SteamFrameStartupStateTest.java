/*
 * Tests SteamFrameStartupState without Android. It checks one attempt at a time, answers matched
 * by generation, and a timeout that counts only resumed time.
 */
package com.obsalia.sm64coopdxvr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class SteamFrameStartupStateTest {
  @Test
  public void oneAttemptAtATimeAndStaleAnswersIgnored() {
    SteamFrameStartupState state = new SteamFrameStartupState();
    int first = state.begin();
    assertThrows(IllegalStateException.class, state::begin);
    assertThrows(IllegalStateException.class, state::retry);
    // first - 1 is not the current attempt, so its answer is ignored.
    assertFalse(state.complete(first - 1, true));
    assertTrue(state.complete(first, false));
    // A finished attempt, even a rejected one, blocks the next until retry.
    assertFalse(state.canSubmit());
    assertThrows(IllegalStateException.class, state::begin);
    state.retry();
    int second = state.begin();
    assertFalse(state.complete(first, true));
    assertTrue(state.isPending(second));
  }

  @Test
  public void timeoutCountsOnlyResumedTime() {
    SteamFrameStartupState state = new SteamFrameStartupState();
    state.begin();
    assertFalse(state.tick(60_000L, false));
    // A negative gap adds nothing; 19,999 ms and then 1 ms of resumed time reach the 20,000 ms
    // limit.
    assertFalse(state.tick(-60_000L, true));
    assertFalse(state.tick(19_999L, true));
    assertTrue(state.tick(1L, true));
    assertFalse(state.isPending());
    assertThrows(IllegalStateException.class, state::begin);
    state.retry();
    state.begin();
  }
}

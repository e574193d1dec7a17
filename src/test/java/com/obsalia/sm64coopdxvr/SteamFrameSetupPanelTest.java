/*
 * Tests SteamFrameSetupPanel by capturing each frame and generation it hands to its callback. The
 * tests cover frame size and opacity, selection that clamps and pages by eight rows, and refusal
 * of input aimed at a stale frame or an empty menu.
 */
package com.obsalia.sm64coopdxvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class SteamFrameSetupPanelTest {
  /**
   * Fill of the selected row; the unselected fill is checked separately below.
   */
  private static final int HIGHLIGHT = Color.rgb(45, 78, 125);
  private int[] pixels;
  private int generation;
  private final SteamFrameSetupPanel panel = new SteamFrameSetupPanel((frame, number) -> {
    pixels = frame;
    generation = number;
  });
  private final List<Integer> ran = new ArrayList<>();

  private void showNine() {
    String[] names = new String[9];
    Runnable[] actions = new Runnable[9];
    for (int i = 0; i < 9; i++) {
      int index = i;
      names[i] = "Entry " + i;
      actions[i] = () -> ran.add(index);
    }
    panel.show("Title", names, actions);
  }

  /** The first row of a page sits at y 96 to 153; it is highlighted only when selected. */
  private int firstRow() { return pixels[120 * 1024 + 30]; }

  @Test
  public void framesAreOpaqueWithRisingGenerations() {
    showNine();
    assertEquals(1024 * 768, pixels.length);
    for (int pixel : pixels) assertEquals(0xff, Color.alpha(pixel));
    int first = generation;
    // A move redraws the frame and raises the generation by exactly one.
    panel.input(1, false, generation);
    assertEquals(first + 1, generation);
  }

  @Test
  public void scrollingClampsAndPagesByEight() {
    showNine();
    // Up from the first entry clamps there, so the first row stays highlighted.
    panel.input(-1, false, generation);
    assertEquals(HIGHLIGHT, firstRow());
    panel.input(1, false, generation);
    assertEquals(Color.rgb(12, 18, 30), firstRow());
    // Twelve downs from entry 1 would pass the end, so the selection clamps at entry 8, the last.
    for (int i = 0; i < 12; i++) panel.input(1, false, generation);
    // Entry 8, the ninth, heads the second page.
    assertEquals(HIGHLIGHT, firstRow());
    panel.input(0, true, generation);
    // A step of -8 goes from entry 8 straight back to entry 0, which is selected next.
    panel.input(-8, false, generation);
    panel.input(0, true, generation);
    assertEquals(List.of(8, 0), ran);
  }

  @Test
  public void staleFramesAndEmptyMenusIgnoreInput() {
    showNine();
    int stale = generation;
    // The first move succeeds and raises the generation, so stale no longer names the frame on
    // screen.
    panel.input(1, false, stale);
    int[] shown = pixels;
    panel.input(1, false, stale);
    panel.input(0, true, stale);
    assertArrayEquals(shown, pixels);
    assertEquals(List.of(), ran);
    panel.show("Waiting", new String[0], new Runnable[0]);
    int empty = generation;
    // An empty menu neither moves nor redraws, so the generation stays the same.
    panel.input(1, true, empty);
    assertEquals(empty, generation);
    // Names and actions must have the same length.
    assertThrows(IllegalArgumentException.class,
        () -> panel.show("Bad", new String[] {"One"}, new Runnable[0]));
  }
}

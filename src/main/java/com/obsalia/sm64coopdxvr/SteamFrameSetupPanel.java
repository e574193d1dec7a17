/*
 * Draws a scrollable menu into a 1024×768 ARGB pixel array, hands it to Output with a generation
 * number, and runs the chosen Runnable on input. show() replaces the menu and resets the
 * selection, and every redraw increments the generation. input() acts only when the caller passes
 * the generation of the last published frame, so input meant for an older frame is dropped.
 */
package com.obsalia.sm64coopdxvr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Renders a controller-operable setup menu into an opaque pixel buffer. */
final class SteamFrameSetupPanel {
  interface Output {
    void publish(int[] pixels, int generation);
  }

  private final Output output;
  private String title = "Starting SM64 VR";
  private String[] names = new String[0];
  private Runnable[] actions = new Runnable[0];
  private int selected;
  /**
   * Always equals the value most recently passed to publish.
   */
  private int generation;

  SteamFrameSetupPanel(Output output) { this.output = output; }

  void show(String title, String[] names, Runnable[] actions) {
    // names[i] is the label for actions[i], so the two arrays must match in length.
    if (names.length != actions.length) {
      throw new IllegalArgumentException("Menu actions");
    }
    this.title = title == null ? "SM64 VR setup" : title;
    this.names = names;
    this.actions = actions;
    selected = 0;
    draw();
  }

  void input(int scrollDirection, boolean activate, int acceptedGeneration) {
    if (acceptedGeneration != generation || names.length == 0) return;
    if (scrollDirection != 0) {
      // Clamped to the list: with 3 items, selected 2 plus a scroll of +1 stays at 2.
      selected = Math.max(0, Math.min(names.length - 1, selected + scrollDirection));
      draw();
    } else if (activate) {
      // The action may call show() again, which redraws and advances the generation.
      actions[selected].run();
    }
  }

  private void draw() {
    Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(12, 18, 30));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    paint.setTextSize(30f);
    paint.setColor(Color.WHITE);
    String displayTitle = title;
    // Each pass drops two characters and appends one ellipsis, a net loss of one, until the text
    // fits 940 px or is 3 characters long.
    while (paint.measureText(displayTitle) > 940f && displayTitle.length() > 3) {
      displayTitle = displayTitle.substring(0, displayTitle.length() - 2) + "…";
    }
    canvas.drawText(displayTitle, 40f, 58f, paint);

    // Pages hold 8 rows. With selected 11, rows 8 to 15 are drawn, and row 11 sits at y = 100 + 3
    // × 70 = 310.
    int first = (selected / 8) * 8;
    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    paint.setTextSize(27f);
    for (int index = first; index < names.length && index < first + 8; ++index) {
      int y = 100 + (index - first) * 70;
      if (index == selected) {
        paint.setColor(Color.rgb(45, 78, 125));
        canvas.drawRect(24f, y - 4, 1000f, y + 53, paint);
      }
      paint.setColor(Color.WHITE);
      String label = names[index];
      while (paint.measureText(label) > 910f && label.length() > 3) {
        label = label.substring(0, label.length() - 2) + "…";
      }
      canvas.drawText((index == selected ? "> " : "  ") + label, 40f, y + 34, paint);
    }
    paint.setTextSize(23f);
    paint.setColor(Color.rgb(190, 210, 240));
    canvas.drawText("Thumbstick up/down • Trigger or A/X to select", 40f, 725f, paint);

    int[] pixels = new int[1024 * 768];
    bitmap.getPixels(pixels, 0, 1024, 0, 0, 1024, 768);
    bitmap.recycle();
    // Pre-increment publishes the new generation, so the field and the frame agree for input().
    output.publish(pixels, ++generation);
  }
}

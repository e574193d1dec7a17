/*
 * Serves two roles: a manual runner, and the helpers the activity and browser tests share. start
 * reads the storage and keys system properties and launches the activity. It replays the keys,
 * writes the screen as a PNG and prints any activity started or whether the app closed.
 */
package com.obsalia.sm64coopdxvr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric, the host here, with DIR as shared storage, presses the keys and
 * writes the screen to target/screen.png:
 * mvn -q test -Dtest=SteamFrameLauncher -Dstorage=DIR -Dkeys=down,down,a
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class SteamFrameLauncher {
  @Test
  public void start() throws IOException {
    Path storage = Paths.get(System.getProperty("storage", "target/storage")).toAbsolutePath();
    useStorage(storage);
    SteamFrameActivity activity = Robolectric.buildActivity(SteamFrameActivity.class).setup().get();
    // Keys are comma-separated: up and down become D-pad keys and any other word presses A. Empty
    // tokens, as from the default empty property, are skipped.
    for (String key : System.getProperty("keys", "").split(",")) {
      if (key.isEmpty()) continue;
      press(activity, key.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
          : key.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_BUTTON_A);
    }
    try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
      screen(activity).compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    // An entry that leaves the app names the screen that it started.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null) System.out.println("Started " + started.toUri(0));
    if (activity.isFinishing()) System.out.println("Closed");
  }

  /** Makes storage the emulated shared storage: storage/Download and storage lead the locations. */
  static void useStorage(Path storage) {
    // Both the root and the public directory point at storage, so Environment's public Download
    // directory is storage/Download, the same folder the tests create.
    ShadowEnvironment.setExternalStorageDirectory(storage);
    ShadowEnvironment.setExternalStoragePublicDirectory(storage);
  }

  static void press(SteamFrameActivity activity, int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // Idling runs whatever the press posted to the main looper before the caller checks the
    // screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Bitmap screen(SteamFrameActivity activity) {
    // Relies on the ImageView being the only content child and on setImageBitmap having given it a
    // BitmapDrawable.
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
  }
}

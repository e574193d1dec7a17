/*
 * Launches the game from a controller-driven menu drawn into a single ImageView. onCreate picks
 * the data root through SteamFrameStorage. The ROM browser then shows its menus through
 * showSteamFrameMenu on the shared SteamFrameSetupPanel, and key presses move or select on that
 * panel. A ROM, chosen in the browser or copied in from the system picker, goes through onRom,
 * where SteamFrameStartupState admits one attempt at a time. onRom submits it to SteamFrameGame
 * and starts a one-second tick that can time the check out. A rejection or timeout offers another
 * ROM or closing.
 */
package com.obsalia.sm64coopdxvr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Launcher: picks the data root, then lets the controller pick a ROM for the game on the panel. */
public final class SteamFrameActivity extends Activity
    implements SteamFrameRomBrowser.Presenter, SteamFrameRomBrowser.Listener {
  private static final int PICK_ROM = 1;
  private static final int STORAGE_ACCESS = 2;
  /**
   * Holds the attempt rules: begin is refused while an attempt is pending, and after one finishes
   * until retry; complete ignores answers carrying an older generation.
   */
  private final SteamFrameStartupState startup = new SteamFrameStartupState();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private SteamFrameSetupPanel panel;
  private SteamFrameRomBrowser browser;
  private File dataRoot;
  /** Generation of the frame on screen, so that a press is aimed at what the player sees. */
  private int shownGeneration;
  /**
   * Set by onResume and cleared by onPause so that the startup timeout counts only time the
   * activity is in front.
   */
  private boolean resumed;
  /**
   * Uptime of the previous tick; the gap since then is what tick hands to the startup timeout.
   */
  private long lastTick;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ImageView screen = new ImageView(this);
    setContentView(screen);
    // Each frame is a 1024 by 768 ARGB array turned into a new Bitmap, and its generation is kept
    // so that key presses can name the frame the player saw.
    panel = new SteamFrameSetupPanel((pixels, generation) -> {
      screen.setImageBitmap(Bitmap.createBitmap(pixels, 1024, 768, Bitmap.Config.ARGB_8888));
      shownGeneration = generation;
    });
    try {
      dataRoot = SteamFrameStorage.select(this);
    } catch (IOException failure) {
      // Without a data root nothing can start, so the only entry closes the activity; browser
      // stays null on this path.
      panel.show(failure.getMessage(), new String[] {"Close game"}, new Runnable[] {this::onClose});
      return;
    }
    browser = new SteamFrameRomBrowser(this, this);
    browser.show();
  }

  @Override
  public void showSteamFrameMenu(String title, String[] names, Runnable[] actions) {
    panel.show(title, names, actions);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Android turns an unhandled thumbstick into the D-pad keys.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        // Passing the shown frame's generation lets the panel drop a press aimed at a frame it has
        // since replaced.
        panel.input(-1, false, shownGeneration);
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        panel.input(1, false, shownGeneration);
        return true;
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_BUTTON_R2:
        panel.input(0, true, shownGeneration);
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onRom(File file) {
    // Drops the ROM while an attempt is pending or after one has finished; only offerRetry reopens
    // submission.
    if (!startup.canSubmit()) return;
    int generation = startup.begin();
    // An empty menu takes no input while the game checks the ROM.
    panel.show("Starting SM64 VR", new String[0], new Runnable[0]);
    lastTick = SystemClock.uptimeMillis();
    // Clears any earlier tick chain so that exactly one one-second tick runs for this attempt.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(this::tick, 1000L);
    SteamFrameGame.submitRom(file.getPath(), dataRoot.getPath(), generation, this::onRomChecked);
  }

  /**
   * complete returns false for an answer whose generation is not the current attempt's, so a late
   * answer after a timeout and retry changes nothing.
   */
  private void onRomChecked(int generation, boolean accepted) {
    // Once accepted the game has the screen, and the empty menu stays.
    if (startup.complete(generation, accepted) && !accepted) offerRetry("ROM not accepted");
  }

  private void tick() {
    long now = SystemClock.uptimeMillis();
    // Only resumed time counts: with one-second ticks while in front, the check times out once
    // 20,000 ms have gathered. While still pending and not timed out, tick posts itself again;
    // after an answer or a timeout the chain stops.
    boolean timedOut = startup.tick(now - lastTick, resumed);
    lastTick = now;
    if (timedOut) offerRetry("The ROM check timed out");
    else if (startup.isPending()) handler.postDelayed(this::tick, 1000L);
  }

  private void offerRetry(String title) {
    panel.show(title, new String[] {"Choose another ROM", "Close game"}, new Runnable[] {() -> {
      // retry is only reached after an answer or a timeout, which is when the state allows it, and
      // it lets the next pick pass canSubmit.
      startup.retry();
      browser.show();
    }, this::onClose});
  }

  @Override
  public void onSystemPicker() {
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ROM);
  }

  @Override
  public void onStorageAccess() {
    startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:" + getPackageName())), STORAGE_ACCESS);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the settings screen the locations show again, so granted access counts at once.
    if (requestCode != PICK_ROM || resultCode != RESULT_OK) {
      // Any result but a successful pick, including the return from the all-files-access settings
      // or a cancelled picker, shows the locations again.
      browser.show();
      return;
    }
    // The picked document is copied into the data root, where the game can read it as a file.
    File copy = new File(dataRoot, "picked.rom");
    try (InputStream document = getContentResolver().openInputStream(data.getData())) {
      Files.copy(document, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException unreadable) {
      // An unreadable document returns to the locations without starting an attempt.
      browser.show();
      return;
    }
    onRom(copy);
  }

  @Override
  public void onClose() {
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Stops a pending tick from running after the activity is gone.
    handler.removeCallbacksAndMessages(null);
    if (browser != null) browser.dismiss();
    super.onDestroy();
  }
}

/*
 * Drives SteamFrameActivity on Robolectric with native graphics. Keys are sent through
 * SteamFrameLauncher.press, and each result is checked by comparing the screen bitmap with a frame
 * that a fresh SteamFrameSetupPanel renders for the expected menu. Shared storage is a temporary
 * folder with a Download directory, so the first location lists the ROMs placed there. ROMs are
 * four header bytes and one more byte, judged by the SteamFrameGame on the classpath.
 */
package com.obsalia.sm64coopdxvr;

import static com.obsalia.sm64coopdxvr.SteamFrameLauncher.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each job through the launcher activity, read off the pixels that it puts on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class SteamFrameActivityTest {
  /**
   * The locations as the panel lists them: Storage access is index 3, the system picker index 4
   * and Close game index 5, which the down-press counts below rely on.
   */
  private static final String[] LOCATIONS = {"Downloads", "Shared storage", "SM64 app files",
      "Storage access", "System picker (Android panel)", "Close game"};
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  private File downloads;

  @Before
  public void setUp() throws IOException {
    File shared = folder.newFolder("shared");
    SteamFrameLauncher.useStorage(shared.toPath());
    downloads = new File(shared, "Download");
    downloads.mkdirs();
  }

  private static SteamFrameActivity launch() {
    return Robolectric.buildActivity(SteamFrameActivity.class).setup().get();
  }

  /** A ROM headed as a big-endian .z64 image when good, as a byte-swapped one otherwise. */
  private static File rom(File file, boolean good) throws IOException {
    // 80 37 12 40 is the header the game accepts; the swapped order is rejected. The trailing byte
    // makes each file longer than its header.
    Files.write(file.toPath(), good ? new byte[] {(byte) 0x80, 0x37, 0x12, 0x40, 1}
        : new byte[] {0x37, (byte) 0x80, 0x40, 0x12, 1});
    return file;
  }

  /** The screen must hold what the panel draws for this menu with its first entry selected. */
  private static void assertScreen(SteamFrameActivity activity, String title, String... names) {
    // The reference frame comes from a second panel with empty actions. A fresh show selects the
    // first entry, so the comparison also fails if the activity's selection has moved.
    int[][] expected = new int[1][];
    new SteamFrameSetupPanel((pixels, generation) -> expected[0] = pixels)
        .show(title, names, new Runnable[names.length]);
    // 1024 * 768 = 786,432 pixels, the whole frame read row by row with a stride of 1024.
    int[] shown = new int[1024 * 768];
    Bitmap screen = SteamFrameLauncher.screen(activity);
    screen.getPixels(shown, 0, 1024, 0, 0, 1024, 768);
    assertArrayEquals(expected[0], shown);
  }

  @Test
  public void launchShowsTheLocations() {
    assertScreen(launch(), "Select your SM64 US .z64 ROM", LOCATIONS);
  }

  @Test
  public void pickingAnAcceptedRomHandsTheScreenToTheGame() throws IOException {
    rom(new File(downloads, "good.z64"), true);
    SteamFrameActivity activity = launch();
    // A opens Downloads, whose only entry is good.z64; R2 then selects it, because the activity
    // treats A, X and R2 alike.
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    press(activity, KeyEvent.KEYCODE_BUTTON_R2);
    assertScreen(activity, "Starting SM64 VR");
    // A second attempt would be rejected and offer another ROM; none may begin.
    activity.onRom(rom(folder.newFile("bad.z64"), false));
    // On the empty starting menu X does nothing, so the screen must stay unchanged.
    press(activity, KeyEvent.KEYCODE_BUTTON_X);
    assertScreen(activity, "Starting SM64 VR");
  }

  @Test
  public void rejectedRomOffersAnother() throws IOException {
    rom(new File(downloads, "bad.z64"), false);
    SteamFrameActivity activity = launch();
    // The first A opens Downloads and the second submits bad.z64; idling in press delivers the
    // rejection.
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    assertScreen(activity, "ROM not accepted", "Choose another ROM", "Close game");
    // Choose another ROM is the first entry, so A calls retry and shows the locations again.
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    assertScreen(activity, "Select your SM64 US .z64 ROM", LOCATIONS);
  }

  @Test
  public void symlinkOutOfTheLocationIsNotSubmitted() throws IOException {
    // The link lies inside Downloads but points outside it, so the browser does not submit it and
    // goes back to the locations.
    Files.createSymbolicLink(new File(downloads, "escape.z64").toPath(),
        rom(folder.newFile("outside.z64"), true).toPath());
    SteamFrameActivity activity = launch();
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    assertScreen(activity, "Select your SM64 US .z64 ROM", LOCATIONS);
  }

  @Test
  public void storageFailureShowsItsMessageAndCloses() {
    Context context = RuntimeEnvironment.getApplication();
    // A remembered data root outside the app directories makes SteamFrameStorage.select throw, and
    // its message becomes the panel title.
    context.getSharedPreferences("steam_frame_startup", Context.MODE_PRIVATE).edit()
        .putString("data_root", folder.getRoot().getPath()).commit();
    SteamFrameActivity activity = launch();
    assertScreen(activity, "The saved app data location is unavailable. Restore its storage"
        + " and relaunch; saves have not been moved.", "Close game");
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void closeGameFinishes() {
    SteamFrameActivity activity = launch();
    // Nine downs from index 0 stop at the last entry, Close game at index 5, because the panel
    // clamps.
    for (int i = 0; i < 9; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void systemPickerCopiesTheDocumentIntoTheDataRootAndSubmitsIt() throws IOException {
    SteamFrameActivity activity = launch();
    // Four downs reach index 4, the system picker.
    for (int i = 0; i < 4; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri document = Uri.parse("content://documents/rom");
    shadowOf(activity.getContentResolver()).registerInputStream(document,
        new FileInputStream(rom(folder.newFile("served.z64"), true)));
    // receiveResult calls onActivityResult, and idling runs the answer the game posted to the main
    // looper.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    shadowOf(Looper.getMainLooper()).idle();
    assertScreen(activity, "Starting SM64 VR");
    // On a first launch the data root is the external files directory, and picked.rom must be its
    // only file.
    assertEquals(1, activity.getExternalFilesDir(null).list().length);
  }

  @Test
  public void backFromStorageAccessShowsTheLocations() {
    SteamFrameActivity activity = launch();
    // Three downs reach index 3, Storage access.
    for (int i = 0; i < 3; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
    press(activity, KeyEvent.KEYCODE_BUTTON_A);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    assertEquals("package:com.obsalia.sm64coopdxvr", settings.getDataString());
    // A cancelled return must still show the locations again.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertScreen(activity, "Select your SM64 US .z64 ROM", LOCATIONS);
  }
}

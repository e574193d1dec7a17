/*
 * Tests SteamFrameRomBrowser on a plain Activity. The listener records each callback by name, so
 * the order of calls can be asserted. setUp points shared storage at a temporary folder and opens
 * the locations, so every test begins at that dialog.
 */
package com.obsalia.sm64coopdxvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A plain Activity is no Presenter, so the browser speaks through dialogs. */
@RunWith(RobolectricTestRunner.class)
public final class SteamFrameRomBrowserTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  private final List<String> calls = new ArrayList<>();
  private File downloads;
  private SteamFrameRomBrowser browser;

  @Before
  public void setUp() throws IOException {
    File shared = folder.newFolder("shared");
    SteamFrameLauncher.useStorage(shared.toPath());
    downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    browser = new SteamFrameRomBrowser(activity, new SteamFrameRomBrowser.Listener() {
      @Override public void onRom(File file) { calls.add(file.getName()); }
      @Override public void onSystemPicker() { calls.add("picker"); }
      @Override public void onStorageAccess() { calls.add("access"); }
      @Override public void onClose() { calls.add("close"); }
    });
    browser.show();
  }

  /**
   * Each step is read from the most recently shown dialog.
   */
  private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  private static String[] items() {
    CharSequence[] items = shadowOf(dialog()).getItems();
    String[] names = new String[items.length];
    for (int i = 0; i < items.length; i++) names[i] = items[i].toString();
    return names;
  }

  /**
   * Clicks a dialog button, then idles the main looper so that work the click posted has run.
   */
  private static void press(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void locationsOfferAccessPickerAndClose() {
    // Only the three locations are items; access, picker and close sit on the positive, neutral
    // and negative buttons.
    assertArrayEquals(new String[] {"Downloads", "Shared storage", "SM64 app files"}, items());
    press(DialogInterface.BUTTON_POSITIVE);
    // A button press closes the dialog, so show reopens the locations before the next button is
    // tried.
    browser.show();
    press(DialogInterface.BUTTON_NEUTRAL);
    browser.show();
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(List.of("access", "picker", "close"), calls);
  }

  @Test
  public void listsFoldersFirstThenRomNamesAndStaysInsideTheLocation() throws IOException {
    new File(downloads, "zeta").mkdirs();
    // Mario.Z64 sits in the zeta subfolder; notes.txt has no ROM extension and must not be listed.
    for (String name : new String[] {"Beta.ROM", "alpha.z64", "notes.txt", "zeta/Mario.Z64"}) {
      new File(downloads, name).createNewFile();
    }
    shadowOf(dialog()).clickOnItem(0);
    // Folders come first in brackets, then ROM names sorted without regard to case, alpha before
    // Beta. The .ROM and .z64 extensions match in either case.
    assertArrayEquals(new String[] {"[zeta]", "alpha.z64", "Beta.ROM"}, items());
    shadowOf(dialog()).clickOnItem(0);
    // Inside a folder, [..] is the first item and leads back up.
    assertArrayEquals(new String[] {"[..]", "Mario.Z64"}, items());
    // Going back up to Downloads, then choosing item 1, alpha.z64, reports that file to onRom.
    shadowOf(dialog()).clickOnItem(0);
    shadowOf(dialog()).clickOnItem(1);
    assertEquals(List.of("alpha.z64"), calls);
  }

  @Test
  public void symlinkOutOfTheLocationReturnsToTheLocations() throws IOException {
    // The link escapes the location, so selecting it reports nothing and the locations dialog
    // returns.
    Files.createSymbolicLink(new File(downloads, "escape.z64").toPath(),
        folder.newFile("outside.z64").toPath());
    shadowOf(dialog()).clickOnItem(0);
    shadowOf(dialog()).clickOnItem(0);
    assertEquals(List.of(), calls);
    assertEquals("Downloads", items()[0]);
  }

  @Test
  public void unreadableLocationOffersAccess() {
    // Deleting the Downloads folder makes the first location unreadable; the dialog's positive
    // button then asks for storage access.
    downloads.delete();
    shadowOf(dialog()).clickOnItem(0);
    assertEquals("This location is not readable", shadowOf(dialog()).getTitle().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("access"), calls);
  }
}

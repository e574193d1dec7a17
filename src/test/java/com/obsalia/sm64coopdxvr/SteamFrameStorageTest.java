/*
 * Tests SteamFrameStorage.select against Robolectric's app directories and the steam_frame_startup
 * preferences, where the chosen root is kept under data_root.
 */
package com.obsalia.sm64coopdxvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class SteamFrameStorageTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences =
      context.getSharedPreferences("steam_frame_startup", Context.MODE_PRIVATE);

  // Stands for a device whose external app storage is missing.
  private final Context noExternal = new ContextWrapper(context) {
    @Override
    public File getExternalFilesDir(String type) {
      return null;
    }
  };

  @Test
  public void firstLaunchRemembersExternalStorage() throws IOException {
    File external = context.getExternalFilesDir(null).getCanonicalFile();
    // select returns the canonical external files directory and stores its path; a second call
    // gives the same directory.
    assertEquals(external, SteamFrameStorage.select(context));
    assertEquals(external.getPath(), preferences.getString("data_root", null));
    assertEquals(external, SteamFrameStorage.select(context));
  }

  @Test
  public void rememberedRootOutsideTheAppDirectoriesThrows() throws IOException {
    String elsewhere = context.getCacheDir().getCanonicalPath();
    preferences.edit().putString("data_root", elsewhere).commit();
    // The app's own cache directory is still refused; select throws and leaves the remembered
    // value in place.
    assertThrows(IOException.class, () -> SteamFrameStorage.select(context));
    assertEquals(elsewhere, preferences.getString("data_root", null));
  }

  @Test
  public void missingExternalStorageFallsBackOnlyOnAFreshInstall() throws IOException {
    // With no external storage and nothing remembered, a fresh install falls back to the internal
    // files directory.
    assertEquals(context.getFilesDir().getCanonicalFile(), SteamFrameStorage.select(noExternal));
    preferences.edit().clear().commit();
    // Raising lastUpdateTime makes the package look updated rather than freshly installed. With
    // nothing remembered and no external storage, select then throws instead of falling back.
    shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime += 1000L;
    assertThrows(IOException.class, () -> SteamFrameStorage.select(noExternal));
  }
}

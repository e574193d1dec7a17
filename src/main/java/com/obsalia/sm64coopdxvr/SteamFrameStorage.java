/*
 * Chooses and remembers the directory for app data. A saved path is reused only if it canonically
 * equals the internal or external files directory and is writable; otherwise this throws rather
 * than choosing again. On first use it prefers external storage. It falls back to internal storage
 * only when firstInstallTime equals lastUpdateTime, and then persists the choice.
 */
package com.obsalia.sm64coopdxvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class SteamFrameStorage {
    static File select(Context context) throws IOException {
        SharedPreferences preferences =
                context.getSharedPreferences("steam_frame_startup", Context.MODE_PRIVATE);
        String selectedPath = preferences.getString("data_root", null);
        File internal = context.getFilesDir();
        File external = context.getExternalFilesDir(null);
        if (selectedPath != null) {
            // Canonical forms make paths through symlinks or ".." compare equal to the approved
            // directories.
            File selected = new File(selectedPath).getCanonicalFile();
            boolean approved = selected.equals(internal.getCanonicalFile())
                    || (external != null && selected.equals(external.getCanonicalFile()));
            if (!approved) {
                throw new IOException(
                        "The saved app data location is unavailable. Restore its storage"
                                + " and relaunch; saves have not been moved.");
            }
            checkWritable(selected);
            return selected;
        }
        File selected;
        try {
            if (external == null) throw new IOException("External app storage unavailable");
            checkWritable(external);
            selected = external.getCanonicalFile();
        } catch (IOException unavailable) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // Any update since install means the fallback is refused rather than switching
                // silently to internal storage.
                if (packageInfo.lastUpdateTime != packageInfo.firstInstallTime) {
                    throw new IOException(
                            "Existing app storage is unavailable. Restore external app storage"
                                    + " and relaunch; no saves were moved.",
                            unavailable);
                }
            } catch (PackageManager.NameNotFoundException cannotVerify) {
                throw new IOException("Could not verify the existing app data location",
                        cannotVerify);
            }
            checkWritable(internal);
            selected = internal.getCanonicalFile();
        }
        // commit() writes synchronously and reports failure; a failed write throws, so the next
        // launch cannot silently choose again.
        if (!preferences.edit().putString("data_root", selected.getPath()).commit()) {
            throw new IOException("Could not remember the app data location");
        }
        return selected;
    }

    private static void checkWritable(File directory) throws IOException {
        // Creates a missing directory; a null directory or a failed mkdirs throws.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("App data directory unavailable");
        }
        // Writing one byte to a temp file checks that writes really succeed. If delete fails,
        // deleteOnExit is the fallback.
        File probe = File.createTempFile("sm64-storage-", ".tmp", directory);
        try (FileOutputStream stream = new FileOutputStream(probe)) {
            stream.write(0);
        } finally {
            if (!probe.delete()) probe.deleteOnExit();
        }
    }
}

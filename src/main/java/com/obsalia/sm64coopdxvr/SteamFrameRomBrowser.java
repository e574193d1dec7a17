/*
 * Lets the user pick a ROM file by walking directories from up to three starting locations, using
 * the activity's own panel menu when it implements Presenter and AlertDialogs otherwise. show()
 * lists the locations plus escape actions, and picking a location calls showDirectory with that
 * folder as both the current directory and the root it must stay inside. showDirectory lists
 * subfolders and files with ROM-like extensions. Each pick descends, goes up, or hands a file to
 * Listener.onRom once its canonical path is confirmed to be under the root. Each screen dismisses
 * the previous dialog first, so at most one dialog is held in the dialog field.
 */
package com.obsalia.sm64coopdxvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class SteamFrameRomBrowser {
  /**
   * Receives each outcome the user can pick: a ROM file, the system picker, a storage-access
   * request or closing; the browser only calls these and leaves what happens next to the listener.
   */
  interface Listener {
    void onRom(File file);
    void onSystemPicker();
    void onStorageAccess();
    void onClose();
  }
  /** Optional menu presenter; activities implementing it get a panel menu instead of dialogs. */
  interface Presenter {
    void showSteamFrameMenu(String title, String[] names, Runnable[] actions);
  }
  private final Activity activity;
  private final File appFiles;
  private final Listener listener;
  /**
   * Dialog shown by the non-Presenter path; it stays null while the Presenter path is in use.
   */
  private AlertDialog dialog;

  /**
   * getExternalFilesDir can return null, and show() then offers only the two shared locations.
   */
  SteamFrameRomBrowser(Activity activity, Listener listener) {
    this(activity, activity.getExternalFilesDir(null), listener);
  }

  // Allows supplying the app files location explicitly.
  SteamFrameRomBrowser(Activity activity, File appFiles, Listener listener) {
    this.activity = activity;
    this.appFiles = appFiles;
    this.listener = listener;
  }

  /**
   * Works when nothing is showing; clearing the field keeps a later call from acting on an old
   * dialog.
   */
  void dismiss() {
    if (dialog != null) dialog.dismiss();
    dialog = null;
  }

  void show() {
    dismiss();
    // Nothing is built for an activity that is finishing.
    if (activity.isFinishing()) return;
    ArrayList<File> locations = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    locations.add(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS));
    labels.add("Downloads");
    locations.add(Environment.getExternalStorageDirectory());
    labels.add("Shared storage");
    // With appFiles present there are three locations, otherwise two; list indexes line up with
    // labels.
    if (appFiles != null) {
      locations.add(appFiles);
      labels.add("SM64 app files");
    }
    // labels and actions are parallel lists, with locations first and the three escape entries
    // after them, so with appFiles there are six entries in total.
    if (activity instanceof Presenter) {
      ArrayList<Runnable> actions = new ArrayList<>();
      for (File location : locations) {
        // The location is passed as both directory and root, so browsing starts at the top of the
        // allowed tree.
        actions.add(() -> showDirectory(location, location));
      }
      labels.add("Storage access");
      actions.add(listener::onStorageAccess);
      labels.add("System picker (Android panel)");
      actions.add(listener::onSystemPicker);
      labels.add("Close game");
      actions.add(listener::onClose);
      ((Presenter) activity).showSteamFrameMenu(
              "Select your SM64 US .z64 ROM",
              labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
      return;
    }
    // The location list becomes the dialog items and the three escape actions become its buttons;
    // setCancelable(false) means back or outside taps cannot close it without a choice.
    dialog = new AlertDialog.Builder(activity)
            .setTitle("Select SM64 US ROM — choose a location")
            .setItems(labels.toArray(new String[0]),
                    (d, which) -> showDirectory(locations.get(which),
                            locations.get(which)))
            .setPositiveButton("Storage access",
                    (d, w) -> listener.onStorageAccess())
            .setNeutralButton("System picker", (d, w) -> listener.onSystemPicker())
            .setNegativeButton("Close", (d, w) -> listener.onClose())
            .setCancelable(false)
            .show();
  }

  /**
   * directory is the folder to list, and location is the root that bounds every step down or up.
   */
  private void showDirectory(File directory, File location) {
    dismiss();
    if (activity.isFinishing()) return;
    File[] children = null;
    try {
      String root = location.getCanonicalPath();
      String here = directory.getCanonicalPath();
      // Canonical paths resolve symlinks and "..". Appending the separator stops a sibling such as
      // "/x/Download2" from passing as inside "/x/Download". A directory outside the root sends
      // the user back to the location list.
      if (!here.equals(root) && !here.startsWith(root + File.separator)) {
        show();
        return;
      }
      // listFiles returns null for an unreadable folder, and an exception also leaves children
      // null; both lead to the unreadable screen.
      children = directory.listFiles(child ->
              child.isDirectory() || isRomName(child.getName()));
    } catch (Exception ignored) {
    }
    if (children == null) {
      if (activity instanceof Presenter) {
        ((Presenter) activity).showSteamFrameMenu(
                "Location unreadable — choose access or another location",
                new String[]{"Storage access", "Locations",
                        "System picker (Android panel)", "Close game"},
                new Runnable[]{listener::onStorageAccess, this::show,
                        listener::onSystemPicker, listener::onClose});
        return;
      }
      dialog = new AlertDialog.Builder(activity)
              .setTitle("This location is not readable")
              .setMessage("Use Storage access to allow file browsing, choose "
                      + "the system picker, or place your supported US .z64 "
                      + "ROM in the app's files directory. No ROM is included "
                      + "with the game.")
              .setPositiveButton("Storage access",
                      (d, w) -> listener.onStorageAccess())
              .setNeutralButton("Locations", (d, w) -> show())
              .setNegativeButton("System picker", (d, w) -> listener.onSystemPicker())
              .setCancelable(false)
              .show();
      return;
    }
    // Folders sort first because false orders before true, then names sort case-insensitively:
    // [b.z64, A, a.bin] becomes [A], a.bin, b.z64.
    Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory())
            .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
    // Effectively final copy so the click lambda can index it.
    File[] entries = children;
    // canUp is false only at the root, so "[..]" can never climb above it. When it is present it
    // takes index 0 and shifts every child by one: 3 children give 4 labels, with child i at
    // labels[i + 1].
    boolean canUp = !directory.equals(location);
    String[] labels = new String[children.length + (canUp ? 1 : 0)];
    int offset = canUp ? 1 : 0;
    if (canUp) labels[0] = "[..]";
    for (int i = 0; i < children.length; i++) {
      labels[i + offset] = children[i].isDirectory()
              ? "[" + children[i].getName() + "]" : children[i].getName();
    }
    if (activity instanceof Presenter) {
      ArrayList<String> labelList = new ArrayList<>(Arrays.asList(labels));
      ArrayList<Runnable> actions = new ArrayList<>();
      if (canUp) actions.add(() -> showDirectory(directory.getParentFile(), location));
      // Each child goes through select(), which checks its canonical path against the root again
      // before descending or accepting it.
      for (File child : children) actions.add(() -> select(child, location));
      labelList.add("Locations");
      actions.add(this::show);
      labelList.add("Storage access");
      actions.add(listener::onStorageAccess);
      labelList.add("Close game");
      actions.add(listener::onClose);
      ((Presenter) activity).showSteamFrameMenu(directory.getAbsolutePath(),
              labelList.toArray(new String[0]), actions.toArray(new Runnable[0]));
      return;
    }
    dialog = new AlertDialog.Builder(activity)
            .setTitle(directory.getAbsolutePath() + (children.length == 0
                    ? " — no ROM files" : ""))
            .setItems(labels, (d, which) -> {
              if (canUp && which == 0) {
                showDirectory(directory.getParentFile(), location);
                return;
              }
              // which - offset maps the clicked item back into the sorted entries.
              File selected = entries[which - offset];
              if (selected.isDirectory()) {
                showDirectory(selected, location);
              } else {
                try {
                  String root = location.getCanonicalPath();
                  String file = selected.getCanonicalPath();
                  // A file must be strictly below the root. A file whose canonical path resolves
                  // elsewhere, for example through a symlink, returns the user to the location
                  // list.
                  if (!file.startsWith(root + File.separator)) {
                    show();
                    return;
                  }
                } catch (Exception e) {
                  show();
                  return;
                }
                listener.onRom(selected);
              }
            })
            .setPositiveButton("Locations", (d, w) -> show())
            .setNeutralButton("Storage access", (d, w) -> listener.onStorageAccess())
            .setNegativeButton("Close", (d, w) -> listener.onClose())
            .setCancelable(false)
            .show();
  }

  /**
   * Accepts the root itself or anything beneath it; any failure to resolve paths falls back to the
   * location list.
   */
  private void select(File file, File root) {
    try {
      String rootPath = root.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
        show();
        return;
      }
      if (file.isDirectory()) showDirectory(file, root);
      else listener.onRom(file);
    } catch (Exception ignored) {
      show();
    }
  }

  private static boolean isRomName(String name) {
    // Locale.ROOT keeps lowercasing independent of the device locale, so "GAME.Z64" matches ".z64"
    // everywhere.
    name = name.toLowerCase(Locale.ROOT);
    return name.endsWith(".z64") || name.endsWith(".n64")
            || name.endsWith(".v64") || name.endsWith(".rom")
            || name.endsWith(".bin");
  }
}

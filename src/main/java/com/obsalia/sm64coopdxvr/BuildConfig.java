package com.obsalia.sm64coopdxvr;

/** Generated during build. Defines debugging. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(
          "true"
  );
  public static final String APPLICATION_ID = "com.obsalia.sm64coopdxvr";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "0.9.26";
  /** True only for the Steam Frame target. */
  public static final boolean STEAM_FRAME = false;
}

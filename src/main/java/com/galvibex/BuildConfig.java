package com.galvibex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvibex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uberSocialFree";
  public static final String PACKAGE = "com.galvibex";
  public static final boolean CDM_AVAILABLE = true;
  public static final boolean IS_BETA_RELEASE = false;
  public static final int VERSION_CODE = 40926;
  public static final String VERSION_NAME = "4.2.18";
}

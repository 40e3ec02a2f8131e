package com.jalvetix.jalvetix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.offerum.offerum_mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "offerum";
  public static final int VERSION_CODE = 716;
  public static final String VERSION_NAME = "7.1.6";
  public static final boolean IS_PLANEO = false;
}

package com.ixretro.v2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixretro.v2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 590;
  public static final String VERSION_NAME = "5.2.6";
  public static final boolean DEV_ENV = Boolean.parseBoolean("false");
  public static final boolean VISUAL_LOG = Boolean.parseBoolean("false");
}

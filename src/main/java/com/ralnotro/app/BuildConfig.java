package com.ralnotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnotro.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.5.0 (b20261210a)";
  public static final String LICENSE_API = "https://api.example";
  public static final boolean USE_PLAY_BILLING = false;
  public static final String BUY_URL = "https://shop.example/#pricing";
}

package com.solrevik.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solrevik.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String NESHAN_MAP_API_KEY = "";
  public static final String NESHAN_SERVICE_API_KEY = "YOUR_NESHAN_SERVICE_API_KEY";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2.0";
}

package com.veldetec.autodev;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.veldetec.autodev";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String SERVER_BASE_URL = "https://www.server.example";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "0.1.51";
}

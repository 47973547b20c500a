package com.renvazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvazo.app";
  public static final String BUILD_TYPE = "release";
  public static final String API_URL = "https://api.example";
  public static final String BOT_USERNAME = "example_bot";
  public static final int FREE_SECONDS = 300;
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.14";
}

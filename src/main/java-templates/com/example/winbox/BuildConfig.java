package com.example.winbox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.winbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "4.0";
  // Fields from the variant
  public static final String S3_METADATA_URL;
  public static final String WEB_BASE_URL;
  public static final String ADMIN_BACKEND_URL;
  public static final String FCM_SERVER_URL;
  public static final boolean IS_DEV;
  public static final String ENCRYPTION_KEY;
  static {
    S3_METADATA_URL = "https://storage.example/winbox/pro/app-metadata.json";
    WEB_BASE_URL = "https://web.frontend.example/";
    ADMIN_BACKEND_URL = "https://admin.backend.example";
    FCM_SERVER_URL = "${fcm.server.url}";
    IS_DEV = false;
    ENCRYPTION_KEY = "REPLACE_WITH_KEY";
  }
}

package com.syvolin.mirrorlesscamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvolin.mirrorlesscamera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.1.3_20161118";
}

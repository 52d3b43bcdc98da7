package com.norrafen.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrafen.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11200;
  public static final String VERSION_NAME = "11.2";
}

package com.zaltavia.stocktonca;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavia.stocktonca";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "withReactBundle";
  public static final int VERSION_CODE = 2000003020;
  public static final String VERSION_NAME = "2.2.47";
}

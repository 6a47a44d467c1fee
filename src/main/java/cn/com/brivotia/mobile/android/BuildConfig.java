package cn.com.brivotia.mobile.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "cn.com.brivotia.mobile.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.2.0";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME_CODE = "进修学院移动安全中间件3.0.2.0_Android_build20250604";
}

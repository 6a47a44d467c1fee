package com.zxy.studentapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zxy.mlds.businessmanagesecuri.main";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5030706;
  public static final String VERSION_NAME = "5.3.7.6";
  public static final boolean LOG_SWITCH = false;public static final String UMENGID = "";public static final String WECHATID = "YOUR_WECHAT_APP_ID";public static final String WEIBOID = "";public static final String FACEID = "YOUR_FACE_LICENSE_ID";
}

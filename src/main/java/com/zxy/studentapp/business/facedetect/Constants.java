/*
 * Holds license names, request and result codes, and the result extra key shared by the
 * face-detection activities.
 */
package com.zxy.studentapp.business.facedetect;

/**
 * 常量
 */
public class Constants {

    //license
    public static String licenseID = "YOUR_FACE_LICENSE_ID";
    public static String licenseFileName = "idl-license.face-android";

    //activity返回码
    public static int LIVE_REQUEST = 1;
    /**
     * Value 3, not Activity.RESULT_OK (-1), so callers must compare against this constant.
     */
    public static int RESULT_OK = 3;
    //返回intent的result参数
    public static String RESULT_INTENT = "result";

}

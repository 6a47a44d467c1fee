package com.alritec.commonlib;

/**
 * Process-wide values set from JavaScript: the theme colours (transColor), the user token
 * (setToken, sent by HttpUtils as the Authorization header) and the backend address
 * (setBackendUrl). The colours start at the same defaults that transColor falls back to.
 */
public class GlobalConstants {

    public static int DEFAULT_IMG_COLOR = 0xff000000;
    public static int DEFAULT_TEXT_COLOR = 0xff000000;
    public static int DEFAULT_BG_COLOR = 0xffffffff;
    public static int DEFAULT_SCANNER_COLOR = 0xff43d2ad;
    public static int DEFAULT_SCANNER_PRE_COLOR = 0xff43d2ad;

    public static String token = "";
    public static String backendUrl = "";
}

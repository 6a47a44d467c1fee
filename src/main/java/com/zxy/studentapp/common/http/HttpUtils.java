package com.zxy.studentapp.common.http;

/**
 * The app's name for commonlib's HttpUtils: getInsatance, the requests and HttpCallback are
 * inherited, so both names reach the same client.
 */
public class HttpUtils extends com.alritec.commonlib.http.HttpUtils {

    private HttpUtils() {
    }
}

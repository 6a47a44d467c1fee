/*
 * Holds an error code, message and detail in static fields shared by every instance; toString
 * joins them as code:message:detail, for example 5:msg:null.
 */
package cn.com.brivotia.mobile.android;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * 错误信息
 *
 */
@Keep
public class IMSError {

    /**
     * 错误码
     */
    @Keep
    public static int errCode;

    /**
     * 错误消息
     */
    @Keep
    public static String errMessage;

    /**
     * 错误详情
     */
    @Keep
    public static String errDetail;

    @NonNull
    @Override
    public String toString() {
        return errCode + ":" + errMessage + ":" + errDetail;
    }
}

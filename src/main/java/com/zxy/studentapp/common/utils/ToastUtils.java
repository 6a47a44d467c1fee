package com.zxy.studentapp.common.utils;

/**
 * The app's name for commonlib's ToastUtils: show and showInMainThread are inherited.
 */
public class ToastUtils extends com.alritec.commonlib.utils.ToastUtils {

    private ToastUtils() {
    }
}

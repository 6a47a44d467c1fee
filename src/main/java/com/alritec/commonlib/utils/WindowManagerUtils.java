package com.alritec.commonlib.utils;

/**
 * commonlib's name for the app's WindowManagerUtils: fullScreen, smallScreen and inputResize are
 * inherited.
 */
public class WindowManagerUtils extends com.zxy.studentapp.common.utils.WindowManagerUtils {
}

package com.alritec.commonlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Times as the live servers write them ("yyyy-MM-dd HH:mm:ss", local time) and as the screens
 * show them.
 */
public class TimeUtils {

    /** "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 when the text is null or not in that form. */
    public static long transTime2Long(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String transTimeOnlyHourAndMinute(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
    }

    public static String transTimeToStrWithoutSecond(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(time);
    }
}

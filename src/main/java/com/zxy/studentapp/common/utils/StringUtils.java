package com.zxy.studentapp.common.utils;

import android.graphics.Color;

public class StringUtils {

    /** True for null and for "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A colour written in hex without '#' ("1a2b3c", or "801a2b3c" with alpha) as a colour int;
     * six digits are opaque.
     */
    public static int colorNumTrans(String hex) {
        return Color.parseColor("#" + hex);
    }

    /** The file name at the end of a URL, without query or fragment: ".../a/b.pdf?x=1" gives "b.pdf". */
    public static String getUrlName(String url) {
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

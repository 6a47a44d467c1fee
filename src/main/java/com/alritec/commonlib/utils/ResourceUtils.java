/*
 * Thin static wrappers that read a string, a dimension or a drawable from the given context's
 * resources by id.
 */
package com.alritec.commonlib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /** The dimension in pixels. */
    public static float getDimens(Context context, int id) {
        return context.getResources().getDimension(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        // ContextCompat picks the drawable lookup that suits the running platform version.
        return ContextCompat.getDrawable(context, id);
    }
}

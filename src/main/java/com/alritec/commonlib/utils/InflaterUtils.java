package com.alritec.commonlib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class InflaterUtils {

    /** Inflates a layout with no parent. */
    public static View inflater(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }
}

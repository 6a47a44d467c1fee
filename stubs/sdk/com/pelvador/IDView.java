/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the label that shows a user's
 * role in a room.
 */
package com.pelvador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IDView extends TextView {
    public IDView(Context context) {
        super(context);
    }

    public IDView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

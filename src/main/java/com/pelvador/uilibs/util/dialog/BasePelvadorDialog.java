package com.pelvador.uilibs.util.dialog;

import android.app.Dialog;
import android.content.Context;

import com.pelvador.uilibs.R;

/**
 * Dialog of the live screens: it closes only through its own buttons, so each one ends with an
 * answer.
 */
public class BasePelvadorDialog extends Dialog {
    public BasePelvadorDialog(Context context) {
        super(context, R.style.invited_dialog);
        setCancelable(false);
    }
}

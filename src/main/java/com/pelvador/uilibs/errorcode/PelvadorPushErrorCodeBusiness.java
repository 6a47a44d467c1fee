package com.pelvador.uilibs.errorcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.pelvador.business.ErrorCode;
import com.pelvador.uilibs.R;

/**
 * Tells the user why the broadcast from the phone could not start. An error of the live SDK comes
 * as "code:message", any other (the backend's) as its text. When the live is also broadcast from
 * the PC (live mode other than 1, the phone-only live), the user may watch it instead.
 */
public class PelvadorPushErrorCodeBusiness {
    /** live mode of a live that is broadcast from the phone only */
    public static final int LIVE_MODE_PHONE = 1;
    private final int liveMode;
    private final Activity activity;

    public interface Fallback {
        void run();
    }

    public PelvadorPushErrorCodeBusiness(int liveMode, Activity activity) {
        this.liveMode = liveMode;
        this.activity = activity;
    }

    public static String toMessage(int code, String msg) {
        return code + ":" + msg;
    }

    public void processErrorCode(String message, Fallback fallback) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.pelvador_push_error_title)
                .setMessage(describe(message))
                .setNegativeButton(R.string.pelvador_ok, null);
        if (liveMode != LIVE_MODE_PHONE && fallback != null) {
            builder.setPositiveButton(R.string.pelvador_push_error_watch, (dialog, which) -> fallback.run());
        }
        builder.show();
    }

    private String describe(String message) {
        if (TextUtils.isEmpty(message)) {
            return activity.getString(R.string.pelvador_action_error);
        }
        int colon = message.indexOf(':');
        if (colon > 0 && TextUtils.isDigitsOnly(message.substring(0, colon))) {
            int code = Integer.parseInt(message.substring(0, colon));
            if (code == ErrorCode.ERROR_LOGIN || code == ErrorCode.ERROR_INIT) {
                return activity.getString(R.string.pelvador_push_error_login);
            }
            return message.substring(colon + 1);
        }
        return message;
    }
}

/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): marks a webinar as started.
 */
package com.pelvador.vhss.network;

import android.text.TextUtils;

import com.pelvador.business.ErrorCode;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.vhss.CallBack;

public class ActivityNetworkRequest {
    public static void liveStart(String webinarId, String token, String startType, CallBack callBack) {
        VHInternalUtils.post(() -> {
            if (TextUtils.isEmpty(webinarId)) {
                callBack.onError(ErrorCode.ERROR_PARAM, ErrorCode.ERROR_PARAM_STR);
            } else {
                callBack.onSuccess(webinarId);
            }
        });
    }
}

/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): going on and off stage. The
 * stand-in room server lets a user speak only after the host invited them.
 */
package com.pelvador.vhss.network;

import com.pelvador.business.ErrorCode;
import com.pelvador.business.NewH5ImManager;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.vhss.CallBack;

public class InteractNetworkRequest {
    public static void speak(String roomId, CallBack callBack) {
        boolean invited = NewH5ImManager.getInstance().isInvited(roomId);
        VHInternalUtils.post(() -> {
            if (invited) {
                callBack.onSuccess(roomId);
            } else {
                callBack.onError(ErrorCode.ERROR_NOT_INVITED, ErrorCode.ERROR_NOT_INVITED_STR);
            }
        });
    }

    public static void ownerNoSpeak(String roomId, CallBack callBack) {
        NewH5ImManager.getInstance().endSpeak(roomId);
        VHInternalUtils.post(() -> callBack.onSuccess(roomId));
    }
}

/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): error delivery on the main thread.
 */
package com.pelvador.business;

import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.utils.VHInternalUtils;

public class PelvadorCallback {
    public static void ErrorCallback(RequestCallback callback, int code, String msg) {
        if (callback != null) {
            VHInternalUtils.post(() -> callback.onError(code, msg));
        }
    }
}

/*
 * Stand-in for the com.pelvador live SDK (no registry serves it).
 */
package com.pelvador.business.data.source;

import com.pelvador.business.data.WebinarInfo;

public interface WebinarInfoDataSource {
    interface LoadWebinarInfoCallback {
        void onWebinarInfoLoaded(String msg, WebinarInfo webinarInfo);

        void onError(int errorCode, String msg);
    }
}

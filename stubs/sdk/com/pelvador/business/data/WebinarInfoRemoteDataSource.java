/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): answers the interactive-info
 * request with the watch info that WebinarInfoRemote computes.
 */
package com.pelvador.business.data;

import com.pelvador.business.data.source.InteractiveDataSource;
import com.pelvador.business.data.source.WebinarInfoDataSource;

public class WebinarInfoRemoteDataSource {
    private static final WebinarInfoRemoteDataSource INSTANCE = new WebinarInfoRemoteDataSource();

    public static WebinarInfoRemoteDataSource getInstance() {
        return INSTANCE;
    }

    public void getInteractiveInfo(String webinarId, String userPaas, String userEmail, String verifyCode, String userId,
                                   InteractiveDataSource.InteractiveCallback callback) {
        WebinarInfoRemote.getInstance().getWatchWebinarInfo(false, webinarId, userPaas, userEmail, verifyCode, userId, "",
                new WebinarInfoDataSource.LoadWebinarInfoCallback() {
                    @Override
                    public void onWebinarInfoLoaded(String msg, WebinarInfo webinarInfo) {
                        callback.onSuccess(webinarInfo);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        callback.onError(errorCode, msg);
                    }
                });
    }
}

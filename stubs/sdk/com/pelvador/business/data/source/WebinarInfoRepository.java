/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the interactive info of a
 * webinar, read through the remote data source.
 */
package com.pelvador.business.data.source;

import com.pelvador.business.data.WebinarInfoRemoteDataSource;

public class WebinarInfoRepository {
    private static WebinarInfoRepository instance;
    private final WebinarInfoRemoteDataSource remote;

    private WebinarInfoRepository(WebinarInfoRemoteDataSource remote) {
        this.remote = remote;
    }

    public static synchronized WebinarInfoRepository getInstance(WebinarInfoRemoteDataSource remote) {
        if (instance == null) {
            instance = new WebinarInfoRepository(remote);
        }
        return instance;
    }

    public void getInteractiveInfo(String webinarId, String userPaas, String userEmail, String verifyCode, String userId,
                                   InteractiveDataSource.InteractiveCallback callback) {
        remote.getInteractiveInfo(webinarId, userPaas, userEmail, verifyCode, userId, callback);
    }
}

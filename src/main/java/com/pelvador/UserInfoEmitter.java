package com.pelvador;

import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.data.UserInfo;
import com.pelvador.uilibs.WatchParam;

import io.reactivex.ObservableEmitter;

/**
 * Turns the SDK's login answer into the param (then completes), or into an error with the SDK's
 * message.
 */
public class UserInfoEmitter implements PelvadorSDK.UserInfoCallback {
    private final WatchParam param;
    private final ObservableEmitter<WatchParam> emitter;

    public UserInfoEmitter(WatchParam param, ObservableEmitter<WatchParam> emitter) {
        this.param = param;
        this.emitter = emitter;
    }

    @Override
    public void onSuccess(UserInfo userInfo) {
        emitter.onNext(param);
        emitter.onComplete();
    }

    @Override
    public void onError(int errorCode, String msg) {
        emitter.onError(new Throwable(msg));
    }
}

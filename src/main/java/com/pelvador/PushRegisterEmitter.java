/*
 * Bridges a callback-style webinar info load into an RxJava emitter: a success emits the filled
 * param and completes, a failure ends the stream with an error.
 */
package com.pelvador;

import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business.data.source.WebinarInfoDataSource;
import com.pelvador.uilibs.PushParam;
import com.pelvador.uilibs.errorcode.PelvadorPushErrorCodeBusiness;

import io.reactivex.ObservableEmitter;

/**
 * Turns the SDK's broadcast webinar info into the param (then completes), or into an error whose
 * message PelvadorPushErrorCodeBusiness reads ("code:message").
 */
public class PushRegisterEmitter implements WebinarInfoDataSource.LoadWebinarInfoCallback {
    private final PushParam param;
    private final ObservableEmitter<PushParam> emitter;

    public PushRegisterEmitter(PushParam param, ObservableEmitter<PushParam> emitter) {
        this.param = param;
        this.emitter = emitter;
    }

    @Override
    public void onWebinarInfoLoaded(String msg, WebinarInfo webinarInfo) {
        // The param is filled in place, so the subscriber gets the same object passed to the
        // constructor.
        param.webinarInfo = webinarInfo;
        emitter.onNext(param);
        emitter.onComplete();
    }

    @Override
    public void onError(int errorCode, String msg) {
        // The error is a plain Throwable whose message toMessage builds from the code and text.
        emitter.onError(new Throwable(PelvadorPushErrorCodeBusiness.toMessage(errorCode, msg)));
    }
}

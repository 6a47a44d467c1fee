/*
 * Connects a host app to the live SDK. Each entry point parses a JSON string into
 * PelvadorDetailInfo, builds a WatchParam or PushParam from it, logs in through PelvadorSDK, then
 * opens WatchActivity or BroadcastActivity. The SDK callbacks are wrapped in RxJava Observables
 * whose results are delivered on the main thread before the activity starts. Watching logs in with
 * the current user's id directly. Pushing first fetches an access record from the server, which
 * decides the login id, then requests broadcast info. register initialises the SDK that these
 * later calls use.
 */
package com.pelvador.uilibs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelvador.PushRegisterEmitter;
import com.pelvador.UserInfoEmitter;
import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.data.WebinarInfoRemote;
import com.pelvador.httpclient.api.VHNetApi;
import com.pelvador.httpclient.core.VHGlobalConfig;
import com.pelvador.uilibs.bean.PelvadorDetailInfo;
import com.pelvador.uilibs.bean.PelvadorPWDResultBean;
import com.pelvador.uilibs.broadcast.BroadcastActivity;
import com.pelvador.uilibs.errorcode.PelvadorPushErrorCodeBusiness;
import com.pelvador.uilibs.util.PelvadorUtil;
import com.pelvador.uilibs.watch.WatchActivity;
import com.alritec.commonlib.businessbridge.live.LivePelvadorBusinessInter;
import com.alritec.commonlib.businessbridge.live.LivePelvadorMessagerInter;
import com.alritec.commonlib.utils.GsonInstance;
import com.alritec.commonlib.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

/**
 * 视吧业务核心
 */

public class PelvadorLauncherImpl implements LivePelvadorBusinessInter {
    @Override
    public void register(Context context, String appId, String appSecretKey) {
        // Network and SDK logging are both off. The network config is applied before
        // PelvadorSDK.init.
        VHGlobalConfig config = new VHGlobalConfig.Builder().setEnableLog(false).setLogTag("saas_50")
                .setVHNetLogCallback((level, message) -> Log.i("url message", message))
                .build();
        VHNetApi.getNetApi().setGlobalConfig(config);
        PelvadorSDK.setLogEnable(false);
        PelvadorSDK.init(context, appId, appSecretKey);
    }

    /**
     * Opens live watching in mode 1. The messager is stored on
     * PelvadorMessageInstance.getInstance() before login starts.
     */
    @Override
    public void startPcWatch(Context context, String dataJson, LivePelvadorMessagerInter iPelvadorMessager) {
        // The messager is set only when non-null; otherwise setLivePelvadorMessagerInter is not
        // called.
        PelvadorDetailInfo pelvadorDetailInfo = GsonInstance.getIntance().fromJson(dataJson, PelvadorDetailInfo.class);
        if (iPelvadorMessager != null) {
            //设置消息接口
            PelvadorMessageInstance.getInstance().setLivePelvadorMessagerInter(iPelvadorMessager);
        }
        WatchParam watchParam = provideWatchParam(pelvadorDetailInfo);
        watchBusiness(watchParam, context, 1);
    }

    /**
     * Same flow as startPcWatch, but it passes mode 2, which reaches WatchActivity as the type
     * extra.
     */
    @Override
    public void startWatchPlayBack(Context context, String dataJson, LivePelvadorMessagerInter iPelvadorMessager) {
        PelvadorDetailInfo pelvadorDetailInfo = GsonInstance.getIntance().fromJson(dataJson, PelvadorDetailInfo.class);
        if (iPelvadorMessager != null) {
            //设置消息接口
            PelvadorMessageInstance.getInstance().setLivePelvadorMessagerInter(iPelvadorMessager);
        }
        WatchParam watchParam = provideWatchParam(pelvadorDetailInfo);
        watchBusiness(watchParam, context, 2);

    }

    /**
     * Same as startPcWatch with mode 1, but it leaves the message interface untouched.
     */
    @Override
    public void startAppWatch(Context context, String dataJson) {
        PelvadorDetailInfo pelvadorDetailInfo = GsonInstance.getIntance().fromJson(dataJson, PelvadorDetailInfo.class);
        WatchParam watchParam = provideWatchParam(pelvadorDetailInfo);
        watchBusiness(watchParam, context, 1);
    }

    //观看业务

    @SuppressLint("CheckResult")
    private void watchBusiness(WatchParam watchParam, Context context, int mode) {
        // The mode is forwarded as the type extra: 1 from startPcWatch and startAppWatch, 2 from
        // startWatchPlayBack. On failure a toast shows the error message and the SDK session is
        // logged out.
        watchBusiness(watchParam, context).subscribe(liveWatchParam -> {
            Intent intent = new Intent(context, WatchActivity.class);
            intent.putExtra("param", liveWatchParam);
            intent.putExtra("type", mode);
            context.startActivity(intent);
        }, throwable -> {
            ToastUtils.showInMainLooper(throwable.getMessage(), context);
            loginOut();
        });

    }

    //推流业务

    @SuppressLint("CheckResult")
    @Override
    public void startAppPush(Context context, String data, LivePelvadorMessagerInter iPelvadorMessager) {

        PelvadorDetailInfo detailInfo = GsonInstance.getIntance().fromJson(data, PelvadorDetailInfo.class);
        PushParam pushParam = providePushParam(detailInfo);
        String baseUrl = pushParam.pelvadorDetailInfo.getPelvadorAccessUrl().concat("?id=").concat(pushParam.pelvadorDetailInfo.getId());

        // A master class id switches identity from 2 to 3 and adds classId. For example, access
        // URL U, id 7 and class c give U?id=7&identity=3&classId=c, while no class id gives
        // U?id=7&identity=2.
        if (detailInfo.getMasterClassId() != null) {
            baseUrl = baseUrl.concat("&identity=").concat("" + 3).concat("&classId=").concat(detailInfo.getMasterClassId());
        } else {
            baseUrl = baseUrl.concat("&identity=").concat("" + 2);
        }
        // The access response is parsed for a password. If it is empty, the filter drops the item,
        // so the chain ends with no login, no activity and no error callback.
        new RequestController().access(context, baseUrl)
                .map(s -> GsonInstance.getIntance().fromJson(s, PelvadorPWDResultBean.class))
                .filter(pelvadorPWDResultBean -> detailInfo != null && !TextUtils.isEmpty(pelvadorPWDResultBean.getPelvadorPassword()))
                .flatMap(new Function<PelvadorPWDResultBean, Observable<WatchParam>>() {

                    @Override
                    public Observable<WatchParam> apply(PelvadorPWDResultBean pelvadorPWDResultBean) throws Exception {

                        // When the server returns no third-party user id, the login id falls back
                        // to the AppID from the detail info.
                        if (TextUtils.isEmpty(pelvadorPWDResultBean.getPelvadorThirdUserId())) {
                            pushParam.loginThirdId = pushParam.pelvadorDetailInfo.getAppID();
                        } else {
                            pushParam.loginThirdId = pelvadorPWDResultBean.getPelvadorThirdUserId();
                        }
                        // The same PushParam object is passed to the login here and later sent to
                        // BroadcastActivity as the param extra.
                        return pwdLogin(pushParam);
                    }
                }).flatMap(liveWatchParam -> pushBusiness(pushParam)).subscribe(livePushParam -> {
            Intent intent = new Intent(context, BroadcastActivity.class);
            intent.putExtra("param", pushParam);
            intent.putExtra("webinarInfo", livePushParam.webinarInfo);
            context.startActivity(intent);
        }, throwable -> {
            String message = throwable.getMessage();
            // Errors go to PelvadorPushErrorCodeBusiness with the live mode, whose fallback opens PC
            // watch with the same data. A non-Activity context gets no error handling.
            int liveMode = detailInfo.getPelvadorExtendInfo().getLiveMode();
            if (context instanceof Activity) {
                new PelvadorPushErrorCodeBusiness(liveMode, (Activity) context)
                        .processErrorCode(message, () -> startPcWatch(context, data, iPelvadorMessager));
            }
        });


    }

    //推流请求
    private Observable<PushParam> pushBusiness(PushParam param) {
        // Requests broadcast webinar info with the fixed token from providePushParam, the email
        // from PelvadorUtil and the SDK user id. PushRegisterEmitter forwards the SDK callback to
        // the emitter, and results are observed on the main thread.
        return Observable.create((ObservableEmitter<PushParam> emitter) -> {
            WebinarInfoRemote.getInstance().getBroadcastWebinarInfo(param.broId, param.broToken,
                    param.loginName, PelvadorUtil.getEmail(param), PelvadorSDK.getUserId(), new PushRegisterEmitter(param, emitter));
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same body as the two-argument watchBusiness; it is called only from the push flow in
     * startAppPush.
     */
    private Observable<WatchParam> pwdLogin(WatchParam param) {
        return Observable.create((ObservableEmitter<WatchParam> emitter) -> PelvadorSDK.loginByThirdId(param.loginThirdId, param.loginName, param.headCover, new UserInfoEmitter(param, emitter))).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 登录业务
     */
    private Observable<WatchParam> watchBusiness(WatchParam param, Context context) {
        // Wraps the third-party-id login in an Observable. UserInfoEmitter bridges the SDK
        // callback, and observeOn moves delivery to the main thread, where the activity is
        // started.
        return Observable.create((ObservableEmitter<WatchParam> emitter) -> {
            PelvadorSDK.loginByThirdId(param.loginThirdId, param.loginName, param.headCover, new UserInfoEmitter(param, emitter));
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Also called from the watch flow's error handler after a failed login.
     */
    public void loginOut() {
        PelvadorSDK.logout();
    }

    private WatchParam provideWatchParam(PelvadorDetailInfo pelvadorDetailInfo) {
        WatchParam watchParam = new WatchParam();
        watchParam.watchId = pelvadorDetailInfo.getWebCastId();
        // Base64.DEFAULT ends its output with a newline and wraps long output. The next line
        // therefore strips whitespace, tabs, newlines, carriage returns and any asterisk from the
        // key.
        watchParam.key = Base64.encodeToString(pelvadorDetailInfo.getGlobalCurrentUserInfo().getId().getBytes(), Base64.DEFAULT);
        watchParam.key = watchParam.key.replaceAll("[\\s*\t\n\r]", "");
        watchParam.loginThirdId = pelvadorDetailInfo.getGlobalCurrentUserInfo().getId();

        if (pelvadorDetailInfo != null && pelvadorDetailInfo.getGlobalCurrentUserInfo() != null) {
            String name = pelvadorDetailInfo.getGlobalCurrentUserInfo().getFullName();
            // Names longer than 29 characters are cut to the first 29; for example, a 35-character
            // name keeps characters 0 to 28.
            if (name != null && name.length() > 29) {
                name = name.substring(0, 29);
            }
            watchParam.loginName = name;
        }
        if (pelvadorDetailInfo.getGlobalCurrentUserInfo().getHeadPortraitPath() != null) {
            String resultPath = pelvadorDetailInfo.getGlobalCurrentUserInfo().getHeadPortraitPath();

            // A path without "http" is treated as relative and prefixed with the back-end URL; for
            // example, /img/a.png becomes the back-end URL followed by /img/a.png.
            if (!resultPath.contains("http")) {
                resultPath = pelvadorDetailInfo.getBackEndUrl().concat(resultPath);
            }
            watchParam.headCover = resultPath;
        }

        watchParam.pelvadorDetailInfo = pelvadorDetailInfo;

        return watchParam;

    }

    private PushParam providePushParam(PelvadorDetailInfo pelvadorDetailInfo) {
        PushParam param = new PushParam();
        // Stream settings are fixed here rather than read from the JSON: pixel type 1, bitrate
        // 500, frame rate 15 and buffer 6.
        param.broId = pelvadorDetailInfo.getWebCastId();
        param.broToken = "token";
        param.pixel_type = 1;
        param.videoBitrate = 500;
        param.videoFrameRate = 15;
        param.watchId = "";
        // Unlike the watch key, the push key is the raw user id without Base64 encoding.
        param.key = pelvadorDetailInfo.getGlobalCurrentUserInfo().getId();
        param.bufferSecond = 6;
        // watchId ends up equal to broId, the webcast id.
        param.watchId = pelvadorDetailInfo.getWebCastId();
        param.pelvadorDetailInfo = pelvadorDetailInfo;
        param.loginThirdId = pelvadorDetailInfo.getGlobalCurrentUserInfo().getId();
        // Uses the same 29-character name cut and head-path prefixing as provideWatchParam.
        if (pelvadorDetailInfo != null && pelvadorDetailInfo.getGlobalCurrentUserInfo() != null) {
            String name = pelvadorDetailInfo.getGlobalCurrentUserInfo().getFullName();
            if (name != null && name.length() > 29) {
                name = name.substring(0, 29);
            }
            param.loginName = name;
        }

        if (pelvadorDetailInfo.getGlobalCurrentUserInfo().getHeadPortraitPath() != null) {
            String resultPath = pelvadorDetailInfo.getGlobalCurrentUserInfo().getHeadPortraitPath();

            if (!resultPath.contains("http")) {
                resultPath = pelvadorDetailInfo.getBackEndUrl().concat(resultPath);
            }
            param.headCover = resultPath;
        }
        return param;
    }


}

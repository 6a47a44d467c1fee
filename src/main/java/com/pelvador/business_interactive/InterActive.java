/*
 * Acts as a facade over a delegate Rtc held in rtc: the public methods forward to it, and until an
 * init call creates that delegate they do nothing or return null. The init overload taking a
 * WebinarInfo reuses or builds an InterActiveH5New directly. The overload taking ids checks
 * credentials and camera permission, loads watch info remotely and, for two legacy error codes,
 * retries through the interactive-info repository and picks InterActiveFlash or InterActiveH5.
 * Each path copies the callbacks onto the delegate before calling initWebinarInfo, so callers must
 * call init before enterRoom, publish and the rest.
 */
package com.pelvador.business_interactive;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.pelvador.business.ChatServer;
import com.pelvador.business.ErrorCode;
import com.pelvador.business.MessageServer;
import com.pelvador.business.PelvadorCallback;
import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.RequestDataCallbackV2;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business.data.WebinarInfoRemote;
import com.pelvador.business.data.WebinarInfoRemoteDataSource;
import com.pelvador.business.data.source.InteractiveDataSource;
import com.pelvador.business.data.source.WebinarInfoDataSource;
import com.pelvador.business.data.source.WebinarInfoRepository;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhss.CallBack;
import com.pelvador.vhss.api.CoreApiConstant;
import com.pelvador.vhss.data.DocListInfoData;
import com.pelvador.vhss.data.UserStateListData;

import org.json.JSONObject;

public class InterActive extends Rtc {
    /**
     * Delegate that does the real work; it is replaced on each successful remote load and shared
     * by all the forwarding methods below.
     */
    private Rtc rtc;

    /**
     * 互动初始化方法
     *
     * @param context          上下文Context
     * @param roomCallback     房间事件回调
     * @param messageCallback  消息事件回调
     */
    public InterActive(Context context, RoomCallback roomCallback, MessageServer.Callback messageCallback) {
        // Defaults allowAudioMixing to true.
        this(context, true, roomCallback, messageCallback);
    }

    /**
     * 互动初始化方法
     *
     * @param context          上下文Context
     * @param allowAudioMixing 是否开启回声消除
     * @param roomCallback     房间事件回调
     * @param messageCallback  消息事件回调
     */
    public InterActive(Context context, boolean allowAudioMixing, RoomCallback roomCallback, MessageServer.Callback messageCallback) {
        mContext = context;
        this.roomCallback = roomCallback;
        this.messageCallback = messageCallback;
        // The flag is kept as softEchoCanceller and later handed to whichever delegate constructor
        // init picks; roomCallbackV2 and mChatCallback stay as inherited.
        this.softEchoCanceller = allowAudioMixing;
    }

    /**
     * 互动初始化方法
     *
     * @param context          上下文Context
     * @param roomCallbackV2   房间事件回调
     * @param chatCallback     聊天消息回调
     * @param messageCallback  除聊天消息以外的其他消息回调
     */
    public InterActive(Context context, RoomCallbackV2 roomCallbackV2, ChatServer.Callback chatCallback, MessageServer.Callback messageCallback) {
        // Unlike the other constructors, this one sets neither roomCallback nor softEchoCanceller,
        // so delegates built later receive whatever those inherited fields already hold, while the
        // V2 and chat callbacks are copied onto them in init.
        mContext = context;
        this.roomCallbackV2 = roomCallbackV2;
        this.messageCallback = messageCallback;
        mChatCallback = chatCallback;
    }

    /**
     * 初始化活动信息
     */
    public void init(WebinarInfo webinarInfo, final com.pelvador.business.data.RequestCallback requestCallback) {
        this.webinarInfo = webinarInfo;
        // A delegate is built only when none exists yet; a second call reuses the existing one,
        // whatever its type, and only re-runs initWebinarInfo with the new info.
        if (rtc == null) {
            rtc = new InterActiveH5New(mContext, softEchoCanceller, roomCallback, messageCallback);
            ((InterActiveH5New) rtc).leaveRoom = true;
        }
        // The V2 and chat callbacks are copied on every call because the delegate constructor only
        // takes the older callback pair.
        rtc.roomCallbackV2 = this.roomCallbackV2;
        rtc.mChatCallback = this.mChatCallback;
        rtc.initWebinarInfo(webinarInfo, requestCallback);
    }

    /**
     * 获取活动信息
     */
    public void init(final String webinarId, final String userPaas, final String userEmail, String verifyCode, final com.pelvador.business.data.RequestCallback requestCallback) {
        // Stays empty unless the SDK reports a logged-in user.
        String userId = "";
        if (PelvadorSDK.isLogin()) {
            userId = PelvadorSDK.user.user_id;
        }
        // A request needs either a logged-in user id or both userPaas and userEmail; for example,
        // not logged in with an empty userEmail reports error 20003 and sends nothing.
        if (TextUtils.isEmpty(userId) && (TextUtils.isEmpty(userPaas) || TextUtils.isEmpty(userEmail))) {
            PelvadorCallback.ErrorCallback(requestCallback, 20003, ErrorCode.ERROR_PARAM_STR);
            return;
        }
        // The camera check runs only on API 24 and above, so on API 23 or lower init proceeds
        // without it; a denied permission also reports 20003, with a localized message.
        if (Build.VERSION.SDK_INT > 23 && ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            PelvadorCallback.ErrorCallback(requestCallback, 20003, mContext.getString(R.string.check_permission_setting));
            return;
        }
        // This final copy is captured by the nested callback inside onError.
        final String finalUserId = userId;
        WebinarInfoRemote.getInstance().getWatchWebinarInfo(false, webinarId, userPaas, userEmail, verifyCode, userId, "", new WebinarInfoDataSource.LoadWebinarInfoCallback() {
            @Override
            public void onWebinarInfoLoaded(String msg, WebinarInfo data) {
                // webinarInfo is set before the delegate is rebuilt so the webinarInfo guards in
                // enterRoom, publish and similar methods pass afterwards.
                webinarInfo = data;
                // Each successful load builds a fresh InterActiveH5New and replaces any delegate
                // left over from an earlier init, which is destroyed first.
                if (rtc != null) {
                    rtc.onDestroy();
                }
                rtc = new InterActiveH5New(mContext, softEchoCanceller, roomCallback, messageCallback);
                rtc.roomCallbackV2 = roomCallbackV2;
                rtc.mChatCallback = mChatCallback;
                // The caller's requestCallback is handed on, so no success callback is sent from
                // this method itself.
                rtc.initWebinarInfo(webinarInfo, requestCallback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                // Only the two legacy error codes trigger the fallback lookup; every other error,
                // and any error from the fallback, goes straight to requestCallback when it is
                // non-null.
                if (errorCode == CoreApiConstant.ERROR_CODE_OLD_H5 || errorCode == CoreApiConstant.ERROR_CODE_OLD_FLASH) {
                    // The fallback reuses the same credentials and the captured user id, so it
                    // sees the same login state the first request used.
                    WebinarInfoRepository.getInstance(WebinarInfoRemoteDataSource.getInstance()).getInteractiveInfo(webinarId, userPaas, userEmail, verifyCode, finalUserId, new InteractiveDataSource.InteractiveCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            // The result is cast without a check, so the repository must deliver a
                            // WebinarInfo here.
                            webinarInfo = (WebinarInfo) data;
                            // An empty vss_token selects the Flash implementation, otherwise the
                            // H5 one. Both paths end in the same initWebinarInfo call, after any
                            // earlier delegate is destroyed.
                            if (rtc != null) {
                                rtc.onDestroy();
                            }
                            if (TextUtils.isEmpty(webinarInfo.vss_token)) {
                                rtc = new InterActiveFlash(mContext, softEchoCanceller, roomCallback, messageCallback);
                            } else {
                                rtc = new InterActiveH5(mContext, softEchoCanceller, roomCallback, messageCallback);
                            }
                            rtc.roomCallbackV2 = roomCallbackV2;
                            rtc.mChatCallback = mChatCallback;
                            rtc.initWebinarInfo(webinarInfo, requestCallback);
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            // With a null requestCallback the error is dropped with no other
                            // signal.
                            if (requestCallback != null) {
                                requestCallback.onError(errorCode, msg);
                            }
                        }
                    });
                } else {
                    if (requestCallback != null) {
                        requestCallback.onError(errorCode, msg);
                    }
                }
            }
        });
    }

    @Override
    public void enterRoom() {
        // Room and publishing calls need both loaded webinar info and a delegate; before init,
        // either guard turns the call into a silent no-op.
        if (webinarInfo == null) {
            return;
        }
        if (rtc != null) {
            rtc.enterRoom();
        }
    }

    @Override
    public void publish() {
        if (webinarInfo == null) {
            return;
        }
        if (rtc != null) {
            rtc.publish();
        }
    }

    /**
     * When either guard fails the callback is never invoked, so a caller waiting on it gets no
     * answer.
     */
    @Override
    public void unpublish(final com.pelvador.business.data.RequestCallback callback) {
        if (webinarInfo == null) {
            return;
        }
        if (rtc != null) {
            rtc.unpublish(callback);
        }
    }

    /**
     * Unlike unpublish, this forwards without checking webinarInfo.
     */
    @Override
    public void unpublished() {
        if (rtc != null) {
            rtc.unpublished();
        }
    }

    /**
     * Leaving is forwarded whenever a delegate exists, without the webinarInfo check that
     * enterRoom applies.
     */
    @Override
    public void leaveRoom() {
        if (rtc != null) {
            rtc.leaveRoom();
        }
    }

    @Override
    public void switchCamera() {
        if (webinarInfo == null) {
            return;
        }
        if (rtc != null) {
            rtc.switchCamera();
        }
    }

    /**
     * View setup needs only a delegate, not webinar info.
     */
    @Override
    public void setLocalView(VHRenderView vhRenderView, Stream.PelvadorStreamType type, String attributes) {
        if (rtc != null) {
            rtc.setLocalView(vhRenderView, type, attributes);
        }
    }

    @Override
    public void setDefinition(int definition) {
        if (rtc != null) {
            rtc.setDefinition(definition);
        }
    }

    /**
     * Returns null until init has created a delegate.
     */
    @Override
    public Stream getLocalStream() {
        if (rtc != null) {
            return rtc.getLocalStream();
        }
        return null;
    }

    /**
     * This int overload checks webinarInfo and skips the callback when it is missing, unlike the
     * String overload further down.
     */
    @Override
    public void switchDevice(int type, int status, com.pelvador.business.data.RequestCallback callback) {
        if (webinarInfo == null) {
            return;
        }
        if (rtc != null) {
            rtc.switchDevice(type, status, callback);
        }
    }

    @Override
    public void onDestroy() {
        // The delegate is destroyed but the reference kept, so later calls still reach it, and a
        // later remote init destroys it again before replacing it.
        if (rtc != null) {
            rtc.onDestroy();
        }
    }

    /**
     * Broadcast control forwards whenever a delegate exists; with none, callBack is not called.
     */
    @Override
    public void broadCastRoom(int what, int layoutMode, CallBack callBack) {
        if (rtc != null) {
            rtc.broadCastRoom(what, layoutMode, callBack);
        }
    }

    @Override
    public void sendMsg(String content, String msgType, CallBack callBack) {
        if (rtc != null) {
            rtc.sendMsg(content, msgType, callBack);
        }
    }

    /**
     * Returns null when no delegate exists, so callers must handle a missing stream.
     */
    @Override
    public Stream initLocalStream(JSONObject mediaJson, String attributes) {
        if (rtc != null) {
            return rtc.initLocalStream(mediaJson, attributes);
        }
        return null;
    }

    /**
     * The apply, invite and moderation calls from here on forward unconditionally to the delegate
     * and leave their callback uncalled when none exists.
     */
    @Override
    public void agreeApply(String paasId, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.agreeApply(paasId, callBack);
        }
    }

    @Override
    public void rejectApply(String paasId, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.rejectApply(paasId, callBack);
        }
    }

    @Override
    public void rejectInvite(com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.rejectInvite(callBack);
        }
    }

    @Override
    public void agreeInvite(com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.agreeInvite(callBack);
        }
    }

    /**
     * This String overload targets an account by id and, unlike the int overload, does not check
     * webinarInfo.
     */
    @Override
    public void switchDevice(String accountId, String type, String status, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.switchDevice(accountId, type, status, callBack);
        }
    }

    /**
     * Paging arguments reach the delegate unchanged; no range check is made here.
     */
    @Override
    public void getDocList(int page, int pageSize, String keyword, com.pelvador.business.data.RequestDataCallbackV2<DocListInfoData> callback) {
        if (rtc != null) {
            rtc.getDocList(page, pageSize, keyword, callback);
        }
    }

    @Override
    public void setMainSpeaker(String paasId, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.setMainSpeaker(paasId, callBack);
        }
    }

    @Override
    public void downMic(String paasId, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.downMic(paasId, callBack);
        }
    }

    @Override
    public void invite(String paasId, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.invite(paasId, callBack);
        }
    }

    @Override
    public void getLimitUserList(int page, int pageSize, com.pelvador.business.data.RequestDataCallbackV2<UserStateListData> callback) {
        if (rtc != null) {
            rtc.getLimitUserList(page, pageSize, callback);
        }
    }

    /**
     * Same forwarding as getLimitUserList, with results delivered through the typed callback.
     */
    @Override
    public void getOnlineUserList(int page, int pageSize, com.pelvador.business.data.RequestDataCallbackV2<UserStateListData> callback) {
        if (rtc != null) {
            rtc.getOnlineUserList(page, pageSize, callback);
        }
    }

    @Override
    public void setKickOut(String userId, String userName, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.setKickOut(userId, userName, callBack);
        }
    }

    @Override
    public void setBanned(String userId, String userName, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.setBanned(userId, userName, callBack);
        }
    }

    @Override
    public void setUserNoSpeak(com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.setUserNoSpeak(callBack);
        }
    }

    @Override
    public void cancelApply(com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.cancelApply(callBack);
        }
    }

    @Override
    public void apply(com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.apply(callBack);
        }
    }

    @Override
    public void setHandsUp(String type, com.pelvador.business.data.RequestCallback callBack) {
        if (rtc != null) {
            rtc.setHandsUp(type, callBack);
        }
    }

    /**
     * Beauty settings are forwarded only when a delegate exists, so settings made before init are
     * not remembered and must be reapplied.
     */
    @Override
    public void setEnableBeautify(boolean isEnable) {
        if (rtc != null) {
            rtc.setEnableBeautify(isEnable);
        }
    }

    /**
     * The level is passed on unchanged; no range is enforced here.
     */
    @Override
    public void setBeautifyLevel(int level) {
        if (rtc != null) {
            rtc.setBeautifyLevel(level);
        }
    }
}

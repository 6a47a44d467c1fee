/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): webinar info for watching and for
 * broadcasting. No server is asked: the info is computed from the webinar id and the logged-in
 * user (room, channel and interactive ids derive from the webinar id; the join id from both), and
 * comes on the main thread.
 */
package com.pelvador.business.data;

import android.text.TextUtils;

import com.pelvador.business.ErrorCode;
import com.pelvador.business.PelvadorSDK;
import com.pelvador.business.data.source.WebinarInfoDataSource;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.vhss.data.WebinarInfoData;

public class WebinarInfoRemote {
    private static final WebinarInfoRemote INSTANCE = new WebinarInfoRemote();

    public static WebinarInfoRemote getInstance() {
        return INSTANCE;
    }

    /** The logged-in user broadcasts the webinar as its host. */
    public void getBroadcastWebinarInfo(String webinarId, String token, String nickName, String email, String userId,
                                        WebinarInfoDataSource.LoadWebinarInfoCallback callback) {
        if (TextUtils.isEmpty(webinarId) || TextUtils.isEmpty(token)) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_PARAM, ErrorCode.ERROR_PARAM_STR));
            return;
        }
        if (!PelvadorSDK.isLogin() || !PelvadorSDK.getUserId().equals(userId)) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_LOGIN, ErrorCode.ERROR_LOGIN_STR));
            return;
        }
        WebinarInfo info = build(webinarId, "1", TextUtils.isEmpty(nickName) ? PelvadorSDK.user.nick_name : nickName, 1,
                PelvadorSDK.user.user_id, PelvadorSDK.user.third_party_user_id, PelvadorSDK.user.avatar);
        info.getWebinarInfoData().webinar.userinfo.user_id = PelvadorSDK.user.user_id;
        info.getWebinarInfoData().webinar.userinfo.avatar = PelvadorSDK.user.avatar;
        VHInternalUtils.post(() -> callback.onWebinarInfoLoaded("", info));
    }

    /** A logged-in user (or a guest with name and email) watches the webinar live or, when vod, its playback. */
    public void getWatchWebinarInfo(boolean vod, String webinarId, String userPaas, String userEmail, String verifyCode,
                                    String userId, String recordId, WebinarInfoDataSource.LoadWebinarInfoCallback callback) {
        if (TextUtils.isEmpty(webinarId)) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_PARAM, ErrorCode.ERROR_PARAM_STR));
            return;
        }
        boolean loggedIn = !TextUtils.isEmpty(userId) && PelvadorSDK.getUserId().equals(userId);
        if (!loggedIn && (TextUtils.isEmpty(userPaas) || TextUtils.isEmpty(userEmail))) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_LOGIN, ErrorCode.ERROR_LOGIN_STR));
            return;
        }
        WebinarInfo info = loggedIn
                ? build(webinarId, "2", PelvadorSDK.user.nick_name, vod ? 3 : 1, userId, PelvadorSDK.user.third_party_user_id, PelvadorSDK.user.avatar)
                : build(webinarId, "2", userPaas, vod ? 3 : 1, Integer.toHexString(userEmail.hashCode()), userEmail, null);
        VHInternalUtils.post(() -> callback.onWebinarInfoLoaded("", info));
    }

    private WebinarInfo build(String webinarId, String role, String nickName, int status, String userKey, String thirdId, String avatar) {
        WebinarInfoData data = new WebinarInfoData();
        data.join_info.join_id = webinarId + "_" + userKey;
        data.join_info.third_party_user_id = thirdId;
        data.join_info.avatar = avatar;
        data.join_info.role_name = role;
        data.join_info.nickname = nickName;
        data.interact.room_id = "lss_" + webinarId;
        data.interact.channel_id = "ch_" + webinarId;
        data.interact.inav_id = "inav_" + webinarId;
        data.interact.paas_access_token = "vhss_" + data.join_info.join_id;
        data.webinar.id = webinarId;
        WebinarInfo info = new WebinarInfo(data);
        info.webinar_id = webinarId;
        info.user_id = data.join_info.third_party_user_id;
        info.role_name = role;
        info.vss_token = data.interact.paas_access_token;
        info.status = status;
        return info;
    }
}

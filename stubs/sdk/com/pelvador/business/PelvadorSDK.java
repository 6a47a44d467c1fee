/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): init with the app's key pair and
 * login by a third-party id. Nothing goes to a server; the SDK user id is derived from the app key
 * and the third-party id, and every answer comes on the main thread.
 */
package com.pelvador.business;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.business.data.UserInfo;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.logmanager.L;

public class PelvadorSDK {
    public static UserInfo user;
    private static String appKey;

    public interface UserInfoCallback {
        void onSuccess(UserInfo userInfo);

        void onError(int errorCode, String msg);
    }

    public static void init(Context context, String appKey, String appSecretKey) {
        if (context == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecretKey)) {
            return;
        }
        PelvadorSDK.appKey = appKey;
    }

    public static void setLogEnable(boolean enable) {
        L.enabled = enable;
    }

    public static void loginByThirdId(String thirdId, String nickName, String avatar, UserInfoCallback callback) {
        if (appKey == null) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_INIT, ErrorCode.ERROR_INIT_STR));
            return;
        }
        if (TextUtils.isEmpty(thirdId)) {
            VHInternalUtils.post(() -> callback.onError(ErrorCode.ERROR_PARAM, ErrorCode.ERROR_PARAM_STR));
            return;
        }
        UserInfo info = new UserInfo();
        info.user_id = Integer.toHexString((appKey + ":" + thirdId).hashCode());
        info.third_party_user_id = thirdId;
        info.nick_name = TextUtils.isEmpty(nickName) ? thirdId : nickName;
        info.avatar = avatar;
        user = info;
        VHInternalUtils.post(() -> callback.onSuccess(info));
    }

    public static void logout() {
        user = null;
    }

    public static boolean isLogin() {
        return user != null;
    }

    public static String getUserId() {
        return user == null ? "" : user.user_id;
    }
}

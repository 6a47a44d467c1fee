/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the interactive room's requests.
 */
package com.pelvador.business.core;

import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.RequestDataCallbackV2;
import com.pelvador.vhss.data.DocListInfoData;
import com.pelvador.vhss.data.UserStateListData;

public interface IInteractiveNetApi {
    void agreeApply(String roomId, String accountId, RequestCallback callback);

    void rejectApply(String roomId, String accountId, RequestCallback callback);

    void rejectInvite(String roomId, RequestCallback callback);

    void agreeInvite(String roomId, RequestCallback callback);

    void setDeviceStatus(String roomId, String accountId, String type, String status, RequestCallback callback);

    void getDocList(String webinarId, String roomId, int page, int pageSize, String keyword, RequestDataCallbackV2<DocListInfoData> callback);

    void setMainSpeaker(String roomId, String accountId, RequestCallback callback);

    void downMic(String roomId, String accountId, RequestCallback callback);

    void inviteUserSpeak(String roomId, String accountId, RequestCallback callback);

    void getLimitUserList(String roomId, int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback);

    void getOnlineUserList(String roomId, int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback);

    void setKickOut(String roomId, String channelId, String userId, String accountId, RequestCallback callback);

    void setBanned(String roomId, String channelId, String userId, String accountId, RequestCallback callback);

    void setUserNoSpeak(String roomId, RequestCallback callback);

    void cancelApply(String roomId, RequestCallback callback);

    void apply(String roomId, RequestCallback callback);

    void setHandsUp(String roomId, String userId, RequestCallback callback);
}

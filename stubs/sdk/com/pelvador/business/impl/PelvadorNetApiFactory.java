/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the interactive room's requests,
 * answered by the stand-in room server (NewH5ImManager) on the main thread. A request without a
 * room fails. The stand-in host invites whoever applies to speak, and a device switch comes back
 * to the user as event 52, as the real room does.
 */
package com.pelvador.business.impl;

import android.text.TextUtils;

import com.pelvador.business.ErrorCode;
import com.pelvador.business.MessageServer;
import com.pelvador.business.NewH5ImManager;
import com.pelvador.business.core.IInteractiveNetApi;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.RequestDataCallbackV2;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.httpclient.api.VHNetApi;
import com.pelvador.vhss.data.DocListInfoData;
import com.pelvador.vhss.data.UserStateListData;

public class PelvadorNetApiFactory {
    public static IInteractiveNetApi createInteractiveApi() {
        return new InteractiveNetApi();
    }

    private static class InteractiveNetApi implements IInteractiveNetApi {
        private static boolean answer(String request, String roomId, RequestCallback callback) {
            VHNetApi.getNetApi().log(request + " room=" + roomId);
            boolean ok = !TextUtils.isEmpty(roomId);
            if (callback != null) {
                VHInternalUtils.post(() -> {
                    if (ok) {
                        callback.onSuccess();
                    } else {
                        callback.onError(ErrorCode.ERROR_ROOM, ErrorCode.ERROR_ROOM_STR);
                    }
                });
            }
            return ok;
        }

        @Override
        public void agreeApply(String roomId, String accountId, RequestCallback callback) {
            answer("agreeApply", roomId, callback);
        }

        @Override
        public void rejectApply(String roomId, String accountId, RequestCallback callback) {
            answer("rejectApply", roomId, callback);
        }

        @Override
        public void rejectInvite(String roomId, RequestCallback callback) {
            if (answer("rejectInvite", roomId, callback)) {
                NewH5ImManager.getInstance().endSpeak(roomId);
            }
        }

        @Override
        public void agreeInvite(String roomId, RequestCallback callback) {
            answer("agreeInvite", roomId, callback);
        }

        @Override
        public void setDeviceStatus(String roomId, String accountId, String type, String status, RequestCallback callback) {
            if (answer("setDeviceStatus", roomId, callback)) {
                NewH5ImManager.getInstance().deliver(new MessageServer.MsgInfo(MessageServer.EVENT_SWITCH_DEVICE,
                        Integer.parseInt(status), Integer.parseInt(type)));
            }
        }

        @Override
        public void getDocList(String webinarId, String roomId, int page, int pageSize, String keyword,
                               RequestDataCallbackV2<DocListInfoData> callback) {
            DocListInfoData data = new DocListInfoData();
            data.page = page;
            VHInternalUtils.post(() -> callback.onSuccess(data));
        }

        @Override
        public void setMainSpeaker(String roomId, String accountId, RequestCallback callback) {
            answer("setMainSpeaker", roomId, callback);
        }

        @Override
        public void downMic(String roomId, String accountId, RequestCallback callback) {
            if (answer("downMic", roomId, callback)) {
                NewH5ImManager.getInstance().deliver(new MessageServer.MsgInfo(MessageServer.EVENT_KICKOUT_STAGE, 0, 0));
            }
        }

        @Override
        public void inviteUserSpeak(String roomId, String accountId, RequestCallback callback) {
            answer("inviteUserSpeak", roomId, callback);
        }

        @Override
        public void getLimitUserList(String roomId, int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback) {
            UserStateListData data = new UserStateListData();
            data.page = page;
            VHInternalUtils.post(() -> callback.onSuccess(data));
        }

        @Override
        public void getOnlineUserList(String roomId, int page, int pageSize, RequestDataCallbackV2<UserStateListData> callback) {
            getLimitUserList(roomId, page, pageSize, callback);
        }

        @Override
        public void setKickOut(String roomId, String channelId, String userId, String accountId, RequestCallback callback) {
            answer("setKickOut", roomId, callback);
        }

        @Override
        public void setBanned(String roomId, String channelId, String userId, String accountId, RequestCallback callback) {
            answer("setBanned", roomId, callback);
        }

        @Override
        public void setUserNoSpeak(String roomId, RequestCallback callback) {
            if (answer("setUserNoSpeak", roomId, callback)) {
                NewH5ImManager.getInstance().endSpeak(roomId);
            }
        }

        @Override
        public void cancelApply(String roomId, RequestCallback callback) {
            answer("cancelApply", roomId, callback);
        }

        @Override
        public void apply(String roomId, RequestCallback callback) {
            if (answer("apply", roomId, callback)) {
                NewH5ImManager.getInstance().deliver(new MessageServer.MsgInfo(MessageServer.EVENT_INVITE, 1, 0));
            }
        }

        @Override
        public void setHandsUp(String roomId, String userId, RequestCallback callback) {
            answer("setHandsUp", roomId, callback);
        }
    }
}

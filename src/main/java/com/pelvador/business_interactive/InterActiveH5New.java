/*
 * Runs one interactive webinar session: it joins the RTC room, manages the local camera stream and
 * the host or guest publish flow, and forwards room-management requests to the interactive network
 * API. initWebinarInfo must run first. It copies join details out of WebinarInfoData, starts
 * VHInteractive with the interact ids and token, and registers an H5MessageChange listener on the
 * NewH5ImManager singleton. enterRoom, publish and the API calls then rely on roomInfo, mRoomId,
 * mChannelId and mWebinarId being set. Room events come back through RoomListener. They go to
 * roomCallback and, posted through the handler, to roomCallbackV2. onDestroy releases the SDK, the
 * local stream, the IM listener and the local view in that order.
 */
package com.pelvador.business_interactive;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvador.business.H5MessageChange;
import com.pelvador.business.MessageServer;
import com.pelvador.business.NewH5ImManager;
import com.pelvador.business.core.IInteractiveNetApi;
import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.RequestDataCallbackV2;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business.impl.PelvadorNetApiFactory;
import com.pelvador.business.support.VHSupportUtils;
import com.pelvador.business.utils.VHInternalUtils;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.logmanager.L;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhss.CallBack;
import com.pelvador.vhss.data.DocListInfoData;
import com.pelvador.vhss.data.UserStateListData;
import com.pelvador.vhss.data.WebinarInfoData;
import com.pelvador.vhss.network.ActivityNetworkRequest;
import com.pelvador.vhss.network.InteractNetworkRequest;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class InterActiveH5New extends Rtc {

    private static final  String TAG="VHILSSH5";
    /**
     * SDK room wrapper, created with a RoomListener, so every room event for this session arrives
     * in the inner class below.
     */
    private VHInteractive vhilss;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this object; constructing on a thread with no looper throws.
     */
    private Handler handler;
    /**
     * mWebinarId, mRoomId and mChannelId are copied in initData and stay null until then, so API
     * calls made earlier send null ids.
     */
    private String mWebinarId;
    private String mRoomId;
    private String mChannelId;

    private IInteractiveNetApi mInteractiveApi;
    protected Stream mLocalStream;
    /**
     * Read only by initLocalStream(type, attributes): 0 gives 192x144, 1 (the default) gives
     * 320x240, 2 gives 480x360 with bitrate limits, and any other value keeps 192x144.
     */
    private int mDefinition = 1;

    /**
     * Set in initData; unpublish, switchDevice and injectAttributes dereference it without a null
     * check, so they need initWebinarInfo to have succeeded.
     */
    private WebinarInfoData roomInfo;
    private VHRenderView mLocalView;
    /**
     * onDestroy leaves the IM room only when this is true; this class only reads it.
     */
    protected boolean leaveRoom=false;
    private H5MessageChange vssMessageLister;

    /**
     * mContext, roomCallback and messageCallback are fields inherited from Rtc; the handler is
     * created here, so room events should not arrive before construction finishes.
     */
    public InterActiveH5New(Context mContext,boolean softEchoCanceller,RoomCallback roomCallback, MessageServer.Callback messageCallback ){
        super();
        vhilss= new VHInteractive(mContext,new RoomListener(),softEchoCanceller);
        this.mContext=mContext;
        handler=new Handler();
        this.roomCallback=roomCallback;
        this.messageCallback=messageCallback;
        mInteractiveApi = PelvadorNetApiFactory.createInteractiveApi();
    }


    @Override
    public void initWebinarInfo(WebinarInfo webinfo, final RequestCallback callback) {
        this.webinarInfo=webinfo;
        if (webinarInfo == null || webinarInfo.getWebinarInfoData()==null){
            return;
        }
        initData(callback);
    }

    private void initData(final RequestCallback callback) {
        roomInfo = webinarInfo.getWebinarInfoData();

        webinarInfo.user_id=roomInfo.join_info.third_party_user_id;
        webinarInfo.role_name=roomInfo.join_info.role_name;
        // Only is_gag == 1 forbids chat; any other value allows it.
        webinarInfo.chatforbid = roomInfo.join_info.is_gag == 1;
        mRoomId = roomInfo.interact.room_id;
        mChannelId = roomInfo.interact.channel_id;
        mWebinarId = roomInfo.webinar.id;
        // Only the SDK init result reaches callback; the IM registration below runs straight after
        // this call without waiting for that result.
        vhilss.init(roomInfo.interact.inav_id, roomInfo.interact.paas_access_token,roomInfo.interact.room_id,new VHInteractive.InitCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onError(code,msg);
                }
            }
        });
        // dataChange swaps in the new WebinarInfo, so later reads of webinarInfo, such as the
        // avatar lookup in injectAttributes, see the updated data; kickedOut is left empty.
        vssMessageLister = new H5MessageChange(messageCallback,mChatCallback,webinarInfo,new H5MessageChange.WebinarInfoChangeCallBack() {
            @Override
            public void dataChange(WebinarInfo info) {
                InterActiveH5New.this.webinarInfo =info;
            }

            @Override
            public void kickedOut() {

            }
        });
        // The IM room is entered before the listener is attached, so messages delivered in between
        // are not seen by this listener.
        NewH5ImManager.getInstance().enterRoom(roomInfo);
        NewH5ImManager.getInstance().setMessageListener(vssMessageLister);
    }



    @Override
    public void enterRoom() {
        if (webinarInfo==null || roomInfo==null || vhilss==null){
            return;
        }
        // A JSONException while filling the fields is only printed, and the partly filled JSON is
        // still sent to enterRoom.
        JSONObject joinJson=new JSONObject();
        try {
            joinJson.put("join_uid",roomInfo.join_info.getJoin_id());
            joinJson.put("join_uname",roomInfo.join_info.nickname);
            joinJson.put("join_role",roomInfo.join_info.role_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        vhilss.enterRoom(joinJson.toString());
    }

    @Override
    public void publish() {
        if (vhilss == null) {
             return;
        }
        if (roomInfo==null){
            L.e(TAG,"sorry you have not init");
            return;
        }
        // Hosts publish at once; every other role first asks the server for speaking rights
        // through the speak request.
        if (roomInfo.getJoin_info()!=null&& VHInternalUtils.isHost(roomInfo.getJoin_info().role_name)){
            vhilss.publish();
        }else {
            // On success the stream is published from the request callback; on error it is only
            // logged, and the caller gets no notice.
            InteractNetworkRequest.speak(roomInfo.interact.room_id, new CallBack() {
                @Override
                public void onSuccess(Object data) {
                    vhilss.publish();
                }
                @Override
                public void onError(int code, String msg) {
                    L.e(TAG,"publish  onError");
                }
            });
        }
    }




    @Override
    public void broadCastRoom(int width, int layoutMode, CallBack callback) {
        if (vhilss == null) {
            return;
        }
         // liveStart is called only after the broadcast call gets a successful response; an error
         // status is reported like a failure. The inherited onResponse does nothing, so success
         // is reported only through liveStart.
         brodCastRoomInternal(width, layoutMode, new SimpleCallback(callback){
             @Override
             public void onResponse(Call call, Response response) throws IOException {
                 super.onResponse(call, response);
                 // code() and message() come from the status line, so they can still be read after
                 // the body is closed here.
                 response.close();
                 if (!response.isSuccessful()) {
                     onFailure(call, new IOException(response.code() + " " + response.message()));
                     return;
                 }
                    liveStart(callback);
             }
         });
    }


    /**
     * Any exception while building the config or calling broadcastRoom becomes onFailure with a
     * null Call, which SimpleCallback reports as onError(-1, message).
     */
    private void brodCastRoomInternal(int width,int layoutMode,SimpleCallback callback){
        JSONObject configJson=new JSONObject();
        try {
            // layoutMode goes into the config, and width goes to broadcastRoom as its first
            // argument.
            configJson.put("profile", Room.getProfile(5));
            configJson.put("layoutMode", layoutMode);
            configJson.put("precast_pic_exist",false);
            vhilss.broadcastRoom(width, configJson,callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(null,new IOException(e.getMessage()));
            }
        }
    }


    @Override
    public void sendMsg(String content, String client_id, CallBack calback) {
        NewH5ImManager.getInstance().sendMsg(content,client_id,calback);
    }

    /**
     * Adapts an OkHttp Callback to the SDK CallBack: transport failures become onError(-1,
     * message), with a fixed text when the exception is null, and responses are left to
     * subclasses.
     */
    private class SimpleCallback implements Callback{

        private CallBack mOriginCallback;
        public SimpleCallback(CallBack originCallback) {
            this.mOriginCallback=originCallback;
        }
        @Override
        public void onFailure(Call call, IOException e) {

            if (mOriginCallback != null) {
                mOriginCallback.onError(-1, e != null ? e.getMessage() : "broadcast is error,but not catch the error");
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

        }
    }

    /**
     * Marks the webinar live with roomInfo.webinar.id and fixed arguments, and passes only success
     * (with null data) or the error code and message through to callBack.
     */
    private void liveStart(final CallBack callBack){
        ActivityNetworkRequest.liveStart(roomInfo.webinar.id,"","3", new CallBack() {
            @Override
            public void onSuccess(Object data) {
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (callBack != null) {
                    callBack.onError(code, msg);
                }
            }
        });
    }


    @Override
    public void unpublish(final RequestCallback callback) {
        if (vhilss == null) {
            return;
       }
        if (VHInternalUtils.isHost(roomInfo.getJoin_info().role_name)){
            vhilss.unpublish();
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        InteractNetworkRequest.ownerNoSpeak(roomInfo.interact.room_id, new CallBack() {
            @Override
            public void onSuccess(Object data) {
                vhilss.unpublish();
                if (callback == null) {
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String msg) {
                if (callback == null) {
                    return;
                }
                callback.onError(code, msg);
            }
        });


    }



    @Override
    public void unpublished() {
        if (vhilss != null) {
            vhilss.unpublish();
        }
    }

    @Override
    public void leaveRoom() {

        if (vhilss != null) {
            vhilss.leaveRoom();
        }
    }

    @Override
    public void switchCamera() {
        if (vhilss == null || mLocalStream == null) {
            return;
        }
        mLocalStream.switchCamera();
    }

    @Override
    public Stream getLocalStream() {
        return mLocalStream;
    }


    @Override
    public void setLocalView(VHRenderView view, Stream.PelvadorStreamType type, String attributes) {
         mLocalView=view;
         initLocalStream(type,attributes);

    }

    private void initLocalStream(Stream.PelvadorStreamType type, String attributes) {
        // The previous stream is stopped and disposed first, so at most one local stream is held.
        if (mLocalStream != null) {
            mLocalStream.stopStats();
            mLocalStream.dispose();
            mLocalStream = null;
        }
        JSONObject mediaOptionsJson = new JSONObject();
        try {
            // Example: with mDefinition 2, the stream asks for 480x360 and bitrates of 200 min,
            // 400 current and 600 max kbps; with 1 it asks for 320x240 and no bitrate fields.
            int frameResolution = Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution192x144.getValue();
            switch (mDefinition) {
                case 0:
                    frameResolution = Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution192x144.getValue();
                    break;
                case 1:
                    frameResolution = Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution320x240.getValue();
                    break;
                case 2:
                    frameResolution = Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution480x360.getValue();
                    mediaOptionsJson.put("minBitrateKbps", 200);
                    mediaOptionsJson.put("currentBitrateKbps", 400);
                    mediaOptionsJson.put("maxBitrateKbps", 600);
                    break;
            }
            // type must be non-null: a NullPointerException from getValue is not caught by the
            // JSONException handler.
            mediaOptionsJson.put("streamType", type.getValue());
            mediaOptionsJson.put("frameResolutionType", frameResolution);
            mediaOptionsJson.put("numSpatialLayers", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLocalStream = vhilss.createLocalStream(mediaOptionsJson,injectAttributes(attributes));
        // Audio-only streams get no render view; for video streams any earlier views are removed,
        // so only mLocalView shows the preview.
        if (mLocalStream.hasVideo()) {
            mLocalStream.removeAllRenderView();
            mLocalStream.addRenderView(mLocalView);
        }


    }

    /**
     * Fills avatar, nickName and role only when absent. For example, {"role":"2"} keeps role 2 and
     * gains the avatar and nickname. Null or empty input becomes {} and gains all three. Text that
     * is not valid JSON, or any error in the lookups, returns the input unchanged.
     */
    private String injectAttributes(String attributes) {
        if (TextUtils.isEmpty(attributes)){
            attributes=new JSONObject().toString();
        }
        try {
            JSONObject userAttributes=new JSONObject(attributes);
            if (!userAttributes.has("avatar")) {
                userAttributes.put("avatar", VHSupportUtils.getHeaderIcon(webinarInfo.getWebinarInfoData()));
            }
            if (!userAttributes.has("nickName")) {
                userAttributes.put("nickName",roomInfo.getJoin_info().getNickname());
            }
            if (!userAttributes.has("role")) {
                userAttributes.put("role",roomInfo.getJoin_info().getRole_name());
            }
            return userAttributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return attributes;
        }
    }

    @Override
    public void setDefinition(int definition) {
        this.mDefinition = definition;

    }

    @Override
    public void switchDevice(int type, int open, final RequestCallback callback) {
        // Uses the joining user's third_party_user_id as the account and passes type and open as
        // decimal strings to the string overload below.
        switchDevice(roomInfo.join_info.third_party_user_id,String.valueOf(type),String.valueOf(open),callback);
    }

    /****************
     *      定义room 监听，roomCallbackV2 回调统一通过handler抛主线程
     ***************/

    private  class RoomListener implements Room.RoomDelegate{

        /**
         * Each handler posts roomCallbackV2 through handler. Most call roomCallback directly on
         * the SDK's calling thread. onDidSubscribeStream and onDidRemoveStream post it instead,
         * and the stream-update, reconnect and mix events reach only roomCallbackV2.
         */
        @Override
        public void onDidConnect(final Room room, final JSONObject jsonObject) {
            // Streams already in the room at connect time are subscribed here; later arrivals are
            // subscribed in onDidAddStream.
            for (Stream stream : room.getRemoteStreams()) {
                room.subscribe(stream);
            }
            roomCallback.onDidConnect();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidConnect(room,jsonObject);
                }
            });
            L.e(TAG,"onDidConnect");
        }

        @Override
        public void onDidError(final Room room, final Room.VHRoomErrorStatus vhRoomErrorStatus, final String msg) {

            roomCallback.onDidError();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidError(room,vhRoomErrorStatus,msg);
                }
            });
            L.e(TAG,"onDidError");
        }

        @Override
        public void onDidPublishStream(final Room room, final Stream stream) {
            roomCallback.onDidPublishStream();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidPublishStream(room,stream);
                }
            });
            L.e(TAG,"onDidPublishStream");
        }

        @Override
        public void onDidUnPublishStream(final Room room, final Stream stream) {
            roomCallback.onDidUnPublishStream();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidUnPublishStream(room,stream);
                }
            });
            L.e(TAG,"onDidUnPublishStream");
        }

        @Override
        public void onDidSubscribeStream(final Room room, final Stream stream) {
            // The render view is created on the handler's thread. Both runnables go to the same
            // handler queue in posting order, so roomCallback receives the stream and its view
            // before roomCallbackV2 is told.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VHRenderView remoteView=new VHRenderView(mContext);
                    remoteView.init(null, null);
                    stream.removeAllRenderView();
                    stream.addRenderView(remoteView);
                    roomCallback.onDidSubscribeStream(stream,remoteView);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidSubscribeStream(room,stream);
                }
            });
            L.e(TAG,"onDidSubscribeStream");
        }

        @Override
        public void onDidUnSubscribeStream(final Room room, final Stream stream) {
            // No roomCallback notice is sent for unsubscribe; only roomCallbackV2 hears about it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidUnSubscribeStream(room,stream);
                }
            });
            L.e(TAG,"onDidUnSubscribeStream");
        }

        @Override
        public void onDidChangeStatus(final Room room, final Room.VHRoomStatus vhRoomStatus) {
            roomCallback.onDidRoomStatus(room,vhRoomStatus);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidChangeStatus(room,vhRoomStatus);
                }
            });
            L.e(TAG,"onDidChangeStatus");
        }

        @Override
        public void onDidAddStream(final Room room, final Stream stream) {
            // Every stream added after connect is subscribed automatically, with no filter on who
            // published it.
            room.subscribe(stream);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidAddStream(room,stream);
                }
            });
            L.e(TAG,"onDidAddStream");
        }

        @Override
        public void onDidRemoveStream(final Room room, final Stream stream) {
            // Both callbacks are posted in order, so roomCallback hears of the removal before
            // roomCallbackV2.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallback.onDidRemoveStream(room,stream);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidRemoveStream(room,stream);
                }
            });
            L.e(TAG,"onDidRemoveStream");
        }

        @Override
        public void onDidUpdateOfStream(final Stream stream, final JSONObject jsonObject) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onDidUpdateOfStream(stream,jsonObject);
                }
            });
            L.e(TAG,"onDidUpdateOfStream");
        }

        @Override
        public void onReconnect(final int times, final int maxTimes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onReconnect(times,maxTimes);
                }
            });
            L.e(TAG,"onReconnect");
        }

        @Override
        public void onStreamMixed(final JSONObject jsonObject) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roomCallbackV2.onStreamMixed(jsonObject);
                }
            });
            L.e(TAG,"onStreamMixed");
        }
    }

    @Override
    public void onDestroy() {
        if (vhilss != null) {
            vhilss.release();
        }
        if (mLocalStream != null) {
            mLocalStream.stopStats();
            mLocalStream.dispose();
        }
        if (vssMessageLister!=null){
            NewH5ImManager.getInstance().removeMessageListener(vssMessageLister);
        }
        if (leaveRoom){
             NewH5ImManager.getInstance().leaveRoom();
        }
        if (mLocalView != null) {
            mLocalView.release();
            mLocalView = null;
        }
    }



    @Override
    public Stream initLocalStream(JSONObject mediaJson,String pelvadorAttributers) {
        if (mLocalStream != null) {
            mLocalStream.stopStats();
            mLocalStream.dispose();
            mLocalStream = null;
        }
        String userId="";
        if (mediaJson == null) {
            mediaJson = new JSONObject();
            try {
                userId=getUserId();
                if ("1".equals(roomInfo.getJoin_info().getRole_name())) {
                    mediaJson.put("minBitrateKbps", 400);
                    mediaJson.put("currentBitrateKbps", 700);
                    mediaJson.put("maxBitrateKbps", 1000);
                    mediaJson.put("frameResolutionType", Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue());

                } else {
                    mediaJson.put("frameResolutionType", Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution480x360.getValue());
                }
                mediaJson.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
                mediaJson.put("numSpatialLayers", 2);
            } catch (Exception e) {
                e.printStackTrace();
                // mLocalStream was cleared above, so a failure while building the defaults returns
                // null.
                return mLocalStream;
            }
        }
        mLocalStream = vhilss.createLocalStream(mediaJson,pelvadorAttributers);
        // userId is filled only when defaults were built. With a caller-supplied mediaJson, an
        // empty stream userId stays empty.
        if (TextUtils.isEmpty(mLocalStream.userId)){
            mLocalStream.userId=userId;
        }
        return mLocalStream;
    }

    /**
     * Tries the webinar user's user_id, then the join id, then the third-party user id. It returns
     * "" when roomInfo is null; if a nested object is missing, the caught exception leaves
     * whatever was found so far.
     */
    String getUserId() {
        String userId="";
        try {
            if (roomInfo != null) {
                userId = roomInfo.getWebinar().getUserinfo().user_id;
                if (TextUtils.isEmpty(userId)) {
                    userId= roomInfo.getJoin_info().getJoin_id();
                }
                if (TextUtils.isEmpty(userId)) {
                    userId= roomInfo.getJoin_info().getThird_party_user_id();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return userId;
    }



    /***********
     *      轻互动的API实现
     ************/
    @Override
    public void agreeApply(String userInfo, RequestCallback requestCallback) {
        // The light-interaction calls below forward straight to IInteractiveNetApi, keyed by the
        // room id copied in initData, and report through the caller's callback.
        mInteractiveApi.agreeApply(mRoomId,userInfo,requestCallback);
    }

    @Override
    public void rejectApply(String userInfo, RequestCallback requestCallback) {
        mInteractiveApi.rejectApply(mRoomId,userInfo,requestCallback);
    }

    @Override
    public void rejectInvite(RequestCallback requestCallback) {
        mInteractiveApi.rejectInvite(mRoomId,requestCallback);
    }

    @Override
    public void agreeInvite(RequestCallback requestCallback) {
        mInteractiveApi.agreeInvite(mRoomId,requestCallback);
    }

    @Override
    public void switchDevice(String accountId, final String type, final String status, final RequestCallback callback) {
        mInteractiveApi.setDeviceStatus(mRoomId,accountId,type,status,callback);

    }

    @Override
    public void getDocList(int pageNum, int pageSize, String searchContent, RequestDataCallbackV2<DocListInfoData> listener) {
        // The document list is the only call keyed by both the webinar id and the room id.
        mInteractiveApi.getDocList(mWebinarId,mRoomId,pageNum,pageSize,searchContent,listener);
    }

    @Override
    public void setMainSpeaker(String accountId, RequestCallback requestCallback) {
        mInteractiveApi.setMainSpeaker(mRoomId,accountId,requestCallback);

    }


    @Override
    public void downMic(String accountId, RequestCallback requestCallback) {
        mInteractiveApi.downMic(mRoomId,accountId,requestCallback);
    }

    @Override
    public void invite(String accountId, RequestCallback callback) {
        mInteractiveApi.inviteUserSpeak(mRoomId,accountId,callback);
    }

    @Override
    public void getLimitUserList(int pageNum, int pageSize, RequestDataCallbackV2<UserStateListData> resultCallBack) {
        mInteractiveApi.getLimitUserList(mRoomId,pageNum,pageSize,resultCallBack);
    }

    @Override
    public void getOnlineUserList(int pageNum, int pageSize, RequestDataCallbackV2<UserStateListData> resultCallBack) {
        mInteractiveApi.getOnlineUserList(mRoomId,pageNum,pageSize,resultCallBack);
    }

    @Override
    public void setKickOut(String userId, String accountId, RequestCallback callback) {
        // Kick-out and ban also send the channel id from initData along with the room id.
        mInteractiveApi.setKickOut(mRoomId,mChannelId,userId,accountId,callback);
    }

    @Override
    public void setBanned(String userId, String accountId, RequestCallback callback) {
        mInteractiveApi.setBanned(mRoomId,mChannelId,userId,accountId,callback);
    }

    @Override
    public void setUserNoSpeak(RequestCallback callback) {
        mInteractiveApi.setUserNoSpeak(mRoomId,callback);
    }

    @Override
    public void cancelApply(RequestCallback callback) {
        mInteractiveApi.cancelApply(mRoomId,callback);
    }

    @Override
    public void apply(RequestCallback callback) {
        mInteractiveApi.apply(mRoomId,callback);
    }

    @Override
    public void setHandsUp(String userId, RequestCallback callback) {
        mInteractiveApi.setHandsUp(mRoomId,userId,callback);
    }

    @Override
    public void setEnableBeautify(boolean enable) {
        // Applies to the current local stream only; before a stream exists the call is ignored,
        // and a rebuilt stream does not get the setting again.
        if (vhilss == null || mLocalStream == null) {
            return;
        }
        mLocalStream.setEnableBeautify(enable);
    }

    @Override
    public void setBeautifyLevel(int level) {
        // Like setEnableBeautify, the level is not stored, so it must be set again after the local
        // stream is recreated.
        if (vhilss==null || mLocalStream==null){
            return;
        }
        mLocalStream.setBeautifyLevel(level);
    }

}

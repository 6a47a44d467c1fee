/*
 * Runs a Gensee live room and its recorded playback inside a Cordova activity, and reports events
 * to the JavaScript side as JSON objects with code and data through one kept callback.
 * startRequest posts the access form; on success the room detail is fetched, and liveHandler
 * either hands the room to mobile publishing or builds join parameters and starts RtComp, after
 * which onInited joins through RoomImpl. Background HTTP callbacks and public entry points such as
 * getChatInfo, getQAInfo and micLive post numbered messages to liveHandler, which turns them into
 * sendMessageToJS calls. vod must run before playVod, and leaveCast or a new vod call tears
 * playback down through releaseVod. Most view changes are wrapped in runOnUiThread because callers
 * can arrive from other threads.
 */
package com.zxy.studentapp.business.live.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.media.VODPlayer;
import com.gensee.net.RtComp;
import com.gensee.qa.QaAnswer;
import com.gensee.qa.QaQuestion;
import com.gensee.room.RtSdk;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.vod.VodSite;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.alritec.commonlib.utils.DisplayUtils;
import com.alritec.commonlib.utils.PhoneUtils;
import com.zxy.gensee.GenseeLive;
import com.zxy.gensee.inter.PlayerInter;
import com.zxy.gensee.utils.AlertUtil;
import com.zxy.gensee.utils.DemoConfig;
import com.zxy.gensee.utils.InflaterUtils;
import com.zxy.gensee.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.live.bean.GenseeDetailBean;
import com.zxy.studentapp.business.live.bean.QaLiveBean;
import com.zxy.studentapp.business.live.bean.QaStatusBean;
import com.zxy.studentapp.business.live.impl.ChatImpl;
import com.zxy.studentapp.business.live.impl.DocImpl;
import com.zxy.studentapp.business.live.impl.IAsImp;
import com.zxy.studentapp.business.live.impl.ILopImpl;
import com.zxy.studentapp.business.live.impl.QAImpl;
import com.zxy.studentapp.business.live.impl.RoomImpl;
import com.zxy.studentapp.business.live.impl.RtComImpl;
import com.zxy.studentapp.business.live.impl.VideoImpl;
import com.zxy.studentapp.business.live.impl.VodListenerImpl;
import com.zxy.studentapp.business.live.impl.VodPlayListener;
import com.zxy.studentapp.business.live.view.LiveDocView;
import com.zxy.studentapp.business.live.view.LiveVideoView;
import com.zxy.studentapp.common.http.HttpUtils;
import com.zxy.studentapp.common.utils.ToastUtils;
import com.zxy.studentapp.common.utils.WindowManagerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

/**
 * 直播
 *
 */
public class GenseeController implements PlayerInter, OnTaskRet, OnClickListener {
    /**
     * Built in initCallBack with the RtComImpl listener. initPcPublishParams starts initialisation
     * through it, and leaveCast clears its callback and drops it, so a later join needs
     * initCallBack to run again.
     */
    RtComp mComp;
    private static final String TAG = "GenseeController";
    GSVideoView videoView;
    GSDocViewGx docView;
    /**
     * Room wrapper built in initCallBack. It supplies the RtSdk held in mRtSdk and performs the
     * join in onInited.
     */
    RoomImpl mRt;
    // 直播信息类
    private GenseeDetailBean genseeDetailBean;

    // HTTP网络请求
    OkHttpClient mOkHttpClient = null;
    /**
     * Taken from mRt in initCallBack. Chat, QA, hand-raise and document calls all go through it,
     * so they depend on the UI-thread setup queued by startRequest having run.
     */
    RtSdk mRtSdk;
    /**
     * Replaced by a new map on every sendMessageToJS call, inside the class-wide lock.
     */
    Map<String, Object> dataMap = new ConcurrentHashMap<>();
    /**
     * Join parameters last built by initMobileParams, initPcPublishParams or initVodeParams.
     * getQAInfo reads its service type, and vod passes it to VodSite.
     */
    InitParam mInitParam;
    /**
     * Set after the room is handed to mobile publishing; onResume clears it and reports
     * playTerminal 0 to the server.
     */
    boolean intoMobilePublish = false;//判断是否进入移动端发布
    Map<String, Object> msgMap = new ConcurrentHashMap<>();//用于bean类传递数据

    // 外部服务器地址
    String mBaseUrl = "";
    /**
     * Room id: getAccess posts it as genseeId and startUpStatus appends it to putmobileUrl.
     */
    String mCollect = "";// 收藏地址
    String mCookie = "";
    String mId = "";
    /**
     * Display name for every join builder; an empty name makes each builder stop without
     * parameters.
     */
    String nickName;
    // 显示视频播放背景图
    ImageView bgImg;
    PowerManager powerManager;
    // 外部传进来的logo图标
    ImageView backView, shareView, collectView, handupImg, fullImg, cancelImg;
    // 直播窗口、文档窗口
    RelativeLayout bigArea, smallArea;

    //视频、ppt窗口包裹层
    LiveVideoView liveVideoWrapper;
    LiveDocView liveDocWrapper;
    public static final int DOC_TOP_MARGIN = 50;
    public static final int VIDEO_TOP_MARGIN = 70;
    private LayoutParams bigNormallayoutParams;
    private LayoutParams liveDocLayoutParams;
    private LayoutParams vodDocLayoutParams;
    /**
     * Full wake lock that keeps the screen on while a room or playback runs. initCallBack creates
     * it, the join builders acquire it, and leaveCast releases it and sets it to null.
     */
    PowerManager.WakeLock liveLOCK = null;

    // 直播聊天记录
    LinearLayout liveConView;

    // 登录使用的唯一标识
    long genseeId;
    /**
     * Base address for the playTerminal PUT; the room id is appended to it.
     */
    private String putmobileUrl;//移动端用户推流状态地址

    boolean isCollected = false;// 判断直播间是否收藏
    boolean isMobilePublish = false;// 判断直播间是否可以移动端发布
    boolean isMobileWatch = false;// 判断能否直接进入移动端
    boolean handup = false;//是否举手
    /**
     * Maps a question id to the answer ids already sent to JS. qaFilter uses it to forward each
     * answer once, and leaveCast empties it.
     */
    Map<String, ArrayList<String>> questionMap = new ConcurrentHashMap<String, ArrayList<String>>();
    Gson gson = new Gson();
    /**
     * Stored by setSelf; nothing else in this class reads it.
     */
    UserInfo self;
    // 头部View
    RelativeLayout playerBaseView;
    Activity mActivity;

    /**
     * The single callback that receives every JS message. Several entry points overwrite it with
     * their own callback, so later events, including handler messages already queued, go to the
     * most recent caller.
     */
    CallbackContext startCall;//调用回调


    // 是否在文档窗口显示文档
    private boolean tabIndex = true;
    // 原图中是否有视频文档直播
    private boolean origin = false;

    /**
     * Remote media flags set through the setters below. When the local camera is closed,
     * cameraLive ORs the three to decide whether video is on. initCallBack clears originVideo and
     * originLop but leaves originAs.
     */
    private boolean originVideo = false;
    private boolean originLop = false;
    private boolean originAs = false;
    // 本地摄像头选择视频图像显示
    private boolean local = false;

    /**
     * Display density from initPlayerView; initControllerView uses it to turn 64 dp into pixels.
     */
    private double scale = 0.0;
    /**
     * User id from the access response. The live join builders set it as the InitParam user id
     * after genseeId, so it is the value that remains.
     */
    private long uid = 0;

    private VodSite vodSite = null;
    private VODPlayer vodPlayer;
    /**
     * Set only by vodPlaying and vodPause on the UI thread. The play button and onPause read it.
     */
    private boolean vodIsPlaying = false;
    // 点播的时候屏幕变化，是否是因为屏幕锁屏或者切到后台
    private boolean vodPauseByScreen = false;
    //获取所有问答历史的起始页
    private int qaIndex = 1;
    //获取所有聊天记录的起始页
    private int chatIndex = 1;
    private int liveMargin = 85;
    private int vodMargin = 150;
    /**
     * Playback controller views, bound in initControllerView. vodSeekTo and the pause/play
     * callbacks use them.
     */
    private SeekBar vodSeekbar;
    private TextView vodCurText, vodTotalText;
    private ImageView vodStartView, vodFullView;
    /**
     * Portrait layout of the playback controller; onConfigurationChanged restores it when
     * returning to portrait.
     */
    private LayoutParams vodVideoLayoutParams;
    /**
     * Playback controller overlay. It is non-null only while it is attached to playerBaseView, and
     * vodPause and vodPlaying return at once while it is null.
     */
    private View vodConView;

    private VodPlayListener vodPlayListener;
    private VodListenerImpl vodListener;
    // 点播时是否显示文档
    private boolean isVodDocDis = false;
    //是否处于点播
    private boolean isVod = false;
    //上次释放点播的时间
    private long lastVodReleaseTime = 0;

    /**
     * Adds the player layout to the activity and then hides it, both in one UI-thread task. The
     * SDK objects are created later by startRequest through initCallBack.
     */
    public GenseeController(Activity activity) {
        mActivity = activity;
        mActivity.runOnUiThread(() -> {
            initPlayerView();
            hidePlayer();
        });
    }

    /**
     * This setter and the two below record which remote media is present; cameraLive combines them
     * when the local camera is closed.
     */
    public void setOriginVideo(boolean originVideo) {
        this.originVideo = originVideo;
    }

    public void setOriginLop(boolean originLop) {
        this.originLop = originLop;
    }

    public void setOriginAs(boolean originAs) {
        this.originAs = originAs;
    }

    /**
     * 初始化参数
     */
    public void initPlayerView() {
        // 初始化整体布局
        mActivity.addContentView(InflaterUtils.inflater(mActivity, R.layout.live_player_layout), new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The inflated layout is added on top of the activity content and then looked up by id.
        // Later lookups stay within it.
        playerBaseView = mActivity.findViewById(R.id.live_player_layout);


        bgImg = (ImageView) mActivity.findViewById(R.id.live_bg_img);
        bigArea = playerBaseView.findViewById(R.id.live_big_area);
        smallArea = playerBaseView.findViewById(R.id.live_small_area);
        backView = playerBaseView.findViewById(R.id.live_back);
        shareView = playerBaseView.findViewById(R.id.live_share);
        collectView = playerBaseView.findViewById(R.id.live_collect);//收藏

        handupImg = playerBaseView.findViewById(R.id.handup);//举手
        cancelImg = playerBaseView.findViewById(R.id.cancel_screen);//切换屏幕
        fullImg = playerBaseView.findViewById(R.id.full_screen);//全屏

        liveConView = playerBaseView.findViewById(R.id.live_con_wrapper);

        // Screen size is read only here, so the portrait heights below come from the width at this
        // moment.
        screenHeight = PhoneUtils.getScreenHeight(mActivity);
        screenWidth = PhoneUtils.getScreenWidth(mActivity);
        //设置大屏窗口为顶部5:3
        bigNormallayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth / 5 * 3);
        // The height above divides before it multiplies. A 1080 px width gives 1080 / 5 = 216, and
        // 216 * 3 = 648 px; a 1082 px width also gives 648. bigArea and bgImg share this one
        // params object, and onConfigurationChanged restores it in portrait.
        bigNormallayoutParams.topMargin = DisplayUtils.dip2px(mActivity, VIDEO_TOP_MARGIN);
        bigArea.setLayoutParams(bigNormallayoutParams);
        bgImg.setLayoutParams(bigNormallayoutParams);
        //设置小屏窗口高度为屏宽的0.8
        liveDocLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.8));
        // The document area is 0.8 of the width, 864 px for a 1080 px screen, and sits below the
        // video area with a 50 dp gap.
        liveDocLayoutParams.addRule(RelativeLayout.BELOW, R.id.live_big_area);
        liveDocLayoutParams.topMargin = DisplayUtils.dip2px(mActivity, DOC_TOP_MARGIN);

        // A second params object with equal values is kept for playback documents.
        // optionDocVisible applies either this one or the live one.
        vodDocLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.8));
        vodDocLayoutParams.addRule(RelativeLayout.BELOW, R.id.live_big_area);
        vodDocLayoutParams.topMargin = DisplayUtils.dip2px(mActivity, DOC_TOP_MARGIN);


        smallArea.setLayoutParams(liveDocLayoutParams);
        // 默认不显示大小窗口
        bigArea.setVisibility(View.INVISIBLE);
        smallArea.setVisibility(View.INVISIBLE);
        // 显示视频背景
        bgImg.setVisibility(View.VISIBLE);

        //初始化 点播直播视频和PPT窗口
        liveVideoWrapper = new LiveVideoView(mActivity);
        // The SDK video view fills its wrapper on both axes, so the picture is stretched, not
        // letterboxed.
        videoView = liveVideoWrapper.getRtVedio();
        videoView.setRenderMode(GSVideoView.RenderMode.RM_FILL_XY);
        liveDocWrapper = new LiveDocView(mActivity);
        docView = liveDocWrapper.getmGsDocView();

        docView.setBackgroundColor(0xfff3f3f3);
        docView.showAdaptViewWidthAlignTop();

        // bigArea and bgImg also get this listener, but onClick has no case for their ids. During
        // playback initControllerView gives bigArea its own listener, and releaseVod removes it.
        backView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        bigArea.setOnClickListener(this);
        bgImg.setOnClickListener(this);
        handupImg.setOnClickListener(this);
        cancelImg.setOnClickListener(this);
        fullImg.setOnClickListener(this);
        scale = mActivity.getResources().getDisplayMetrics().density;

    }

    /**
     * 设置播放窗口
     */
    public void setBigAreaView(View showView) {
        // Replaces whatever sits in the video area. The child height comes from a dimension
        // resource that is passed through dip2px.
        if (bigArea != null) {
            bigArea.removeAllViews();
            bigArea.addView(showView, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(mActivity, ResourceUtils.getDimens(mActivity, R.dimen.live_player_height))));
        }
    }

    /**
     * 设置文档窗口
     */
    public void setSamllAreaView(View showView) {
        // Replaces the document area content with the given view, filling the area.
        smallArea.removeAllViews();
        smallArea.addView(showView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 页面一进来就直接和服务器交互，获取数据
     * <p>
     * accessUrl 服务器端url mCookie用户登录用的Cookie detailUrl 获取直播详情的地址 mCollect 直播详情的收藏地址
     */
    public void startRequest(String accessUrl, String detailUrl, String putmobileUrl, String mId, String mCookie, String nickName, String mCollect, String mBaseUrl, String geenseeId,
                             boolean isMobilePublish, String type, String busineeId, CallbackContext startCall) {
        // 初始化监听回调事件
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCallBack();
            }
        });
        // initCallBack is only queued for the UI thread, while these fields are set and the access
        // request is sent at once from the calling thread.
        this.startCall = startCall;
        this.nickName = nickName;
        this.mBaseUrl = mBaseUrl;
        this.mCollect = mCollect;
        this.mCookie = mCookie;
        this.mId = mId;
        this.isMobilePublish = isMobilePublish;//设置当前直播是否可以移动端发布
        this.putmobileUrl = putmobileUrl;
        // A missing or non-numeric id falls back to 0.
        try {
            this.genseeId = Long.parseLong(geenseeId);
        } catch (Exception e) {
            this.genseeId = 0;
        }
        // 获取直播数据并做相应的处理
        getAccess(accessUrl, detailUrl, mId, mCookie, type, busineeId);
    }

    /**
     * 收藏初始化判断
     */
    public void getCollect(boolean collect) {
        // Only redraws the icon from the given flag and does not contact the server.
        collectStatusChange(collect);
    }

    /**
     * 获取收藏状态
     */
    private void getCollectStatus(String mBaseUrl, String detailUrl, String discussUrl) {
        // GETs the base address joined with the detail path and passes the raw body to liveHandler
        // as what 8, which reads the id field. Failures are ignored, so the icon keeps its current
        // state.
        HttpUtils.getInsatance(mActivity).getRequest(mBaseUrl + detailUrl, new HttpUtils.HttpCallback() {

            @Override
            public void sucCallback(Response response) throws IOException {
                Message msg = liveHandler.obtainMessage(8);
                msg.obj = response.body().string();
                liveHandler.sendMessage(msg);
            }

            @Override
            public void failedCallback(String msg) {
            }

        });
    }
    /*
     * 获取直播详情
     * */

    public void getDetail(String accessUrl, String detailUrl, String discussUrl) {
        // The URL is the first two arguments joined. getAccess calls it with the detail path and
        // the room id, so the request goes to the detail path plus the id. Success passes the body
        // to what 1, and failure sends what 0.
        HttpUtils.getInsatance(mActivity).getRequest(accessUrl + detailUrl, new HttpUtils.HttpCallback() {

            @Override
            public void sucCallback(Response response) throws IOException {
                Message msg = liveHandler.obtainMessage(1);
                msg.obj = response.body().string();
                liveHandler.sendMessage(msg);
                // 直播详情处理的逻辑放在handler消息处理
            }

            @Override
            public void failedCallback(String msg) {
                liveHandler.sendEmptyMessage(0);
            }
        });

    }

    /**
     * 获取直播访问权限，成功后获取直播详情
     */
    public void getAccess(String accessUrl, String detailUrl, String genseeId, String discussUrl, String type, String businessId) {
        // From startRequest the third argument is mId and the fourth is the cookie, so genseeId
        // here holds the room id and discussUrl holds the cookie. The three form values are
        // posted; a reply with an errorCode ends the flow, and any other reply continues to the
        // detail request.
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("genseeId", genseeId);
        requestParams.put("type", type);
        requestParams.put("businessId", businessId);
        HttpUtils.getInsatance(mActivity).simplePostRequest(accessUrl, requestParams, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has("errorCode")) {
                        long errorCode = jsonObject.optLong("errorCode");
                        // A code without its own text reaches JS as what 0.
                        if (!judgeErrorCode(errorCode)) {
                            liveHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // uid is stored before the detail request, so the join builders called
                        // from the detail handler see it. A reply without uid stores 0.
                        uid = jsonObject.optLong("uid");
                        getDetail(detailUrl, genseeId, discussUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON is reported as what 0, the same as a transport
                    // failure.
                    liveHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void failedCallback(String msg) {
                liveHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 判断errorCode返回对应数据
     *
     * @param errorCode
     * @return
     */
    private boolean judgeErrorCode(long errorCode) {
        // Each known code posts what 10 with a localized text. For any other code nothing is
        // posted here, and the method returns false.
        if (errorCode == 40305L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.over_num);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 900005L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.no_resource);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 40314L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.net_is_weak);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 40304L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.create_gensee_failed);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 40901L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.the_man_no_access);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 40308L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.no_this_resource);
            liveHandler.sendMessage(msg);
            return true;
        }
        if (errorCode == 40309L) {
            Message msg = liveHandler.obtainMessage(10);
            msg.obj = mActivity.getResources().getString(R.string.no_access_to_this_resource);
            liveHandler.sendMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * 更新当前用户的直播推流终端状态
     */
    private void startUpStatus(int change) {
        // playTerminal is sent as text. It is "1" when liveHandler hands the room to mobile
        // publishing and "0" from onResume on return. The PUT goes to putmobileUrl plus mId, and
        // the reply is only logged.
        HashMap<String, String> params = new HashMap<>();
        params.put("playTerminal", change + "");
        HttpUtils.getInsatance(mActivity).putRequest(putmobileUrl + mId, params, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                Log.e("startUpStatus", response.body().string());
            }

            @Override
            public void failedCallback(String msg) {

            }
        });
    }

    /**
     * 收藏的状态变化逻辑
     */
    private void collectStatusChange(final boolean isFav) {
        // Always runs on the UI thread, so handler and HTTP threads can call it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFav) {
                    collectView.setImageResource(R.drawable.collected);
                } else {
                    collectView.setImageResource(R.drawable.live_collect);
                }
            }
        });

    }

    // 文档同步
    private void synCurrentDoc() {
        // Needs mRtSdk from initCallBack.
        mRtSdk.getDocModule().synCurrentDoc();
    }

    /**
     * Wraps code and data as a JSON object with Gson and marks the result as kept, so one JS
     * callback can receive many results. A null callback drops the message. The lock is on the
     * class, so writers of dataMap are serialised across all instances.
     */
    private void sendMessageToJS(String code, Object data, CallbackContext callBack) {
        synchronized (GenseeController.class) {
            if (callBack != null) {
                dataMap = new ConcurrentHashMap<>();
                dataMap.put("code", code);
                dataMap.put("data", data);
                PluginResult result = new PluginResult(PluginResult.Status.OK, gson.toJson(dataMap));
                result.setKeepCallback(true);
                callBack.sendPluginResult(result);
            }
        }
    }

    /**
     * Must run on the UI thread because it moves views into the areas. It resets the display
     * flags, wires each listener into the SDK, builds RtComp and a fresh wake lock, and leaves the
     * video area showing with the video view hidden.
     */
    private void initCallBack() {

        tabIndex = true;
        origin = false;
        originLop = false;
        originVideo = false;
        local = true;
        // 初始化监听器
        ChatImpl chatCallImpl = new ChatImpl(this);
        DocImpl docCallImpl = new DocImpl(this);
        QAImpl qaCallImpl = new QAImpl(this);
        RtComImpl rtCallImpl = new RtComImpl(this);
        VideoImpl videoCallImpl = new VideoImpl(this);
        IAsImp asCallImpl = new IAsImp(this);
        ILopImpl lopCallImpl = new ILopImpl(this);

        // 初始化上下文及直播的部分监听和回调事件
        mRt = new RoomImpl(this, this);
        mRt.setVideoView(videoView);
        mRt.setGSDocViewGx(docView);

        // The wrappers are placed before the SDK callbacks are set. setBigAreaView and
        // setSamllAreaView clear the areas first, so running this again does not stack views.
        setBigAreaView(liveVideoWrapper);
        setSamllAreaView(liveDocWrapper);

        // Registers a global-layout listener whose posted task is empty.
        setObverser();
        // Read after RoomImpl is built; the callbacks below are set on this instance.
        mRtSdk = mRt.getRtSdk();
        // 问答监听回调事件
        mRtSdk.setQACallback(qaCallImpl);
        // 聊天监听回调事件
        mRtSdk.setChatCallback(chatCallImpl);
        // video监听回调事件
        mRtSdk.setVideoCallBack(videoCallImpl);
        // 设置共享桌面
        mRtSdk.setAsCallBack(asCallImpl);
        // 设置文字直播
        mRtSdk.setLodCallBack(lopCallImpl);
        // 设置doc监听事件
        mRtSdk.setDocCallback(docCallImpl);
        mComp = new RtComp(mActivity.getApplicationContext(), rtCallImpl);

        powerManager = (PowerManager) mActivity.getApplication().getSystemService(Context.POWER_SERVICE);
        liveLOCK = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zxy:liveLOCK");
        // Not reference counted: each play acquires it again, and one release in leaveCast frees it.
        liveLOCK.setReferenceCounted(false);

        // origin false with local true shows the video area but keeps the video view hidden until
        // cameraLive or the switch button changes the flags.
        videoDispayRule(false, true);
    }

    /**
     * Decodes the no-data drawable and renders it into the video view.
     */
    private void setVideoNoDataBg() {
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.live_video_no_data);
        videoView.renderDrawble(bitmap, true);
    }

    private void setObverser() {

        bigArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        });
    }


    public InitParam initMobileParams(GenseeDetailBean genseeDetailBean, String name, boolean isChairman) {

        try {
            String attendeeJoinUrl = genseeDetailBean.getAttendeeJoinUrl();
            String domain = "";
            String number = "";
            String loginName = "";
            String loginPassword = "";
            String joinPassword = "";
            String K = "";

            String[] domainNumberKInfo = attendeeJoinUrl.split("//")[1].split("/");
            String type = domainNumberKInfo[1];
            // The reset comes after the URL split, so an exception in the split leaves the
            // previous mInitParam, and that value is returned.
            mInitParam = null;
            if ("webcast".equals(type)) {
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                // A chairman gets the organizer token and a viewer gets the attendee token. Login
                // name, password and K stay empty.
                joinPassword = isChairman ? genseeDetailBean.getOrganizerToken() : genseeDetailBean.getAttendeeToken();
                // An empty domain, webcast id or name returns null without building anything.
                if ("".equals(domain) || "".equals(number) || "".equals(name)) {
                    return mInitParam;
                }

                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(number);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setNickName(name);
                mInitParam.setJoinPwd(joinPassword);
                mInitParam.setK(K);
                mInitParam.setUserId(genseeId);
                mInitParam.setServiceType(ServiceType.WEBCAST);
                // This second setUserId replaces genseeId, so the uid from the access reply is
                // what the SDK receives.
                mInitParam.setUserId(uid);
            } else if ("training".equals(type)) {
                // Same steps as the webcast branch, except that the service type is TRAINING.
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                joinPassword = isChairman ? genseeDetailBean.getOrganizerToken() : genseeDetailBean.getAttendeeToken();
                if ("".equals(domain) || "".equals(number) || "".equals(name)) {
                    return mInitParam;
                }

                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(number);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setNickName(name);
                mInitParam.setJoinPwd(joinPassword);
                mInitParam.setK(K);
                mInitParam.setUserId(genseeId);
                mInitParam.setServiceType(ServiceType.TRAINING);
                mInitParam.setUserId(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The return in finally hands back whatever mInitParam holds, also after a caught
            // exception.
            return mInitParam;
        }
    }

    /**
     * 初始化移动端pc发布的登录参数
     */
    public void initPcPublishParams(GenseeDetailBean genseeDetailBean, String nickName) {
        try {
            // Only status 2 continues. Any other status leaves the chat wrapper and the player
            // hidden and joins nothing.
            int status = genseeDetailBean.getStatus();
            if (2 != status) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    liveConView.setVisibility(View.VISIBLE);
                }
            });
            // Loads the cover image into the background view, using the default background while
            // it loads and if loading fails.
            Picasso.with(mActivity).load(mBaseUrl + genseeDetailBean.getCoverPath()).placeholder(R.drawable.live_video_bg).error(R.drawable.live_video_bg).into(bgImg);
            mInitParam = null;
            String attendeeJoinUrl = genseeDetailBean.getAttendeeJoinUrl();
            String domain = "";
            String number = "";
            String loginName = "";
            String loginPassword = "";
            String joinPassword = "";
            String[] str = attendeeJoinUrl.split("//");
            String k = "";
            // The URL is parsed the same way as in initMobileParams: the first segment after "//"
            // is the domain and the second is the type.
            String[] domainNumberKInfo = str[1].split("/");
            String type = domainNumberKInfo[1];
            if ("webcast".equals(type)) {
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                joinPassword = genseeDetailBean.getAttendeeToken();
                if ("".equals(domain) || "".equals(number) || "".equals(nickName)) {
                    return;
                }
                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(number);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setNickName(nickName);
                mInitParam.setJoinPwd(joinPassword);
                mInitParam.setK(k);
                mInitParam.setUserId(genseeId);
                mInitParam.setServiceType(ServiceType.WEBCAST);
                mInitParam.setUserId(uid);
                // The parameters are stored in DemoConfig and read back for RtComp initialisation;
                // the player is then shown and the wake lock acquired. onInited later joins with
                // the parameter string it receives.
                DemoConfig.getIns().setInitParam(mInitParam);
                mComp.initWithGensee(DemoConfig.getIns().getInitParam());
                showPlayer();
                liveLOCK.acquire();
            } else if ("training".equals(type)) {
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                // The training branch uses the client attendee token, while the webcast branch
                // uses the attendee token.
                joinPassword = genseeDetailBean.getClientAttendeeToken();
                if ("".equals(domain) || "".equals(number) || "".equals(nickName)) {
                    return;
                }

                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(number);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setNickName(nickName);
                mInitParam.setJoinPwd(joinPassword);
                mInitParam.setK(k);
                mInitParam.setUserId(genseeId);
                mInitParam.setServiceType(ServiceType.TRAINING);
                mInitParam.setUserId(uid);
                DemoConfig.getIns().setInitParam(mInitParam);
                mComp.initWithGensee(DemoConfig.getIns().getInitParam());
                showPlayer();
                liveLOCK.acquire();
            }
        } catch (Exception e) {
            // A malformed URL or detail is only printed, and no join starts.
            e.printStackTrace();
        }
    }


    /**
     * 视频点播登录参数
     *
     * @param genseeDetailBean
     * @param nickName
     * @param verifyPwd
     * @param liveId
     */
    public void initVodeParams(GenseeDetailBean genseeDetailBean, String nickName, String verifyPwd, String liveId) {
        // Builds playback parameters from the same join URL. The live id is the liveId argument
        // and the password is stored as the VOD password; no user id, join password or K is set.
        // On success it takes the wake lock but starts nothing itself.
        try {
            mInitParam = null;
            String attendeeJoinUrl = genseeDetailBean.getAttendeeJoinUrl();
            String domain = "";
            String number = "";
            String loginName = "";
            String loginPassword = "";
            String[] str = attendeeJoinUrl.split("//");
            String[] domainNumberKInfo = str[1].split("/");
            String type = domainNumberKInfo[1];
            if ("webcast".equals(type)) {
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                if ("".equals(domain) || "".equals(number) || "".equals(nickName)) {
                    return;
                }
                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(liveId);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setVodPwd(verifyPwd);
                mInitParam.setNickName(nickName);
                mInitParam.setServiceType(ServiceType.WEBCAST);
                liveLOCK.acquire();
            } else if ("training".equals(type)) {
                domain = domainNumberKInfo[0];
                number = genseeDetailBean.getWebCastId();
                if ("".equals(domain) || "".equals(number) || "".equals(nickName)) {
                    return;
                }
                mInitParam = new InitParam();
                mInitParam.setDomain(domain);
                mInitParam.setLiveId(liveId);
                mInitParam.setLoginAccount(loginName);
                mInitParam.setLoginPwd(loginPassword);
                mInitParam.setVodPwd(verifyPwd);
                mInitParam.setNickName(nickName);
                mInitParam.setServiceType(ServiceType.TRAINING);
                liveLOCK.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示VIEW
     */
    public void showPlayer() {
        // Only changes the layout when it is hidden; a visible player is left as it is.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playerBaseView != null && (playerBaseView.getVisibility() == View.GONE || playerBaseView.getVisibility() == View.INVISIBLE)) {
                    playerBaseView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 隐藏VIEW
     */
    public void hidePlayer() {
        // Besides hiding the layout, it sets both display flags to false and clears the video
        // frame. A player that is already hidden is left untouched, flags included.
        mActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (playerBaseView != null && playerBaseView.getVisibility() == View.VISIBLE) {
                    playerBaseView.setVisibility(View.INVISIBLE);
                    videoDispayRule(false, false);
                    videoView.renderDefault();
                }
            }
        });
    }

    /**
     * -108 gets its own text. Every other code is shown as prefix text, the number and explanation
     * text; for example -1 becomes prefix + "-1" + explanation.
     */
    private String getErrMsg(int code) {
        String text;
        if (code == -108) {
            text = ResourceUtils.getString(mActivity, R.string.third_error);
        } else {
            text = ResourceUtils.getString(mActivity, R.string.init_code) + code + ResourceUtils.getString(mActivity, R.string.code_explain);
        }
        return text;
    }

    // 发送公聊消息
    public void chatLive(String data, String id, CallbackContext callBack) {
        // The text goes in as both rich text and content. The SDK reports completion to this
        // class's onTaskRet, which ignores it, so JS gets no result for the send itself.
        this.startCall = callBack;
        ChatMsg msg = new ChatMsg();
        msg.setRichText(data);
        msg.setId(id);
        msg.setContent(data);
        // 为公聊
        mRtSdk.chatWithPublic(msg, this);

    }

    /**
     * The callback becomes the target for later events. Completion goes to onTaskRet, the same as
     * for chat.
     */
    public void qaAddLive(String data, CallbackContext callBack) {
        this.startCall = callBack;
        mRtSdk.qaAddQuestion(data, this);
    }

    /**
     * The flag and icon flip only inside the success callbacks, so two taps before the first reply
     * both take the same branch.
     */
    public void handup() {
        if (!handup) {
            mRtSdk.roomHandup("", new OnTaskRet() {
                @Override
                public void onTaskRet(boolean suc, int id, String desc) {
                    if (suc) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handupImg.setImageResource(R.drawable.gensee_handdown);
                                handup = true;
                                ToastUtils.show(mActivity, mActivity.getResources().getString(R.string.hand_up_suc));
                            }
                        });
                    }
                }
            });
        } else {
            mRtSdk.roomHanddown(false, new OnTaskRet() {
                @Override
                public void onTaskRet(boolean suc, int id, String desc) {
                    if (suc) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handupImg.setImageResource(R.drawable.gensee_handup);
                                handup = false;
                                ToastUtils.show(mActivity, mActivity.getResources().getString(R.string.cancel_hand_up_suc));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The new callback becomes the target for later events; the SDK reply goes to onTaskRet.
     */
    public void qaAnswerLive(String questionId, String content, CallbackContext callBack) {
        this.startCall = callBack;
        // 主讲人回复问题
        mRtSdk.qaAddAnswer(questionId, content, this);
    }

    /**
     * isPublish is passed through unchanged; the reply goes to onTaskRet.
     */
    public void qaPublicLive(String questionId, boolean isPublish, CallbackContext callBack) {
        this.startCall = callBack;
        // 主讲人回复问题公布
        mRtSdk.qaPublish(questionId, isPublish, this);
    }

    /**
     * 退出直播房间
     */
    public void leaveCast(CallbackContext callBack) {
        // Order: lower a raised hand, detach RtComp, leave through both room objects, report code
        // 7, hide the player, release the wake lock, clear the QA record and the document area,
        // then end any playback.
        this.startCall = callBack;
        if (handup) {
            mRtSdk.roomHanddown(false, new OnTaskRet() {
                @Override
                public void onTaskRet(boolean suc, int id, String desc) {
                    if (suc) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handupImg.setImageResource(R.drawable.gensee_handup);
                                handup = false;
                            }
                        });
                    }
                }
            });
        }
        // The component is detached and dropped; a new join needs initCallBack to build another.
        if (mComp != null) {
            mComp.setCallback(null);
            mComp = null;
        }
        if (mRt != null) {
            mRt.leave(false);
        }
        if (mRtSdk != null) {
            mRtSdk.leave(false, null);
        }
        if (callBack != null) {
            // what 7 goes to the callback just stored, so the caller of leaveCast receives code 7.
            liveHandler.sendEmptyMessage(7);
        }
        if (videoView != null) {
            hidePlayer();
        }
        if (liveLOCK != null) {
            // 未获取过的锁释放时会抛出异常
            if (liveLOCK.isHeld()) {
                liveLOCK.release();
            }
            liveLOCK = null;
        }
        if (questionMap != null) {
            // With the record empty, answers are forwarded again if the same questions arrive
            // after a rejoin.
            questionMap.clear();
        }
        if (smallArea != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    smallArea.setVisibility(View.GONE);
                    smallArea.removeAllViews();
                    Log.d("QaQuestion", "leaveCast==========================");
                }
            });
        }

        // releaseVod also sends code 11 to the same callback.
        releaseVod();

    }

    /**
     * 直播间消息发送监听
     **/
    public void getChatInfo(UserInfo user, String chatMsg, String richMsg) {

        // A map of its own for each message: the handler reads it later.
        Map<String, Object> msgMap = new ConcurrentHashMap<>();
        // Each chat line becomes what 3 with the sender's UserInfo and the plain text. The
        // rich-text argument is not passed on: the map carries an empty string.
        msgMap.put("userInfo", user);
        msgMap.put("chatMsg", chatMsg);
        msgMap.put("richMsg", "");
        Message message = liveHandler.obtainMessage(3);
        message.obj = msgMap;
        liveHandler.sendMessage(message);
    }

    public void getQAInfo(QaQuestion qaQuestion, int backStatus) {

        // Statuses 0, 1 and 2 all go through qaFilter; for 0 both service-type branches do the
        // same thing. 3 marks the question with status "1", and other values are dropped. Status 0
        // reads mInitParam, so join parameters must already exist.
        Log.d("QaQuestion", qaQuestion.toString() + "==========================" + "asss" + backStatus);
        if (backStatus == 0) {
            if (mInitParam.getServiceType() == ServiceType.TRAINING) {
                qaFilter(qaQuestion, backStatus);
            } else {
                Log.d("QaQuestion", "qq==========================");
                // 直播
                qaFilter(qaQuestion, backStatus);
            }
        } else if (backStatus == 1 || backStatus == 2) {

            qaFilter(qaQuestion, backStatus);
        } else if (backStatus == 3) {
            // 问题的状态
            sendQaStatus(qaQuestion.getStrQuestionId(), "1");
        }
    }

    /**
     * Qa发送状态
     *
     * @param id     当前问题id
     * @param status 当前问题得状态
     */
    public void sendQaStatus(String id, String status) {
        // Posted as what 9, which reaches JS under code 8.
        Message msg = liveHandler.obtainMessage(9);
        // 问题发布
        QaStatusBean qaStatusBean = new QaStatusBean(id, status);
        msg.obj = qaStatusBean;
        liveHandler.sendMessage(msg);
    }

    /**
     * 问答信息过滤
     */
    public void qaFilter(QaQuestion qaQuestion, int backStatus) {
        // Example: q1 first arrives with answer a1, so a1 is sent and q1 maps to [a1]. A later
        // update with a1 and a2 sends only a2, and the list becomes [a1, a2]. Every pass with an
        // id ends with status "0" for the question.
        String strQuestionId = qaQuestion.getStrQuestionId();
        QaLiveBean qaLiveBean = new QaLiveBean();
        // A question without an id is ignored entirely, and no status is sent for it.
        if (strQuestionId != null) {
            // 过滤qa
            if (questionMap.containsKey(strQuestionId)) {
                ArrayList<String> filters = questionMap.get(strQuestionId);
                List<QaAnswer> qaAnswerList = qaQuestion.getQaAnswerList();
                // For a known question, only answers whose id is not yet in the list are sent, and
                // each one sent is then added to the list.
                for (QaAnswer qaAnswer : qaAnswerList) {
                    boolean isFilter = true;
                    for (String filter : filters) {
                        if (filter.equals(qaAnswer.getStrAnswerId())) {
                            isFilter = false;
                            break;
                        }
                    }
                    if (isFilter) {
                        qaLiveBean = new QaLiveBean();
                        qaLiveBean.onloadData(qaAnswer, qaQuestion, backStatus);
                        filters.add(qaAnswer.getStrAnswerId());
                        sendQa(qaLiveBean);
                    }
                }
            } else {
                // For a new question, every answer is sent and recorded. With no answers, one bean
                // carrying only the question is sent.
                ArrayList<String> filters = new ArrayList<String>();
                List<QaAnswer> qaAnswerList = qaQuestion.getQaAnswerList();
                if (qaAnswerList.size() > 0) {
                    for (QaAnswer qaAnswer : qaAnswerList) {
                        filters.add(qaAnswer.getStrAnswerId());
                        qaLiveBean = new QaLiveBean();
                        qaLiveBean.onloadData(qaAnswer, qaQuestion, backStatus);
                        sendQa(qaLiveBean);
                    }
                } else {
                    // 没有回复的情况下
                    qaLiveBean.onloadData(null, qaQuestion, backStatus);
                    sendQa(qaLiveBean);
                }
                // The list is stored even when it is empty, so a later update of the same question
                // takes the known-question path and sends its new answers only.
                questionMap.put(strQuestionId, filters);
            }
            // 将当前问题的状态设置为成功
            sendQaStatus(qaQuestion.getStrQuestionId(), "0");
        }
    }

    private void sendQa(QaLiveBean qaLiveBean) {
        // what 4 reaches JS under code 4 with the bean as data.
        Message msg = liveHandler.obtainMessage(4);
        msg.obj = qaLiveBean;
        Log.d("QaQuestion", qaLiveBean.toString() + "99==========================");
        liveHandler.sendMessage(msg);
    }

    /**
     * Joins the room through RoomImpl with the parameter string received here.
     */
    public void onInited(String rtParams) {
        GenseeLog.d(TAG, "rtParam = " + rtParams);
        mRt.joinWithParam("", rtParams);
    }

    public void onErr(final int err) {
        GenseeLog.d(TAG, "onErr = " + err);
        // The toast needs the UI thread; the error can arrive on another thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertUtil.toast(mActivity, getErrMsg(err));
            }
        });
    }

    // 打开摄像头/关闭摄像头
    public void cameraLive(final boolean isOpen) {
        // Closing the camera sets origin to whether any remote media flag is on; opening sets
        // origin to true. local keeps its value either way.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isOpen) {
                    videoDispayRule(originAs || originVideo || originLop, local);
                } else {
                    videoDispayRule(isOpen, local);
                }
            }
        });
    }

    /**
     * 视频显示策略：只有原图和本地都显示时才显示视频画面
     */

    private void videoDispayRule(boolean origin, boolean local) {
        // bigArea is made visible in all four cases; the video view shows only when origin and
        // local are both true. The flags are stored so that cameraLive and the switch button can
        // change one of them.
        if (origin && local) {
            bigArea.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }
        if (origin && !local) {
            bigArea.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }
        if (!origin && local) {
            bigArea.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }
        if (!origin && !local) {
            bigArea.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }

        this.origin = origin;
        this.local = local;
    }

    /**
     * The state travels as "true" or "false" text under what 6, which JS receives as code 6.
     */
    public void micLive(boolean state) {
        Message msg = liveHandler.obtainMessage(6);
        msg.obj = state + "";
        liveHandler.sendMessage(msg);
    }

    /**
     * Clears the current frame and closes the open document; either step is skipped when its view
     * is null.
     */
    public void refreshUI() {
        if (videoView != null) {
            videoView.renderDefault();
        }
        if (docView != null) {
            docView.closeDoc();
        }
    }

    /**
     * Stores the user info passed in through PlayerInter.
     */
    @Override
    public void setSelf(UserInfo self) {
        this.self = self;
    }

    @Override
    public Activity getContext() {
        return mActivity;
    }

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that creates the
     * controller. what 0 and 10 reach JS as code "0", 9 as "8", and 3 to 7 keep their number; 1
     * and 8 are handled here.
     */
    private Handler liveHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    sendMessageToJS("0", "", startCall);// 获取直播详情失败
                    break;
                case 1:
                    // The parsed detail is kept in the field because vod later reads it.
                    genseeDetailBean = gson.fromJson((String) msg.obj, GenseeDetailBean.class);
                    // 直播项目 移动端还是PC 1表示移动端 0表示PC
                    int playTerminal = genseeDetailBean.getPlayTerminal();
                    // Publishing rights take priority over playTerminal. The room opens as
                    // organizer through GenseeLive, and the server is told playTerminal 1.
                    if (isMobilePublish) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GenseeLive.startLive(mActivity, initMobileParams(genseeDetailBean, nickName, true), true);
                            }
                        });
                        startUpStatus(1);//将直播状态修改为移动端推流
                        intoMobilePublish = true;
                    } else {
                        // 0 sends the detail to JS as code 1 and then joins through RtComp; 1
                        // opens the room as an attendee through GenseeLive. Any other value only
                        // reaches the log below.
                        if (playTerminal == 0) {
                            //传递直播信息给前端
                            sendMessageToJS("1", genseeDetailBean, startCall);
                            // PC直播推流
                            initPcPublishParams(genseeDetailBean, nickName);
                        } else if (playTerminal == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GenseeLive.startLive(mActivity, initMobileParams(genseeDetailBean, nickName, false), false);
                                }
                            });

                        }
                    }
                    Log.d("HttpLogInfo", genseeDetailBean.toString() + "==========================");
                    break;
                case 3:
                    sendMessageToJS("3", msg.obj, startCall);
                    break;
                case 4:
                    sendMessageToJS("4", msg.obj, startCall);
                    break;
                case 5:
                    sendMessageToJS("5", "", startCall);
                    break;
                case 6:
                    // micLive posts its state; the share click posts none.
                    sendMessageToJS("6", msg.obj == null ? "" : msg.obj, startCall);
                    break;
                case 7:
                    sendMessageToJS("7", "", startCall);
                    break;
                case 8:
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        isCollected = jsonObject.getString("id") == "null" ? false : true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The icon is refreshed in finally, so a body that fails to parse shows
                        // the previous isCollected.
                        collectStatusChange(isCollected);
                    }
                    break;
                case 9:
                    // qa状态
                    sendMessageToJS("8", msg.obj, startCall);
                    break;
                case 10:
                    sendMessageToJS("0", msg.obj, startCall);
                    break;
            }
            // Returning false lets Handler.handleMessage also run, which does nothing by default.
            return false;
        }
    });

    /**
     * Completion for the chat, question, answer and publish calls. It is empty, so these results
     * never reach JS.
     */
    @Override
    public void onTaskRet(boolean success, int code, String msg) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_screen:
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Flips only local, which shows or hides the video view when origin is on.
                        videoDispayRule(origin, !local);
                    }
                });
                break;
            case R.id.full_screen:
                optionFullScreen();
                break;
            case R.id.handup:
                handup();
                break;
            case R.id.live_back:
                // In landscape, back first rotates to portrait; in portrait it asks JS to go back
                // with code 5.
                if (mActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                    optionFullScreen();
                } else {
                    liveHandler.sendEmptyMessage(5);
                }
                break;
            case R.id.live_collect:
                // The collect button posts what 7, the same code that leaveCast uses, with empty
                // data.
                liveHandler.sendEmptyMessage(7);
                break;
            case R.id.live_share:
                // Share posts what 6 without an object, so JS receives code 6 with empty data.
                liveHandler.sendEmptyMessage(6);
                break;
            default:
                break;
        }
    }

    public void liveTip(String msg) {
        // The text reaches JS as code "0", the same code used for failures.
        Message message = liveHandler.obtainMessage(10);
        message.obj = msg;
        liveHandler.sendMessage(message);
    }

    public void optionDoc(boolean hide, CallbackContext callBack) {
        // 控制是否显示文档
        this.startCall = callBack;
        // The hide flag is also stored in tabIndex, which showDoc checks before showing documents
        // again.
        this.tabIndex = hide;
        optionDocVisible(hide);


    }

    /**
     * 1、有文档的情况下隐藏文档，没有文档的时候继续隐藏，防止出现文档，默认显示文档 2、有文档的情况下显示文档，没有文档的时候继续隐藏，防止出现文档，默认隐藏文档
     */

    private void optionDocVisible(final boolean hide) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // 没有文档的时候继续隐藏 防止出现文档
                if (hide) {
                    // Hiding only changes a visible area; an area that is already hidden or gone
                    // stays as it is.
                    if (smallArea.getVisibility() == View.VISIBLE) {
                        smallArea.setVisibility(View.INVISIBLE);
                    }

                    Log.d("QaQuestion", "hideDoc111==========================");
                    // 有文档的时候并且不控制不显示文档
                } else {
                    // This only acts when the area is hidden. If the SDK has documents, the live
                    // layout is applied and the area is shown. If isVodDocDisplay set the flag,
                    // the playback layout is applied after that and replaces the live one. It
                    // reads mRtSdk, so initCallBack must have run.
                    if (smallArea.getVisibility() == View.INVISIBLE || smallArea.getVisibility() == View.GONE) {

                        List<?> docList = mRtSdk.getDocModule().getDocs();
                        Log.d("QaQuestion", "hideDoc222==========================" + docList.toString());
                        if (!docList.isEmpty()) {
                            smallArea.setLayoutParams(liveDocLayoutParams);
                            smallArea.setVisibility(View.VISIBLE);
                            Log.d("QaQuestion", "hideDoc333==========================");
                        }
                        if (isVodDocDis) {
                            smallArea.setLayoutParams(vodDocLayoutParams);
                            smallArea.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * 全屏事件
     */
    public void optionFullScreen() {
        // Only requests a rotation. The layout itself changes in onConfigurationChanged, which the
        // activity must forward.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT) {
                    mActivity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    mActivity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
    }

    /**
     * Set once in initPlayerView and used for the 5:3 heights.
     */
    private int screenHeight, screenWidth;


    /**
     * 监听横竖屏切换
     *
     * @param newConfig
     */
    public void onConfigurationChanged(Configuration newConfig) {
        PhoneUtils.getScreenHeight(mActivity).intValue();
        PhoneUtils.getScreenWidth(mActivity).intValue();
        // Landscape makes the video area and background fill the screen, hides share and collect
        // and shows back. Portrait restores the shared 5:3 params and hides all three icons. The
        // playback controller follows only when it exists.
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            bigArea.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            bgImg.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            WindowManagerUtils.fullScreen(mActivity);
            fullImg.setImageResource(R.drawable.gensee_exit_full);
            shareView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.VISIBLE);
            collectView.setVisibility(View.INVISIBLE);
            playerBaseView.setPadding(0, 0, 0, 0);
            //点播播放器全屏
            if (vodConView != null) {
                vodFullView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_enlarge_exit));
                vodConView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        } else {
            bigArea.setLayoutParams(bigNormallayoutParams);
            bgImg.setLayoutParams(bigNormallayoutParams);
            WindowManagerUtils.smallScreen(mActivity);
            fullImg.setImageResource(R.drawable.gensee_full);
            shareView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.INVISIBLE);
            collectView.setVisibility(View.INVISIBLE);
            playerBaseView.setPadding(0, 0, 0, 0);
            //点播播放器退出全屏
            if (vodConView != null) {
                vodFullView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_enlarge));
                vodConView.setLayoutParams(vodVideoLayoutParams);
            }
        }
    }

    public void hideDoc() {
        // Hides the area only when the SDK reports no documents; with documents present,
        // visibility is left alone.
        List<?> docList = mRtSdk.getDocModule().getDocs();
        if (docList.isEmpty()) {
            optionDocVisible(true);
        }
        Log.d("QaQuestion", "hideDoc==========================");
    }

    public void showDoc() {

        Log.d("QaQuestion", "showDoc==========================" + tabIndex);
        // tabIndex holds the last hide flag from optionDoc, and initCallBack sets it to true. So
        // this shows documents only after the page has asked for them with false.
        if (!tabIndex) {
            optionDocVisible(tabIndex);
        }
    }

    public void toast(String words, CallbackContext callBack) {
        this.startCall = callBack;
        // The toast appears only while the document area is visible; the callback is stored either
        // way.
        if (smallArea.getVisibility() == View.VISIBLE) {
            ToastUtils.show(mActivity, words);
        }

    }

    /**
     * 点播的初始化
     *
     * @param verifyPwd
     * @param liveId
     * @param callBack
     */

    public void vod(final String verifyPwd, final String liveId, final CallbackContext callBack) {
        // The time of every call is stored, including rejected calls. Example: calls at 0 ms, 500
        // ms and 1200 ms: the second is 500 ms after the first and the third 700 ms after the
        // second, so both are rejected, and only a call 1000 ms or more after the previous call
        // goes on.
        long currentTime = System.currentTimeMillis();
        long releaseTime = currentTime - lastVodReleaseTime;
        lastVodReleaseTime = currentTime;
        //限制点播之间请求的间隔不能小于1000毫秒
        if (releaseTime < 1000) {
            return;
        }
        // Any running playback is torn down first, which sends code 11 to the callback still
        // stored.
        releaseVod();
        // Setup waits 1000 ms on playerBaseView's queue and then runs on the UI thread.
        playerBaseView.postDelayed(() -> {
            isVod = true;
            this.startCall = callBack;
            vodSite = new VodSite(mActivity);
            vodListener = new VodListenerImpl(GenseeController.this);
            // Needs genseeDetailBean from the detail request. The JS text "null" becomes a real
            // null password.
            initVodeParams(genseeDetailBean, nickName, "null".equals(verifyPwd) ? null : verifyPwd, liveId);
            vodSite.setVodListener(vodListener);
            // The playback object is requested with the parameters just built, and the listener
            // set above receives the reply. playVod relies on vodSite and vodPlayer from this
            // block.
            vodSite.getVodObject(mInitParam);
            vodPlayer = new VODPlayer();
            videoView.renderDefault();
            docView.closeDoc();
            // The video view stays hidden until videoStart shows it.
            mActivity.runOnUiThread(() -> videoView.setVisibility(View.INVISIBLE));
            vodPlayer.setGSVideoView(videoView);
            vodPlayer.setGSDocViewGx(docView);
        }, 1000);
    }

    /**
     * 视频播放
     */
    public void videoStart() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 点播播放
     */
    public void playVod(String vodId) {
        // Starts playback, then asks for the first page of chat and QA history, both page 1. The
        // history callbacks request further pages. It needs the vodPlayer and vodSite created by
        // vod.
        vodPlayListener = new VodPlayListener(this);
        vodPlayer.play(vodId, vodPlayListener, "", false);
        vodSite.getChatHistory(vodId, qaIndex);
        vodSite.getQaHistory(vodId, chatIndex);
        // The player and video area are shown and the controller bound on the UI thread.
        mActivity.runOnUiThread(() -> {
            playerBaseView.setVisibility(View.VISIBLE);
            bigArea.setVisibility(View.VISIBLE);
            initControllerView();
        });
    }

    private void initControllerView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay is inflated once and reused; its views and listeners are bound again
                // on every call. Its height matches the 5:3 video area, and its top margin is 64
                // dp in pixels, for example 64 * 3.0 + 0.5 = 192.5, which becomes 192.
                if (vodConView == null) {
                    vodConView = LayoutInflater.from(mActivity).inflate(R.layout.vod_video_controller_layout, null);
                    vodVideoLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth / 5 * 3);
                    vodVideoLayoutParams.topMargin = (int) (64 * scale + 0.5);
                    playerBaseView.addView(vodConView, vodVideoLayoutParams);
                }
                vodSeekbar = (SeekBar) vodConView.findViewById(R.id.vod_progress);
                vodCurText = (TextView) vodConView.findViewById(R.id.vod_current);
                vodTotalText = (TextView) vodConView.findViewById(R.id.vod_total);
                vodFullView = (ImageView) vodConView.findViewById(R.id.vod_fullscreen);
                vodStartView = (ImageView) vodConView.findViewById(R.id.vod_start);

                // During playback a tap on the video area shows the controls for 6 seconds.
                bigArea.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionBtn(playerBaseView);
                    }
                });

                vodStartView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle follows vodIsPlaying, which changes only when vodPlaying or
                        // vodPause is called.
                        if (vodIsPlaying) {
                            vodPlayer.pause();
                        } else {
                            vodPlayer.resume();
                        }
                    }
                });

                vodFullView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mActivity.getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT) {
                            mActivity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            mActivity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });



                vodSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // The bar runs from 0 to 100, the default SeekBar maximum. Progress 25
                        // with a 200000 ms duration seeks to 25 / 100 * 200000 = 50000 ms.
                        vodPlayer.seekTo((int) (sb.getProgress() / 100.0f * vodPlayListener.getDuration()));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean flag) {

                    }
                });
                // The live chat wrapper is hidden while playback is showing.
                liveConView.setVisibility(View.GONE);
            }
        });
    }

    private void releaseVodConView() {
        mActivity.runOnUiThread(() -> {
            // A missing overlay or base view just clears the field, so calling this twice is
            // harmless.
            if (playerBaseView == null || vodConView == null) {
                vodConView = null;
                return;
            }
            playerBaseView.removeView(vodConView);
            vodConView = null;
        });
    }

    /**
     * 释放所有点播有关的东西
     */
    private void releaseVod() {
        // Stops and releases the player, removes the overlay, clears the listener's playback
        // object and the video-area tap, resets the playback flags, and tells JS with code 11.
        if (vodPlayer != null) {
            vodPlayer.stop();
            vodPlayer.release();
        }
        releaseVodConView();
        if (vodListener != null) {
            vodListener.setmVodObject(null);
        }
        // Removing the tap listener also stops optionBtn from running after playback ends.
        if (null != bigArea)
            bigArea.setOnClickListener(null);
        isVodDocDis = false;
        isVod = false;
        sendMessageToJS("11", "", startCall);
    }

    public void vodSeekTo(final int time) {
        mActivity.runOnUiThread(() -> {
            // This is the inverse of the seek bar: 50000 ms of 200000 ms gives 0.25 * 100 = 25.
            // The labels show the position and the total in hh:mm:ss.
            vodSeekbar.setProgress((int) ((float) time / vodPlayListener.getDuration() * 100.0f));
            vodCurText.setText(timerTranser(time));
            vodTotalText.setText(timerTranser(vodPlayListener.getDuration()));
        });

    }

    /**
     * Takes milliseconds and drops the fraction of a second. Example: 3725000 ms gives 3725 s,
     * hour 1, remainder 125, minute 2, second 5, so "01:02:05". Values of 100 hours or more print
     * three hour digits.
     */
    private String timerTranser(float time) {
        int second = (int) (time / 1000);
        int hour = second / 3600;
        int lastSecond = second % 3600;
        int minute = lastSecond / 60;
        second = lastSecond % 60;
        StringBuilder builder = new StringBuilder();
        if (hour < 10) {
            builder.append("0" + hour + ":");
        } else {
            builder.append(hour + ":");
        }

        if (minute < 10) {
            builder.append("0" + minute + ":");
        } else {
            builder.append(minute + ":");
        }

        if (second < 10) {
            builder.append("0" + second);
        } else {
            builder.append(second);
        }

        return builder.toString();
    }

    /**
     * 暂停
     */
    public void vodPause() {
        // When paused, the controls are shown and the auto-hide is cancelled, so they stay on
        // screen.
        if (vodConView == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vodIsPlaying = false;
                vodStartView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_play_normal));
                showBtn(playerBaseView);
            }
        });

    }

    /**
     * 播放
     */
    public void vodPlaying() {
        // When playing, the pause icon is shown and the controls hide after 6 seconds.
        if (vodConView == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vodIsPlaying = true;
                vodStartView.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.vod_video_pause_normal));
                optionBtn(playerBaseView);
            }
        });
    }

    /**
     * 拖动完成
     */
    public void vodSeekComplete() {
        // Playback resumes after each seek completes, even if it was paused before.
        if (vodPlayer != null) {
            vodPlayer.resume();
        }
    }

    /**
     * The pending hide task; optionBtn and showBtn cancel it so that only one hide is queued.
     */
    private Runnable timeRun;

    /**
     * Shows the controls and replaces any pending hide with a new one 6000 ms later. Nothing
     * happens outside playback.
     */
    private void optionBtn(final View view) {
        // 停止点播时禁止使用
        if (!isVod) {
            return;
        }
        vodConView.setVisibility(View.VISIBLE);
        if (timeRun != null) {
            view.removeCallbacks(timeRun);
        }
        timeRun = new Runnable() {
            @Override
            public void run() {
                if (vodConView != null) {
                    vodConView.setVisibility(View.INVISIBLE);
                }
            }
        };
        view.postDelayed(timeRun, 6000);
    }

    /**
     * Shows the controls and cancels any pending hide, without scheduling a new one.
     */
    private void showBtn(final View view) {
        vodConView.setVisibility(View.VISIBLE);
        if (timeRun != null) {
            view.removeCallbacks(timeRun);
        }
    }

    /**
     * 页面暂停时暂停点播
     *
     * @param isFinish
     */
    public void onPause(boolean isFinish) {
        // Only playback that was running is paused, and the flag marks it so onResume restarts
        // only what this method paused.
        if (vodIsPlaying && vodPlayer != null) {
            vodPlayer.pause();
            vodPauseByScreen = true;
        }
    }

    public void onResume(boolean isFinish) {
        // Resumes only what onPause paused, so playback the user paused stays paused.
        if (!vodIsPlaying && vodPlayer != null && vodPauseByScreen) {
            vodPlayer.resume();
            vodPauseByScreen = false;
        }
        // Returning from mobile publishing reports playTerminal 0 once, and the flag is cleared
        // first.
        if (putmobileUrl != null && intoMobilePublish) {
            intoMobilePublish = false;
            startUpStatus(0);
        }

    }

    public void sendVodHisQa(String vodId, List<QAMsg> qaMsgList, int dwStart, boolean isFinished) {
        // Each history entry is forwarded as a QA bean. When the flag is true, page dwStart + 1 is
        // requested, so pages continue until a page arrives with the flag false.
        for (QAMsg qaMsg : qaMsgList) {
            sendVodQa(qaMsg);
        }
        if (isFinished) {
            vodSite.getQaHistory(vodId, dwStart + 1);
        }
    }

    public void sendVodHisChat(String vodId, List<ChatMsg> chatMsgList, int dwStart, boolean isFinished) {
        // Chat history pages the same way as QA history. Each entry also sleeps 2 ms in
        // sendVodChat, so a 100-line page takes at least 200 ms.
        for (ChatMsg chatMsg : chatMsgList) {
            sendVodChat(chatMsg);
        }
        if (isFinished) {
            vodSite.getChatHistory(vodId, dwStart + 1);
        }
    }

    /**
     * Maps a recorded QA entry field by field into the bean that live QA uses, and sends it under
     * code 4.
     */
    public void sendVodQa(QAMsg qaMsg) {
        QaLiveBean qaLiveBean = new QaLiveBean();
        qaLiveBean.setDwQuestionTime(qaMsg.getQuestTimgstamp());
        qaLiveBean.setStrQuestionContent(qaMsg.getQuestion());
        qaLiveBean.setStrQuestionId(qaMsg.getQuestId());
        qaLiveBean.setStrQuestionOwnerName(qaMsg.getQuestOwnerName());
        qaLiveBean.setDwAnswerTime(qaMsg.getAnswerTimestamp());
        qaLiveBean.setStrAnswerContent(qaMsg.getAnswer());
        qaLiveBean.setStrAnswerId(qaMsg.getAnswerId());
        qaLiveBean.setStrAnswerOwnerName(qaMsg.getAnswerOwner());
        sendQa(qaLiveBean);
    }

    public void sendVodChat(ChatMsg chatMsg) {
        // The sender role is used as both client type and role. The text goes through getChatInfo,
        // so it reaches JS as code 3.
        UserInfo senderInfo = new UserInfo();
        senderInfo.setClientType(chatMsg.getSenderRole());
        senderInfo.setId(chatMsg.getSenderId());
        senderInfo.setName(chatMsg.getSender());
        senderInfo.setRole(chatMsg.getSenderRole());
        getChatInfo(senderInfo, chatMsg.getContent(), chatMsg.getRichText());
        try {
            // Pauses the calling thread 2 ms after each message it forwards.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void isVodDocDisplay(boolean isShow) {
        // Read by optionDocVisible: when true, showing documents applies the playback layout even
        // if the SDK reports no documents. releaseVod sets it back to false.
        isVodDocDis = isShow;
    }
}

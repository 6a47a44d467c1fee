/*
 * Bridges live-course commands from a web front end to the live and on-demand player SDKs.
 * initialize must run first: it stores the activity, builds the shared PcPlayerView once and
 * points the message handler at the messager. startLive then parses a positional JSON array into
 * the init bean, and startLivePlanB fetches course detail and lecturer status before choosing
 * mobile publishing, app live or PC live. Chat, Q&A and lifecycle calls go to whichever of
 * pcLiveOptionInter and gsVodController has been created, and results return to the front end
 * through PcLiveMessageHandler.
 */
package com.zxy.gensee.business.live;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.ChatMsg;
import com.gensee.vod.VodSite;
import com.alritec.commonlib.businessbridge.live.LiveGenseeBusinessInter;
import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.alritec.commonlib.utils.GsonInstance;
import com.alritec.commonlib.view.BaseCenterTipPop;
import com.zxy.gensee.GenseeLive;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.bean.GenseeDetailBean;
import com.zxy.gensee.business.live.bean.GenssInitBean;
import com.zxy.gensee.business.live.bean.InitParamsProvider;
import com.zxy.gensee.business.live.bean.RxGenseeBean;
import com.zxy.gensee.business.live.controller.PcLiveMessageHandler;
import com.zxy.gensee.business.live.controller.RequestController;
import com.zxy.gensee.business.live.controller.SDKChooser;
import com.zxy.gensee.business.live.impl.PcLiveOptionInter;
import com.zxy.gensee.business.live.impl.VodImpl;
import com.zxy.gensee.business.live.view.PcPlayerView;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 直播SDK
 */

public class GenseeBusinessImpl implements LiveGenseeBusinessInter {
    /**
     * Set by appPublish when mobile publishing starts; onResume clears it and reports the ended
     * status (0) once the user is back.
     */
    boolean intoMobilePublish = false;
    /**
     * Live controller, created only in pclive; it stays null for app or mobile live, so most
     * callers check it first.
     */
    private PcLiveOptionInter pcLiveOptionInter;
    private Activity mActivity;
    /**
     * On-demand controller, created on the first vod call and reused after that.
     */
    private VodImpl gsVodController;
    private PcPlayerView pcPlayerView;
    private LiveGenseeMessagerInter liveMessager;
    //初始化配置
    private GenssInitBean genssInitBean;
    //课程详情bean
    private GenseeDetailBean genseeDetailBean;

    public GenseeBusinessImpl(LiveGenseeMessagerInter liveMessager) {
        this.liveMessager = liveMessager;
    }


    /**
     * 启动
     *
     * @param activity
     */
    @Override
    public void initialize(Activity activity) {
        this.mActivity = activity;
        VodSite.init(activity, null);
        GenseeLive.initConfiguration(mActivity.getApplicationContext());
        // The view is built only once per instance, so a second initialize updates the activity
        // and SDK setup but keeps the first view.
        if (pcPlayerView == null) {
            pcPlayerView = new PcPlayerView(activity);
            // runOnUiThread runs initView at once when already on the UI thread and otherwise
            // queues it, so initView may finish after initialize returns.
            activity.runOnUiThread(() -> {
                pcPlayerView.initView();
            });
            // Must be set before any sendMsgToJs call, because the handler forwards every message
            // to this messager.
            PcLiveMessageHandler.getInstance().setLivePlugin(liveMessager);
        }
    }

    @Override
    public void vod(Activity activity, String vodPassword, String vodId) {
        if (gsVodController == null) {
            gsVodController = SDKChooser.getInstance().getVodSdk(activity, pcPlayerView);
        }
        // Passes the beans filled by startLive and startLivePlanB, so playback gets the same
        // course detail and init data as live.
        gsVodController.initVod(genseeDetailBean, genssInitBean, vodId, vodPassword);
    }

    /**
     * 提示用户
     *
     * @param toast
     */
    @Override
    public void toast(String toast) {
        pcPlayerView.toast(toast);
    }

    @Override
    public void hideDoc(boolean isLeftDoc) {
        // With no live controller, the document list is treated as empty (true).
        if (pcLiveOptionInter != null) {
            pcPlayerView.optionDoc(isLeftDoc,
                    pcLiveOptionInter.isDocsEmpty());
        } else {
            pcPlayerView.optionDoc(isLeftDoc,
                    true);
        }
    }

    /**
     * 离开直播
     */
    @Override
    public void leaveLive() {
        // Releases live, then on-demand, then the shared view, and finally sends LIVE_COLLECT with
        // an empty payload.
        if (pcLiveOptionInter != null) {
            pcLiveOptionInter.onRelease();
        }
        if (gsVodController != null) {
            gsVodController.releaseVod(pcPlayerView);
        }
        if (pcPlayerView != null) {
            pcPlayerView.hidePlayer();
            pcPlayerView.releaseVod();
        }
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler
                .LIVE_COLLECT, "");
    }

    @Override
    public void startLive(String json) {
        // The SDK is selected here, before pclive or vod asks SDKChooser for a controller.
        SDKChooser.getInstance().setSdk(SDKChooser.SDK_GENSEE);
        pcPlayerView.resizeLiveLayoutParams();
        // A fresh bean on each call keeps values from an earlier startLive out of this one.
        genssInitBean = new GenssInitBean();
        try {
            JSONArray jsonArray = new JSONArray(json);
            parseInitBean(jsonArray);
            startLivePlanB();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送聊天消息
     */
    @Override
    public void chatLive(String chatMsg, String id) {
        ChatMsg cmsg = new ChatMsg();
        // The rich text wraps the raw message in a fixed-style SPAN, while the content keeps the
        // plain text.
        cmsg.setRichText("<SPAN style=\"FONT-SIZE: 10pt; FONT-WEIGHT: normal; " +
                "FONT-STYLE: normal\">"
                + chatMsg + "</SPAN>");
        cmsg.setId(id);
        cmsg.setContent(chatMsg);
        // Status 2 is the live state, the same test startLivePlanB uses for routing: live chat
        // goes to the live controller, and any other status sends the plain content to the
        // on-demand controller.
        if (genseeDetailBean.getStatus() == 2) {
            pcLiveOptionInter.chatLive(cmsg);
        } else {
            gsVodController.chatMsg(cmsg.getContent());
        }
    }

    @Override
    public void qaLive(String questMsg) {
        // Questions are only sent while live (status 2); in any other state they are dropped
        // without notice.
        if (genseeDetailBean.getStatus() == 2) {
            pcLiveOptionInter.qaAddLive(questMsg);
        }
    }

    @Override
    public void getCollect(boolean isCollect) {
        pcPlayerView.getCollect(isCollect);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        pcPlayerView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Each lifecycle call is forwarded to whichever controllers exist, live first, then
        // on-demand.
        if (pcLiveOptionInter != null) {
            pcLiveOptionInter.onDestroy();
        }
        if (gsVodController != null) {
            gsVodController.onDestroy();
        }
    }

    @Override
    public void onPause(boolean isFinishing) {
        if (pcLiveOptionInter != null) {
            pcLiveOptionInter.onPause(isFinishing);
        }
        if (gsVodController != null) {
            gsVodController.onPause(isFinishing);
        }
    }


    @Override
    public void onResume(boolean isFinishing) {
        if (pcLiveOptionInter != null) {
            pcLiveOptionInter.onResume(isFinishing);
        }
        if (gsVodController != null) {
            gsVodController.onResume(isFinishing);
        }

        //从手机开播返回，上报结束开播状态
        if (intoMobilePublish && genssInitBean.getPutmobileUrl() != null) {
            // Cleared first so a later resume does not report again; the status callback ignores
            // the reply.
            intoMobilePublish = false;
            new RequestController(genssInitBean, liveMessager.getActivity(), liveMessager)
                    .startUpStatus(0, s -> {
                    });
        }
    }


    private void startLivePlanB() {
        // Each inner source emits one value, so combineLatest emits once, after both requests have
        // answered, and the combiner stores the lecturer flag on the init bean. publish() shares
        // that one source, so both requests run once for all five subscribers, and nothing starts
        // until connect.
        ConnectableObservable<RxGenseeBean> publish = Observable.combineLatest(Observable.just(genssInitBean),
                Observable.<GenseeDetailBean>create(e -> {
                    // Each request's callback completes its source; combineLatest waits until both
                    // callbacks have fired.
                    new RequestController(genssInitBean, liveMessager.getActivity(), liveMessager)
                            .getDetail(
                                    s -> {
                                        e.onNext(GsonInstance.getIntance().fromJson(s, GenseeDetailBean.class));
                                        e.onComplete();
                                    });
                }),
                Observable.<Boolean>create(e -> {
                    new RequestController(genssInitBean, liveMessager.getActivity(), liveMessager)
                            .judgeLecture(s -> {
                                // Only the exact reply "true" marks a lecturer; any other reply
                                // gives false.
                                e.onNext("true".equals(s));
                                e.onComplete();
                            });
                }), (initBean, detailBean, lecture) -> {
                    initBean.setLecture(lecture);
                    return new RxGenseeBean(initBean, detailBean);
                }).publish();
        //详情获取完毕后通知前端
        publish.subscribe(rxGenseeBean -> {
            // This subscriber is registered first, so genseeDetailBean is set before the routing
            // subscribers below run actions that read the field.
            genseeDetailBean = rxGenseeBean.getGenseeDetailBean();
            PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_DETAIL, genseeDetailBean);
        });
        //手机开播,课程状态未开播
        publish.filter(rxGenseeBean -> rxGenseeBean.getGenssInitBean().isMobilePublish()
                && rxGenseeBean.getGenseeDetailBean().getStatus() < 2)
                .subscribe(rxGenseeBean -> appPublish());
        //手机发布，且在直播中
        publish.filter(rxGenseeBean -> rxGenseeBean.getGenssInitBean().isMobilePublish() && rxGenseeBean.getGenseeDetailBean().getStatus() == 2 && rxGenseeBean.getGenseeDetailBean().getPlayTerminal() == 1)
                .subscribe(rxGenseeBean -> mobilePublishAction().run());
        //app直播
        publish.filter(rxGenseeBean -> !rxGenseeBean.getGenssInitBean().isMobilePublish() && rxGenseeBean.getGenseeDetailBean().getPlayTerminal() == 1 && rxGenseeBean.getGenseeDetailBean().getStatus() == 2)
                .subscribe(rxGenseeBean -> applive().run());
        //pc直播
        publish.filter(rxGenseeBean -> rxGenseeBean.getGenseeDetailBean().getPlayTerminal() == 0 && rxGenseeBean.getGenseeDetailBean().getStatus() == 2)
                .subscribe(rxGenseeBean -> pclive().run());
        // Example routing: mobile publish with status 1 goes to appPublish; mobile publish, status
        // 2 and terminal 1 shows the confirm prompt; no mobile publish, status 2 and terminal 1
        // runs applive; terminal 0 with status 2 runs pclive whatever the mobile flag is. connect
        // comes last so no subscriber misses the single emission.
        publish.connect();
    }

    /**
     * 手机直播
     */
    private Runnable applive() {
        // Sends LIVE_BACK to the front end, then opens the live screen on the UI thread with
        // non-publishing (false) mobile parameters.
        return () -> {
            PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_BACK, "");
            liveMessager.getActivity().runOnUiThread(() -> {
                GenseeLive.startLive(liveMessager.getActivity(),
                        new InitParamsProvider().initMobileParams(genssInitBean, genseeDetailBean, false), false);
            });

        };
    }

    /**
     * pc直播
     */
    private Runnable pclive() {
        return () -> {
            // The margin change is posted to the main thread; the SDK start below runs on the
            // emitting thread without waiting for it.
            new Handler(Looper.getMainLooper()).post(() -> {
                pcPlayerView.reSizeTopMargin(genssInitBean.getTopscale());
            });
            // The lecturer flag from judgeLecture picks the controller; storing it in the field
            // lets later chat, Q&A and lifecycle calls reach it.
            pcLiveOptionInter = SDKChooser.getInstance().getLiveSDK(genssInitBean.isLecture(), liveMessager);
            pcLiveOptionInter.start(genssInitBean, genseeDetailBean, pcPlayerView);
        };
    }

    /**
     * 提示后进入手机直播
     */
    private Runnable mobilePublishAction() {
        return () -> {
            liveMessager.getActivity().runOnUiThread(() -> {
                // The array holds the tip text, the cancel label and the confirm label, in that
                // order; only a "confirm" result enters app live, and any other result sends
                // LIVE_BACK.
                new BaseCenterTipPop(liveMessager.getActivity(), new String[]{
                        liveMessager.getActivity().getString(R.string.gensee_crowded_tip), liveMessager.getActivity().getString(R.string.gensee_tip_cancel),
                        liveMessager.getActivity().getString(R.string.gensee_tip_confirm)},
                        s -> {
                            if ("confirm".equals(s)) {
                                applive().run();
                            } else {
                                PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_BACK, "");
                            }
                        });
            });
        };
    }

    /**
     * Reads fixed positions of the front-end array; the opt getters return defaults for missing
     * entries instead of throwing, so a short array still parses.
     */
    private void parseInitBean(JSONArray jsonArray) {
        genssInitBean.setAccessUrl(jsonArray.optString(0));
        genssInitBean.setHostUrl(jsonArray.optString(1));
        genssInitBean.setPutmobileUrl(jsonArray.optString(11));
        genssInitBean.setId(jsonArray.optString(3));
        genssInitBean.setCookie(jsonArray.optString(4));
        genssInitBean.setName(jsonArray.optString(5));
        genssInitBean.setCollect(jsonArray.optString(2));
        genssInitBean.setBaseUrl(jsonArray.optString(7));
        genssInitBean.setNumber(jsonArray.optString(8));
        genssInitBean.setMobilePublish(jsonArray.optBoolean(10));
        genssInitBean.setUserId(jsonArray.optString(12));
        genssInitBean.setJudgeLecture(jsonArray.optString(13));
        genssInitBean.setUid(jsonArray.optLong(14));
        genssInitBean.setEnterUrl(jsonArray.optString(15));
        // optDouble returns NaN when index 16 is missing or not a number, and the screen density
        // is then used instead: 3.0 on a density-3 screen, while a supplied 0.5 is kept.
        float topscale = (float) jsonArray.optDouble(16);
        float density = mActivity.getResources().getDisplayMetrics().density;
        genssInitBean.setTopscale(Double.isNaN(topscale) ? density : topscale);
    }

    /**
     * Sends LIVE_BACK, then launches the live screen in publishing mode (true flags) and sets
     * intoMobilePublish so onResume later reports status 0; it then reports status 1 and calls the
     * enter URL, ignoring both replies.
     */
    private void appPublish() {
        PcLiveMessageHandler.getInstance().sendMsgToJs(PcLiveMessageHandler.LIVE_BACK, "");
        liveMessager.getActivity().runOnUiThread(() -> {
            GenseeLive.startLive(liveMessager.getActivity(), new InitParamsProvider()
                    .initMobileParams(genssInitBean, genseeDetailBean, true), true);
        });
        intoMobilePublish = true;
        RequestController requestController = new RequestController(genssInitBean,
                liveMessager.getActivity(), liveMessager);
        //发布状态
        requestController.startUpStatus(1, s -> {
        });
        //进入url
        requestController.enterUrl(s -> {
        });
    }
}

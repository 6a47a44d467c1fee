/*
 * Wraps the live's backend calls made through HttpUtils. Each request URL is a prefix from
 * GenssInitBean followed by its id, and answers come back as the raw body string through the
 * one-method Callback. getDetail handles its own failures by sending LIVE_TIP to the page with a
 * mapped error text. The other calls share callback, where answerFailure decides whether a failure
 * calls back with null or stays silent, and judgeLecture is the only caller that asks for null on
 * failure.
 */
package com.zxy.gensee.business.live.controller;

import android.app.Activity;

import com.alritec.commonlib.businessbridge.live.LiveGenseeMessagerInter;
import com.alritec.commonlib.http.HttpUtils;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.bean.GenssInitBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

/**
 * The live's requests to the app backend. Each URL from the page is followed by the live's id.
 * A failed detail request tells the page (message "0") and does not call back.
 */
public class RequestController {
    /**
     * Receives the response body, and can receive null only through judgeLecture.
     */
    public interface Callback {
        void onResult(String s);
    }

    private final GenssInitBean initBean;
    private final Activity activity;
    /**
     * Channel to the page, used here only for LIVE_TIP messages when a detail request fails.
     */
    private final LiveGenseeMessagerInter messager;

    public RequestController(GenssInitBean initBean, Activity activity, LiveGenseeMessagerInter messager) {
        this.initBean = initBean;
        this.activity = activity;
        this.messager = messager;
    }

    /** The live's detail JSON; an errorCode in it is told to the page instead. */
    public void getDetail(Callback cb) {
        HttpUtils.getInsatance(activity).getRequest(initBean.getHostUrl() + initBean.getId(), new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                // The body is read once into a string because it is both parsed and passed on.
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    // Success needs both status 200 and no errorCode key. For example, a 200 body
                    // of {"errorCode":40305} shows the over_num text instead of calling back.
                    if (response.code() == 200 && !json.has("errorCode")) {
                        cb.onResult(body);
                        return;
                    }
                    // optLong gives 0 when errorCode is absent or not a number, and 0 maps to an
                    // empty tip, as for a non-200 reply without errorCode.
                    messager.sendMessageToJS(PcLiveMessageHandler.LIVE_TIP, errorText(json.optLong("errorCode")));
                } catch (JSONException e) {
                    // A body that is not a JSON object shows an empty tip even when the status is
                    // 200.
                    messager.sendMessageToJS(PcLiveMessageHandler.LIVE_TIP, "");
                }
            }

            @Override
            public void failedCallback(String msg) {
                // Transport failures also send an empty tip, and cb is not called.
                messager.sendMessageToJS(PcLiveMessageHandler.LIVE_TIP, "");
            }
        });
    }

    /** "true" when the user is the live's lecturer; null when the request failed. */
    public void judgeLecture(Callback cb) {
        get(initBean.getJudgeLecture() + initBean.getId(), cb, true);
    }

    /** Reports the terminal the user publishes from (1 phone, 0 none). */
    public void startUpStatus(int change, Callback cb) {
        HashMap<String, String> params = new HashMap<>();
        // Sent as a string form field, so change 1 gives playTerminal=1.
        params.put("playTerminal", String.valueOf(change));
        // Failures are dropped silently, and cb hears only a 200 body.
        HttpUtils.getInsatance(activity).putRequest(initBean.getPutmobileUrl() + initBean.getId(), params, callback(cb, false));
    }

    /** Reports that the user entered the live. */
    public void enterUrl(Callback cb) {
        get(initBean.getEnterUrl() + initBean.getId(), cb, false);
    }

    /**
     * Shared GET request, where answerFailure chooses whether a failure calls back with null.
     */
    private void get(String url, Callback cb, boolean answerFailure) {
        HttpUtils.getInsatance(activity).getRequest(url, callback(cb, answerFailure));
    }

    private HttpUtils.HttpCallback callback(Callback cb, boolean answerFailure) {
        return new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                // The body is trimmed, so a reply of "true\n" reaches the callback as "true".
                String body = response.body().string().trim();
                if (response.code() == 200) {
                    cb.onResult(body);
                } else if (answerFailure) {
                    cb.onResult(null);
                }
            }

            @Override
            public void failedCallback(String msg) {
                if (answerFailure) {
                    cb.onResult(null);
                }
            }
        };
    }

    /**
     * Maps the backend's known errorCodes to string resources. Any other code, including 0, gives
     * an empty string.
     */
    private String errorText(long errorCode) {
        int res;
        if (errorCode == 40305L) {
            res = R.string.over_num;
        } else if (errorCode == 900005L) {
            res = R.string.no_resource;
        } else if (errorCode == 40314L) {
            res = R.string.net_is_weak;
        } else if (errorCode == 40304L) {
            res = R.string.create_gensee_failed;
        } else if (errorCode == 40901L) {
            res = R.string.the_man_no_access;
        } else if (errorCode == 40308L) {
            res = R.string.no_this_resource;
        } else if (errorCode == 40309L) {
            res = R.string.no_access_to_this_resource;
        } else {
            return "";
        }
        return activity.getString(res);
    }
}

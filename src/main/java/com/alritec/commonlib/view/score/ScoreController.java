package com.alritec.commonlib.view.score;

import android.content.Context;
import android.net.Uri;

import com.alritec.commonlib.http.HttpUtils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

/**
 * Checks and posts the user's score of one business. args is the score arguments as a JSON array
 * whose first object holds scoreUrl, businessId and businessType. GET scoreUrl?businessId= answers
 * the user's score ({"score": 45}) or {} when there is none; POST scoreUrl with businessId,
 * businessType and score answers the score and the new average ({"score", "avgScore"}).
 */
public class ScoreController {

    public interface ScoreCallback {
        /**
         * checkOk is true when the user has scored the business; bean then holds the score.
         */
        void callback(boolean checkOk, ScoreResultBean bean);
    }

    public interface AvgScoreCallback {
        void callback(int score);
    }

    private final Context context;
    private final ScoreCallback scoreCallback;
    private AvgScoreCallback avgScoreCallback;
    private JSONObject scoreInfo = new JSONObject();

    public ScoreController(String args, Context context, ScoreCallback scoreCallback) {
        this.context = context;
        this.scoreCallback = scoreCallback;
        try {
            JSONObject first = new JSONArray(args).optJSONObject(0);
            if (first != null) {
                scoreInfo = first;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAvgScoreCallback(AvgScoreCallback avgScoreCallback) {
        this.avgScoreCallback = avgScoreCallback;
    }

    public void checkScoreBusiness() {
        String url = scoreInfo.optString("scoreUrl") + "?businessId=" + Uri.encode(scoreInfo.optString("businessId"));
        HttpUtils.getInsatance(context).getRequest(url, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                ScoreResultBean bean = response.isSuccessful() ? scoreOf(response.body().string()) : null;
                scoreCallback.callback(bean != null, bean);
            }

            @Override
            public void failedCallback(String error) {
                scoreCallback.callback(false, null);
            }
        });
    }

    /**
     * On success the popup turns into a view of the posted score and the average goes to the
     * AvgScoreCallback, if one is set.
     */
    public void postScoreBusiness(int score) {
        HashMap<String, String> map = new HashMap<>();
        map.put("businessId", scoreInfo.optString("businessId"));
        map.put("businessType", scoreInfo.optString("businessType"));
        map.put("score", String.valueOf(score));
        HttpUtils.getInsatance(context).simplePostRequest(scoreInfo.optString("scoreUrl"), map, new HttpUtils.HttpCallback() {
            @Override
            public void sucCallback(Response response) throws IOException {
                ScoreResultBean bean = response.isSuccessful() ? scoreOf(response.body().string()) : null;
                if (bean == null) {
                    return;
                }
                scoreCallback.callback(true, bean);
                if (avgScoreCallback != null) {
                    avgScoreCallback.callback(bean.getAvgScore());
                }
            }

            @Override
            public void failedCallback(String error) {
            }
        });
    }

    /**
     * The score in a JSON answer, or null when it holds none.
     */
    private static ScoreResultBean scoreOf(String body) {
        try {
            if (new JSONObject(body).has("score")) {
                return new Gson().fromJson(body, ScoreResultBean.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}

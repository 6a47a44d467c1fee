package com.alritec.commonlib.view.share;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share, collect and score arguments of the page that is open, shared by the share popup, the
 * PDF/EPUB viewers and the live screens. Each array holds its one object at index 0, or is null
 * when the page gave none.
 */
public class Constants {

    public static boolean needShare = false;

    public static JSONArray collectArgs, wechatArgs, weiboArgs, qqzoneArgs, scoreArgs;

    /**
     * Stores the five share objects in the order JavaScript passes them: collect, WeChat, Weibo,
     * QQ zone, score. Sharing is offered when at least one of them is given.
     */
    public static void packageShareInfo(JSONObject collect, JSONObject wechat, JSONObject weibo,
                                        JSONObject qqzone, JSONObject score) {
        collectArgs = wrap(collect);
        wechatArgs = wrap(wechat);
        weiboArgs = wrap(weibo);
        qqzoneArgs = wrap(qqzone);
        scoreArgs = wrap(score);
        needShare = collect != null || wechat != null || weibo != null || qqzone != null || score != null;
    }

    private static JSONArray wrap(JSONObject object) {
        return object == null ? null : new JSONArray().put(object);
    }
}

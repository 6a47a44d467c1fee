// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.net;

import android.content.Context;

import com.gensee.entity.InitParam;
import com.gensee.standin.LiveServer;

import org.json.JSONException;
import org.json.JSONObject;

/** Checks an InitParam with the site and hands back the room parameters that RtSdk joins with. */
public class RtComp {
    public interface Callback {
        void onInited(String rtParam);

        void onErr(int errCode);
    }

    private final Context context;
    private volatile Callback callback;

    public RtComp(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void initWithGensee(InitParam param) {
        LiveServer.post(() -> {
            Callback cb = callback;
            if (cb == null) {
                return;
            }
            try {
                LiveServer.Room room = LiveServer.find(param);
                JSONObject rtParam = new JSONObject();
                rtParam.put("number", room.number);
                rtParam.put("userId", param.getUserId());
                rtParam.put("name", param.getNickName());
                rtParam.put("role", room.role(param.getJoinPwd()));
                cb.onInited(rtParam.toString());
            } catch (LiveServer.JoinException e) {
                cb.onErr(e.code);
            } catch (JSONException e) {
                cb.onErr(LiveServer.ERR_PARAM);
            }
        });
    }
}

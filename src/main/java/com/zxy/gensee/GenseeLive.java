/*
 * Runs a full-screen live room. startLive packs the SDK's InitParam and a publish flag into the
 * intent. onCreate builds a black frame holding the video view, a tip line and a leave button,
 * then asks RtComp to initialize. RtComp answers through onInited, which joins the room with the
 * returned parameter string, or through onErr, which shows the error code. The inner Room handles
 * join and release events, and when publish is set a successful join starts the room's publishing.
 * onDestroy detaches the callback, leaves the room with the publish flag and releases the SDK.
 */
package com.zxy.gensee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gensee.entity.InitParam;
import com.gensee.net.RtComp;
import com.gensee.room.RtSimpleImpl;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSVideoView;

/**
 * The phone live screen: enters the live room full screen to watch, or to publish it from the
 * phone (the organizer starts the room's publishing and ends it on leaving).
 */
public class GenseeLive extends Activity implements RtComp.Callback {
    private static final String EXTRA_PARAM = "gensee_param";
    private static final String EXTRA_PUBLISH = "gensee_publish";
    /**
     * Application context set by initConfiguration. While it is null, onCreate falls back to this
     * activity's application context.
     */
    private static Context appContext;

    /**
     * Read from the intent in onCreate. It decides whether a join starts publishing, and it is
     * passed to leave on destroy.
     */
    private boolean publish;
    private RtComp rtComp;
    private Room room;
    private TextView tipView;

    /** Set once the app starts the live module. */
    public static void initConfiguration(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The InitParam goes in as a Serializable extra and onCreate casts it back, so both keys here
     * must match the reads there.
     */
    public static void startLive(Activity activity, InitParam param, boolean isPublish) {
        Intent intent = new Intent(activity, GenseeLive.class);
        intent.putExtra(EXTRA_PARAM, param);
        intent.putExtra(EXTRA_PUBLISH, isPublish);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publish = getIntent().getBooleanExtra(EXTRA_PUBLISH, false);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.BLACK);
        GSVideoView videoView = new GSVideoView(this);
        content.addView(videoView);
        tipView = new TextView(this);
        tipView.setTextColor(Color.WHITE);
        content.addView(tipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        Button leave = new Button(this);
        leave.setText(R.string.gensee_leave);
        // Leaving only finishes the activity, and the room itself is left in onDestroy.
        leave.setOnClickListener(v -> finish());
        content.addView(leave, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(content);

        // Room is created before initWithGensee, so it is set by the time onInited joins through
        // it.
        room = new Room();
        room.setVideoView(videoView);
        rtComp = new RtComp(appContext != null ? appContext : getApplicationContext(), this);
        rtComp.initWithGensee((InitParam) getIntent().getSerializableExtra(EXTRA_PARAM));
    }

    @Override
    protected void onDestroy() {
        // Detaching the callback first keeps a late onInited or onErr from reaching the activity
        // while it is torn down.
        rtComp.setCallback(null);
        room.leave(publish);
        room.getRtSdk().release(null);
        super.onDestroy();
    }

    @Override
    public void onInited(String rtParam) {
        // Joining waits until RtComp has initialized and uses the parameter string RtComp
        // returned.
        room.joinWithParam("", rtParam);
    }

    @Override
    public void onErr(int errCode) {
        // The tip reads as the init_code text, then the number, then the code_explain text. For
        // example, error 5 gives init_code + "5" + code_explain.
        tip(getString(R.string.init_code) + errCode + getString(R.string.code_explain));
    }

    private void tip(String tip) {
        // Posting through runOnUiThread lets tip be called from any thread, including from inside
        // the SDK and publish callbacks.
        runOnUiThread(() -> tipView.setText(tip));
    }


    /**
     * Handles room events for this activity: its context is the activity, and its messages go to
     * tipView.
     */
    private class Room extends RtSimpleImpl {
        @Override
        public void onRoomJoin(int result, UserInfo self, boolean ok) {
            // Any nonzero result counts as a failed join, and publishing is not attempted then.
            if (result != 0) {
                tip(getString(R.string.join_failed));
                return;
            }
            tip(getString(R.string.join_suc));
            if (publish) {
                // Only a publishing user sets the room running. A failure shows the SDK's code
                // between the other_code and call_manager texts.
                getRtSdk().roomPublish(State.S_RUNNING, (success, code, msg) -> {
                    if (!success) {
                        tip(getString(R.string.other_code) + code + getString(R.string.call_manager));
                    }
                });
            }
        }

        @Override
        protected void onRelease(int reason) {
            // Only reason 1 shows the get_out tip, and other release reasons stay silent.
            if (reason == 1) {
                tip(getString(R.string.get_out));
            }
        }

        @Override
        protected void onVideoStart() {
        }

        @Override
        protected void onVideoEnd() {
        }

        @Override
        public Context onGetContext() {
            // The SDK gets this activity, not the application, as its context.
            return GenseeLive.this;
        }
    }
}

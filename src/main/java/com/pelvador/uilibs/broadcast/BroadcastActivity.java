/*
 * Control runs as a chain of callbacks: init's success sets the definition, attaches the preview
 * and enables start; start calls enterRoom, onDidConnect publishes, and onDidPublishStream asks
 * the room to broadcast, whose success sets live. The live flag is the shared state: it decides
 * whether an error re-enables start and whether onDestroy unpublishes before leaving.
 */
package com.pelvador.uilibs.broadcast;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.business.data.RequestCallback;
import com.pelvador.business.data.WebinarInfo;
import com.pelvador.business_interactive.InterActive;
import com.pelvador.business_interactive.Rtc;
import com.pelvador.uilibs.PushParam;
import com.pelvador.uilibs.R;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhss.CallBack;

/**
 * Broadcasting a live from the phone as its host: the camera preview comes up once the webinar's
 * interactive room is ready; start enters the room, publishes the camera and turns the room into
 * the live broadcast; stop ends it.
 */
public class BroadcastActivity extends Activity implements Rtc.RoomCallback {
    /** broadCastRoom: 1 starts mixing the room into the broadcast, in layout 0 (the host alone). */
    private static final int BROADCAST_START = 1;
    private static final int LAYOUT_SINGLE = 0;
    private PushParam param;
    private InterActive interActive;
    private TextView status;
    /**
     * True only after broadCastRoom succeeded; nothing in this class sets it back to false.
     */
    private boolean live;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelvador_broadcast_activity);
        // Both extras must be present: param and its pelvadorDetailInfo are dereferenced right
        // away, and webinarInfo feeds init.
        param = (PushParam) getIntent().getSerializableExtra("param");
        WebinarInfo webinarInfo = (WebinarInfo) getIntent().getSerializableExtra("webinarInfo");
        status = findViewById(R.id.broadcast_status);
        ((TextView) findViewById(R.id.broadcast_title)).setText(param.pelvadorDetailInfo.getSubject());
        // Start stays off until init's onSuccess turns it on, so enterRoom cannot run before the
        // definition and preview are set.
        findViewById(R.id.broadcast_start).setEnabled(false);
        findViewById(R.id.broadcast_start).setOnClickListener(v -> {
            // Disabled at once so a double tap cannot enter the room twice; after this only
            // showError turns it back on.
            v.setEnabled(false);
            status.setText(R.string.pelvador_broadcast_connecting);
            interActive.enterRoom();
        });
        // Stop only finishes; the room is torn down in onDestroy.
        findViewById(R.id.broadcast_stop).setOnClickListener(v -> finish());
        findViewById(R.id.broadcast_switch_camera).setOnClickListener(v -> interActive.switchCamera());

        // This activity is the RoomCallback; no message callback is given.
        interActive = new InterActive(this, this, null);
        interActive.init(webinarInfo, new RequestCallback() {
            @Override
            public void onSuccess() {
                interActive.setDefinition(param.pixel_type);
                VHRenderView preview = new VHRenderView(BroadcastActivity.this);
                preview.init(null, null);
                ((FrameLayout) findViewById(R.id.broadcast_preview)).addView(preview);
                interActive.setLocalView(preview, Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo, null);
                status.setText(R.string.pelvador_broadcast_ready);
                findViewById(R.id.broadcast_start).setEnabled(true);
            }

            @Override
            public void onError(int errorCode, String msg) {
                showError(msg);
            }
        });
    }

    @Override
    public void onDidConnect() {
        interActive.publish();
    }

    @Override
    public void onDidError() {
        showError(getString(R.string.pelvador_action_error));
    }

    @Override
    public void onDidPublishStream() {
        // Runs after publish, so the host's own stream is already in the room it broadcasts; 1 and
        // 0 are the start and single-host layout values.
        interActive.broadCastRoom(BROADCAST_START, LAYOUT_SINGLE, new CallBack() {
            @Override
            public void onSuccess(Object data) {
                live = true;
                status.setText(R.string.pelvador_broadcast_live);
            }

            @Override
            public void onError(int errorCode, String msg) {
                showError(msg);
            }
        });
    }

    private void showError(String msg) {
        status.setText(msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Before going live a failure lets the user tap start again; once live, start stays off.
        findViewById(R.id.broadcast_start).setEnabled(!live);
    }

    @Override
    protected void onDestroy() {
        // Unpublish only what was broadcast; leaving and destroying run in every case, even if
        // start was never tapped.
        if (live) {
            interActive.unpublished();
        }
        interActive.leaveRoom();
        interActive.onDestroy();
        super.onDestroy();
    }
}

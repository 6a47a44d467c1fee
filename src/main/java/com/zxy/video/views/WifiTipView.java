/*
 * Shows a tip over a VideoView before playback on mobile data, with the video size formatted into
 * its text. The constructor inflates the layout without attaching it, init adds it to the
 * VideoView once, and wifiTipDisplay updates the text and shows or hides it. Tapping the continue
 * button calls back into VideoView.onWifiTipSet.
 */
package com.zxy.video.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zxy.videolib.R;

/**
 * Asks before playing on mobile data; "continue" loads the video.
 */
public class WifiTipView {
    private final VideoView videoView;
    private final Context mContext;
    private final View root;
    private final TextView text;

    public WifiTipView(VideoView videoView, Context context) {
        this.videoView = videoView;
        this.mContext = context;
        // attachToRoot is false, so the videoView is only used for layout parameters and nothing
        // is added until init runs.
        root = LayoutInflater.from(context).inflate(R.layout.video_wifi_tip, videoView, false);
        text = root.findViewById(R.id.video_wifi_text);
        root.findViewById(R.id.video_wifi_continue).setOnClickListener(v -> videoView.onWifiTipSet());
    }

    public void init() {
        // ViewGroup.addView throws if the child already has a parent, so repeated init calls must
        // skip the add.
        if (root.getParent() == null) {
            videoView.addView(root);
        }
    }

    /** size in MB. */
    public void wifiTipDisplay(boolean display, float size) {
        // The size text is refreshed even when hiding, so the next show never displays a stale
        // size.
        text.setText(mContext.getString(R.string.video_wifi_tip, size));
        root.setVisibility(display ? View.VISIBLE : View.GONE);
        if (display) {
            // Moves the tip above any child the VideoView added after it, so the tip is not drawn
            // underneath them.
            root.bringToFront();
        }
    }
}

/*
 * A padded label centred over the VideoView, used as gesture feedback. The constructor adds it to
 * the video at once, so each instance is visible from creation. setText changes what it shows.
 * remove takes it off the video, and nothing in this class adds it back.
 */
package com.zxy.video.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zxy.videolib.R;

/**
 * The text shown in the middle of the video during a gesture (seek offset, speed).
 */
public class StateChangeView {
    private final TextView textView;
    private final VideoView videoView;

    public StateChangeView(Context context, VideoView videoView) {
        this.videoView = videoView;
        textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.video_text));
        textView.setBackgroundResource(R.color.video_bar_bg);
        textView.setPadding(24, 12, 24, 12);
        // WRAP_CONTENT with CENTER gravity keeps the label sized to its text and placed in the
        // middle of the video.
        videoView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void remove() {
        videoView.removeView(textView);
    }
}

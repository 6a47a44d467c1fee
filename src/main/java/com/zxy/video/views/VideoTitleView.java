package com.zxy.video.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zxy.videolib.R;

/**
 * The top bar: back, and the switch to the audio version when the sources hold one.
 */
public class VideoTitleView {
    private final VideoView videoView;
    private final View root;
    private final View audioBtn;

    public VideoTitleView(VideoView videoView, Context context) {
        this.videoView = videoView;
        root = LayoutInflater.from(context).inflate(R.layout.video_title, videoView, false);
        audioBtn = root.findViewById(R.id.video_title_audio);
        root.findViewById(R.id.video_title_back).setOnClickListener(v -> videoView.onTitleBack());
        audioBtn.setOnClickListener(v -> videoView.onTitleAudioChange());
    }

    public void init() {
        if (root.getParent() == null) {
            videoView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    root.getLayoutParams().height));
        }
    }

    /** The audio switch is offered in portrait only, and only when an audio version exists. */
    public void videoTitleViewChange(boolean portrait) {
        boolean audio = videoView.getVideoInitBean() != null && videoView.getVideoInitBean().isContainAudio();
        audioBtn.setVisibility(portrait && audio ? View.VISIBLE : View.GONE);
    }
}

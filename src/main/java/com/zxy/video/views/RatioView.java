package com.zxy.video.views;

import android.content.Context;
import android.view.View;

import com.zxy.video.bean.VideoJsonData;
import com.zxy.video.bean.VideoRatioData;

/**
 * The definitions (ratios) of the video: each video source of the startup JSON. Choosing one plays
 * it from the current position; the first one is what startup plays.
 */
public class RatioView extends ChoicePanel {

    public RatioView(VideoView videoView, Context context) {
        super(videoView, context);
    }

    public void init() {
        attach();
        panel.removeAllViews();
        setVisibility(View.GONE);
        if (videoView.getVideoInitBean() == null || videoView.getVideoInitBean().getOptions().getSources() == null) {
            return;
        }
        boolean first = true;
        for (VideoJsonData.SourcesBean source : videoView.getVideoInitBean().getOptions().getSources()) {
            if (source.getType() != null && source.getType().startsWith("audio")) {
                continue;
            }
            String text = source.getLabel() == null ? String.valueOf(panel.getChildCount() + 1) : source.getLabel();
            VideoRatioData ratio = new VideoRatioData(text, source.getSrc(), source.getSize());
            addChoice(text, () -> {
                videoView.setRatioText(ratio.getText());
                videoView.onRatioSet(ratio);
            });
            if (first) {
                videoView.setRatioText(text);
                first = false;
            }
        }
    }
}

/*
 * A fixed column of five speed choices. Each one passes its label, for example "1.5x", to the
 * VideoView's onSpeedSet.
 */
package com.zxy.video.views;

import android.content.Context;
import android.view.View;

/**
 * The playback speeds offered by the speed button.
 */
public class SpeedChoiceView extends ChoicePanel {
    private static final String[] SPEEDS = {"0.75x", "1.0x", "1.25x", "1.5x", "2.0x"};

    public SpeedChoiceView(VideoView videoView, Context context) {
        super(videoView, context);
        // Rows are built once, in the constructor. init and release therefore only attach or hide
        // the panel, without duplicating rows.
        for (String speed : SPEEDS) {
            addChoice(speed, () -> videoView.onSpeedSet(speed));
        }
    }

    public void init() {
        attach();
        setVisibility(View.GONE);
    }

    public void release() {
        setVisibility(View.GONE);
    }
}

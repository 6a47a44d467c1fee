/*
 * Base class for the choice columns at the right edge. It builds a hidden vertical LinearLayout,
 * attaches it to the VideoView in attach, and adds clickable text rows. Each row runs its action
 * and then hides the column. Subclasses call attach before showing anything, so the panel is a
 * child of the video and sized for the current orientation. setVisibility brings the panel to the
 * front when it is shown, so it sits above overlays added later.
 */
package com.zxy.video.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zxy.videolib.R;

/**
 * A column of choices at the right edge of the video, shared by the ratio and speed choices.
 */
abstract class ChoicePanel {
    protected final VideoView videoView;
    protected final Context mContext;
    protected final LinearLayout panel;

    ChoicePanel(VideoView videoView, Context context) {
        this.videoView = videoView;
        this.mContext = context;
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundResource(R.color.video_panel_bg);
        panel.setVisibility(FrameLayout.GONE);
    }

    protected void attach() {
        // This guard lets init run again without adding the panel twice. Adding a view that
        // already has a parent throws.
        if (panel.getParent() == null) {
            videoView.addView(panel);
        }
        resize();
    }

    protected TextView addChoice(String text, Runnable onChoose) {
        TextView choice = new TextView(mContext);
        choice.setText(text);
        choice.setTextColor(mContext.getResources().getColor(R.color.video_text));
        choice.setGravity(Gravity.CENTER);
        choice.setPadding(0, 12, 0, 12);
        // Every choice closes the panel after its action has run.
        choice.setOnClickListener(v -> {
            onChoose.run();
            setVisibility(FrameLayout.GONE);
        });
        panel.addView(choice);
        return choice;
    }

    /** A third of the width in landscape, half in portrait. */
    public void resize() {
        // The width comes from the screen, not from the video. For example, 1080 px in portrait
        // gives 540, and 2340 px in landscape gives 780.
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        boolean land = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        panel.setLayoutParams(new FrameLayout.LayoutParams(land ? width / 3 : width / 2,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public void setVisibility(int visibility) {
        panel.setVisibility(visibility);
        if (visibility == FrameLayout.VISIBLE) {
            panel.bringToFront();
        }
    }
}

/*
 * Shows the brightness and volume levels as popup windows centred over a parent view. Each popup
 * has a text line and a horizontal bar from 0 to 100. Each popup is created lazily on its first
 * show and reused afterwards. The update and dismiss methods do nothing until show has created it.
 * The caller's expected order is show, then update repeatedly while dragging, then dismiss.
 */
package com.zxy.video.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zxy.videolib.R;

/**
 * The brightness and volume levels shown while a vertical drag changes them (percentages).
 */
public class GestureDialogManager {
    private final Activity activity;
    private Level brightness;
    private Level volume;

    public GestureDialogManager(Activity activity) {
        this.activity = activity;
    }

    public void showBrightnessDialog(View parent, int percent) {
        if (brightness == null) {
            brightness = new Level(R.string.video_brightness);
        }
        brightness.show(parent, percent);
    }

    public void updateBrightnessDialog(int percent) {
        if (brightness != null) {
            brightness.update(percent);
        }
    }

    public void dismissBrightnessDialog() {
        if (brightness != null) {
            brightness.dismiss();
        }
    }

    public void showVolumeDialog(View parent, int percent) {
        if (volume == null) {
            volume = new Level(R.string.video_volume);
        }
        volume.show(parent, percent);
    }

    public void updateVolumeDialog(int percent) {
        if (volume != null) {
            volume.update(percent);
        }
    }

    public void dismissVolumeDialog() {
        if (volume != null) {
            volume.dismiss();
        }
    }

    /**
     * A PopupWindow built on the outer class's activity. Its views and its formatted string also
     * come from that activity.
     */
    private class Level extends PopupWindow {
        private final int textId;
        private final TextView text;
        private final ProgressBar bar;

        Level(int textId) {
            super(activity);
            this.textId = textId;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundResource(R.color.video_bar_bg);
            content.setPadding(24, 24, 24, 24);
            text = new TextView(activity);
            text.setTextColor(activity.getResources().getColor(R.color.video_text));
            // Horizontal style with a maximum of 100, so the percent maps straight to the bar
            // position.
            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            content.addView(text);
            content.addView(bar);
            setContentView(content);
            setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        void show(View parent, int percent) {
            // Text and bar are set before showing, so the popup opens with the current value. The
            // isShowing check makes a repeated show only update the popup.
            update(percent);
            if (!isShowing()) {
                showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        }

        void update(int percent) {
            // The string resource is formatted with percent as its argument.
            text.setText(activity.getString(textId, percent));
            bar.setProgress(percent);
        }
    }
}

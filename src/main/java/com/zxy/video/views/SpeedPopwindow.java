/*
 * A popup guide to the speed button, made of a message and a confirm text that dismisses it. The
 * constructor builds the content and immediately shows it centred on parent, so creating an
 * instance is what displays it. Outside touches are set to reach the popup.
 */
package com.zxy.video.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zxy.videolib.R;

/**
 * The first-use guide to the speed button, shown over parent as soon as it is built.
 */
public class SpeedPopwindow extends PopupWindow {

    public SpeedPopwindow(Context context, View parent) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundResource(R.color.video_panel_bg);
        content.setPadding(32, 32, 32, 32);
        TextView guide = new TextView(context);
        guide.setText(R.string.video_speed_guide);
        guide.setTextColor(context.getResources().getColor(R.color.video_text));
        TextView ok = new TextView(context);
        ok.setText(R.string.video_speed_guide_ok);
        ok.setTextColor(context.getResources().getColor(R.color.video_text));
        ok.setPadding(0, 24, 0, 0);
        // Tapping the confirm text closes this popup.
        ok.setOnClickListener(v -> dismiss());
        content.addView(guide);
        content.addView(ok);
        setContentView(content);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // showAtLocation uses parent's window token, so parent must already be attached to a
        // window when this is constructed.
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}

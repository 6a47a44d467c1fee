package com.alritec.commonlib.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alritec.commonlib.R;

/**
 * A centred tip with a cancel and a confirm button. texts holds the tip, the cancel label and the
 * confirm label; the callback gets "cancel" or "confirm" after the tip closes.
 */
public class BaseCenterTipPop {

    public interface TipCallback {
        void callback(String result);
    }

    public BaseCenterTipPop(Activity activity, String[] texts, TipCallback tipCallback) {
        View view = LayoutInflater.from(activity).inflate(R.layout.base_center_tip_pop, null);
        ((TextView) view.findViewById(R.id.tip_content)).setText(texts[0]);
        TextView cancel = (TextView) view.findViewById(R.id.tip_cancel);
        cancel.setText(texts[1]);
        TextView confirm = (TextView) view.findViewById(R.id.tip_confirm);
        confirm.setText(texts[2]);
        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setTouchable(true);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        cancel.setOnClickListener(v -> {
            window.dismiss();
            tipCallback.callback("cancel");
        });
        confirm.setOnClickListener(v -> {
            window.dismiss();
            tipCallback.callback("confirm");
        });
    }
}

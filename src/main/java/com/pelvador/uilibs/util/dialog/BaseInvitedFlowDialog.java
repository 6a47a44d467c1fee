/*
 * Builds a confirm dialog that closes itself after a countdown. The constructor inflates a fixed
 * layout, lets subclasses supply the title, button labels and an optional body view, then shows
 * the dialog right away. Each time the dialog shows, a timer counts down on the agree button. A
 * button click reports agree or disagree through OptionCallBack. If the countdown runs out first,
 * the dialog closes and timeout is reported instead.
 */
package com.pelvador.uilibs.util.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvador.uilibs.R;

public abstract class BaseInvitedFlowDialog extends BasePelvadorDialog {
    protected TextView agreeTitle;
    protected RelativeLayout wrapper;
    private TextView agreeView;
    private TextView disagreeView;
    /**
     * Countdown length in seconds, used for both the first label and the timer's length.
     */
    private int countTime = 30;
    /**
     * Created on the first show and reused on later shows, where start restarts it from full
     * length.
     */
    private MyCount count;
    private OptionCallBack optionCallBack;
    protected Context mContext;

    protected BaseInvitedFlowDialog(Context context, OptionCallBack optionCallBack) {
        super(context);
        this.optionCallBack = optionCallBack;
        this.mContext = context;
        // init calls the abstract getters before the subclass constructor body runs, so their
        // overrides must not rely on fields that body sets.
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_show_local_render, null);
        setContentView(view);
        agreeTitle = view.findViewById(R.id.agree_title);
        agreeView = view.findViewById(R.id.tv_invited_agree);
        disagreeView = view.findViewById(R.id.tv_invited_disagree);
        wrapper = view.findViewById(R.id.local_active_view);
        agreeView.setOnClickListener(v -> {
            if (optionCallBack != null)
                optionCallBack.option(true);
            // Dismissing fires the dismiss listener, which cancels the countdown, so timeout is
            // not also reported after a choice.
            dismiss();
        });
        disagreeView.setOnClickListener(v -> {
            if (optionCallBack != null)
                optionCallBack.option(false);
            dismiss();
        });
        addContentView(getContentView());
        agreeTitle.setText(getTitleString());
        setOnShowListener(dialogInterface -> {
            agreeView.setText(getSureString() + "(" + countTime + "s)");

            if (count == null) {
                //总时长,间隔时间
                count = new MyCount(countTime * 1000, 1000);
            }
            count.start();
        });
        setOnDismissListener(dialogInterface -> {
            if (count != null)
                count.cancel();
        });
        disagreeView.setText(getCancelString());
        agreeView.setText(getSureString());
        this.show();
    }

    protected void addContentView(View view) {
        if (view == null) {
            return;
        }
        wrapper.addView(view);
    }

    protected abstract View getContentView();

    protected abstract String getTitleString();

    protected abstract String getCancelString();

    protected abstract String getSureString();

    class MyCount extends CountDownTimer {
        /**
         * @param millisInFuture    总时长
         * @param countDownInterval 间隔时间
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 29980 ms left shows as 29s.
            agreeView.setText(getSureString() + "(" + millisUntilFinished / 1000 + "s)");
        }

        @Override
        public void onFinish() {
            if (isShowing()) {
                dismiss();
            }
            // This runs whether or not the dialog was still showing when time ran out.
            if (optionCallBack != null)
                optionCallBack.timeout();
        }
    }


    public interface OptionCallBack {
        void option(boolean isAgree);

        void timeout();
    }

}

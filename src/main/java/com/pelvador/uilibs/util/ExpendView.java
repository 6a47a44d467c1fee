/*
 * Shows a clickable toggle: an inflated text-and-image layout centred in this RelativeLayout over
 * a fixed background. The expend flag is the only state, and changeView turns it into a text and
 * an image. A click flips the flag, redraws and reports the new value to the optional
 * ExpendCallback, while setText only redraws.
 */
package com.pelvador.uilibs.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvador.uilibs.R;
import com.alritec.commonlib.utils.InflaterUtils;

public class ExpendView extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;
    /**
     * Starts false, so a new view shows the close text and the up_sanjiao image until it is
     * clicked or set.
     */
    boolean expend = false;
    ExpendCallback expendCallback;

    public ExpendView(Context context) {
        super(context);
        initView();
    }

    public ExpendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setExpendCallback(ExpendCallback expendCallback){
        this.expendCallback = expendCallback;
    }

    private void initView() {
        View contentView = InflaterUtils.inflater(getContext(), R.layout.expend_view_layout);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView = contentView.findViewById(R.id.expend_tv);
        imageView = contentView.findViewById(R.id.expend_img);
        // TRUE switches the centering rule on for the inflated content.
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        this.addView(contentView, layoutParams);
        // Runs once here so the starting state is drawn before any click.
        changeView();
        setBackgroundResource(R.drawable.expend_bg);
        this.setOnClickListener(v -> {
            expend = !expend;
            changeView();
            if (expendCallback != null) {
                expendCallback.callback(expend);
            }
        });
    }

    private void changeView() {
        textView.setText(expend ? R.string.pelvador_expend_tv : R.string.pelvador_close_tv);
        imageView.setImageResource(expend ? R.drawable.down_sanjiao : R.drawable.up_sanjiao);
    }
    
    /**
     * Sets the state and redraws but never calls expendCallback, unlike a click.
     */
    public void setText(boolean expend){
        this.expend = expend;
        changeView();
    }

    public interface ExpendCallback {
        void callback(boolean expend);
    }
}

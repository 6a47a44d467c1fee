/*
 * Builds the bar in code: a RelativeLayout with back and "more" pinned to the sides and the title
 * centred over the whole width. Callers attach clicks and change text through the getters. The
 * colours are copied as ints when the bar is built, so a later change to GlobalConstants reaches
 * only bars built after it.
 */
package com.zxy.studentapp.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.utils.DisplayUtils;
import com.zxy.studentapp.R;

/**
 * A screen's title bar: back on the left, the title in the middle, a "more" action on the right,
 * in the theme's bar and text colours (GlobalConstants, set by transColor).
 */
public class TitleView extends RelativeLayout {

    private final TextView backView;
    private final TextView titleTv;
    private final TextView moreView;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(GlobalConstants.DEFAULT_BG_COLOR);
        // 48dp is the least height; the bar can grow taller.
        setMinimumHeight(DisplayUtils.dip2px(context, 48));
        // 12dp of padding on each side of back and "more" widens their touch area.
        int pad = DisplayUtils.dip2px(context, 12);

        backView = text(context, R.string.common_title_back, 16);
        backView.setPadding(pad, 0, pad, 0);
        // Full height, with centred gravity, keeps the text vertically centred and the whole bar
        // height tappable.
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backView, backParams);

        moreView = text(context, R.string.common_title_more, 16);
        moreView.setPadding(pad, 0, pad, 0);
        LayoutParams moreParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        moreParams.addRule(ALIGN_PARENT_RIGHT);
        addView(moreView, moreParams);

        // Resource 0 means no initial text. The title is added last, so it draws above the side
        // views if they overlap.
        titleTv = text(context, 0, 18);
        titleTv.setSingleLine(true);
        // Screen width minus 72dp on each side. At 216px per 72dp, a 1080px screen gives 1080 −
        // 432 = 648px, which keeps the centred title clear of side views up to 72dp wide.
        titleTv.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 2 * DisplayUtils.dip2px(context, 72));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleTv, titleParams);
    }

    /**
     * A resource id of 0 skips setText. Sizes are in sp, so they follow the user's font scale.
     */
    private TextView text(Context context, int text, float sp) {
        TextView view = new TextView(context);
        if (text != 0) {
            view.setText(text);
        }
        view.setGravity(Gravity.CENTER);
        view.setTextColor(GlobalConstants.DEFAULT_TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    public TextView getBackView() {
        return backView;
    }

    public TextView getMoreView() {
        return moreView;
    }

    public TextView getTitleTv() {
        return titleTv;
    }
}

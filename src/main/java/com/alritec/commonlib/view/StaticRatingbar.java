package com.alritec.commonlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A rating bar that only shows a number of stars.
 */
public class StaticRatingbar extends RatingBar {

    public StaticRatingbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsIndicator(true);
    }

    public void setScore(int stars) {
        setRating(stars);
    }
}

package com.alritec.commonlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A rating bar the user can drag (while motion is on) or that shows a given score.
 */
public class MotionRatingbar extends RatingBar {

    public interface RatingBarChangeCallback {
        void onRatingChanged(float rating);
    }

    public MotionRatingbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatingBarChangeCallback(RatingBarChangeCallback callback) {
        setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> callback.onRatingChanged(rating));
    }

    /**
     * score is on the posted scale, ten per star: 45 shows 4.5 stars.
     */
    public void setScore(int score) {
        setRating(score / 10f);
    }

    public void setMotion(boolean motion) {
        setIsIndicator(!motion);
    }
}

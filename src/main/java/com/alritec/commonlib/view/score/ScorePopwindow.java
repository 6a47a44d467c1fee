/*
 * Shows a full-screen rating popup centred on the given view and ties it to a ScoreController. The
 * constructor inflates the layout, asks the controller to check for an existing score, shows the
 * window and then wires the buttons. The controller answers through callback, which can turn the
 * popup into a read-only view by setting isScan. While isScan is false, the right button posts the
 * star rating scaled by ten. Once it is true, that button only closes the window. The context must
 * be an Activity, because callback casts it to one.
 */
package com.alritec.commonlib.view.score;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritec.commonlib.R;
import com.alritec.commonlib.view.MotionRatingbar;

public class ScorePopwindow implements ScoreController.ScoreCallback {
    private TextView scorerightbtn, scoreleftbtn, scoredigtal, title;
    private RelativeLayout scorecontent;
    private MotionRatingbar ratingbar;
    private View line;
    private Context context;
    private final ScoreController scoreController;
    /**
     * Set to true only in callback, once an existing score has been loaded; it decides whether the
     * right button posts a score or dismisses the window.
     */
    private boolean isScan = false;

    /**
     * Without an average score callback (the share popup's form).
     */
    public ScorePopwindow(Context context, View v, String scoreArgs) {
        this(context, v, scoreArgs, null);
    }

    public ScorePopwindow(Context context, View v, String scoreArgs, ScoreController.AvgScoreCallback avgScoreCallback) {
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.share_pelvador_score_layout, null);

        scorerightbtn = (TextView) view.findViewById(R.id.score_right_btn);
        scoreleftbtn = (TextView) view.findViewById(R.id.score_left_btn);
        scorecontent = (RelativeLayout) view.findViewById(R.id.score_content);
        scoredigtal = (TextView) view.findViewById(R.id.score_digtal);
        ratingbar = (MotionRatingbar) view.findViewById(R.id.ratingbar);
        line = view.findViewById(R.id.line);
        title= (TextView) view.findViewById(R.id.title);
        scoreController = new ScoreController(scoreArgs,context,this);

        scoreController.checkScoreBusiness();
        // FILL_PARENT in both directions makes the window cover the screen, so the centre gravity
        // with zero offsets only matters for the anchor lookup.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.PopupAnimation);
        window.setTouchable(true);
        window.showAtLocation(v, Gravity.CENTER, 0, 0);
        scoreleftbtn.setOnClickListener(v1 -> window.dismiss());

        scorerightbtn.setOnClickListener(v1 -> {
            if (!isScan) {
                // The average-score callback reaches the controller only at submit time; from the
                // three-argument constructor it is null.
                scoreController.setAvgScoreCallback(avgScoreCallback);
                // The rating is scaled to an integer by truncation, e.g. 3.5 stars gives 35 and
                // 4.25 gives 42.
                int score = (int) (ratingbar.getRating() * 10);
                scoreController.postScoreBusiness(score);
            } else {
                window.dismiss();
            }
        });
        ratingbar.setRatingBarChangeCallback(rating -> {
            // Shows the same scale as a float string, e.g. rating 3.5 displays "35.0".
            scoredigtal.setText(rating*10+"");
        });
    }

    @Override
    public void callback(boolean checkOk, ScoreResultBean bean) {
        ((Activity) context).runOnUiThread(() -> {
            if (checkOk) {
                if (bean == null) {
                    // A successful check with no result leaves the popup in rating mode, so the
                    // right button still posts.
                    return;
                }
                int score = bean.getScore();
                title.setText(R.string.score_scan_score_title);
                ratingbar.setScore(score);
                ratingbar.setMotion(false);
                // The loaded integer score is shown in the same "NN.0" form that live rating
                // changes produce.
                scoredigtal.setText(score + ".0");
                scoreleftbtn.setVisibility(View.GONE);
                // From here on the right button closes the window instead of posting a second
                // score.
                isScan = true;
            }
        });
    }
}

/*
 * Builds the bottom share sheet and forwards each icon tap to a ShareController, which it also
 * serves as UpdateCallback. The sheet is built only when Constants.needShare is set. Otherwise a
 * toast is shown and the popup, wrapper and controller stay null, which the forwarding methods
 * check for. Every tap except collect slides the sheet down and dismisses it. Collect keeps the
 * sheet open so the icon can change when the request finishes. The hosting activity must pass on
 * its onActivityResult and onNewIntent calls so that QQ and Weibo results arrive.
 */
package com.zxy.studentapp.business.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritec.commonlib.view.share.Constants;
import com.zxy.studentapp.R;
import com.alritec.commonlib.view.score.ScorePopwindow;
import com.zxy.studentapp.common.utils.ToastUtils;

public class SharePopupWindow implements View.OnClickListener, UpdateCallback {
    private LinearLayout wrapper;
    private ImageView iconcollect;
    /**
     * The view the popup is shown against, and the anchor for the score popup.
     */
    private View archor;
    private PopupWindow popupWindow;
    private Context context;
    private ShareController shareController;
    private Activity mActivity = null;


    public SharePopupWindow(Activity activity,  View archor, boolean allVisible) {
        this.context = activity;
        this.mActivity = activity;
        this.archor = archor;

        if (Constants.needShare) {
            View view = LayoutInflater.from(activity).inflate(R.layout.share_layout,
                    null);
            wrapper = (LinearLayout) view.findViewById(R.id.wrapper);
            TextView exit_btn = (TextView) view.findViewById(R.id.exit_btn);
            ImageView icon_qq_zone = (ImageView) view.findViewById(R.id.icon_qq_zone);
            ImageView icon_weibo = (ImageView) view.findViewById(R.id.icon_webo);
            ImageView icon_wechat = (ImageView) view.findViewById(R.id.icon_wechat);
            ImageView icon_wechat_trends = (ImageView) view.findViewById(R.id.icon_wechat_trends);
            ImageView icon_score = (ImageView) view.findViewById(R.id.icon_score);
            View rl_fenxiang = view.findViewById(R.id.rl_fenxiang);
            // allVisible true shows the share, collect and score rows; false hides all three.
            rl_fenxiang.setVisibility(allVisible ? View.VISIBLE : View.GONE);
            View rl_shoucang = view.findViewById(R.id.rl_collect);
            rl_shoucang.setVisibility(allVisible ? View.VISIBLE : View.GONE);
            View rl_score = view.findViewById(R.id.rl_score);
            rl_score.setVisibility(allVisible ? View.VISIBLE : View.GONE);
            iconcollect = (ImageView) view.findViewById(R.id.icon_collect);

            exit_btn.setOnClickListener(this);
            icon_weibo.setOnClickListener(this);
            icon_wechat.setOnClickListener(this);
            icon_wechat_trends.setOnClickListener(this);
            iconcollect.setOnClickListener(this);
            icon_qq_zone.setOnClickListener(this);
            icon_score.setOnClickListener(this);

            popupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setTouchable(true);
            popupWindow.showAtLocation(archor, Gravity.BOTTOM, 0, 0);
            shareController = new ShareController(activity);
            shareController.setUpdateCallback(this);
            // The icon starts from the stored collectId, so an earlier collect shows when the
            // sheet is reopened.
            updataCollectView(shareController.isCollected());
            //启动从底部弹出的动画
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_from_bottom);
            wrapper.startAnimation(animation);
        } else
            ToastUtils.show(activity, activity.getResources().getString(R.string.no_option));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This icon skips the controller's type switch. Through dispatchShareFen it ends up in
            // this class, which finishes the activity.
            case R.id.icon_wechat_trends:
                shareController.dispatchShareFen();
                break;
            case R.id.icon_wechat:
                shareController.dispatchShareBusiness(17);
                break;
            case R.id.icon_webo:
                shareController.dispatchShareBusiness(20);
                break;
            case R.id.icon_collect:
                // 收藏时弹窗保持显示
                shareController.dispatchCollectBusiness();
                return;
            case R.id.exit_btn:
                break;
            case R.id.icon_qq_zone:
                shareController.dispatchShareBusiness(19);
                break;
            case R.id.icon_score:
                new ScorePopwindow(context, archor, Constants.scoreArgs.toString());
                break;
        }
        // The popup is null when needShare was false. Dismissal waits 500 ms so the slide-down
        // animation can run first.
        if (popupWindow != null) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_to_bottom);
            wrapper.startAnimation(animation);
            wrapper.postDelayed(() -> popupWindow.dismiss(), 500);
        }
    }

    @Override
    public void updataCollectView(boolean status) {
        // This is called from HTTP callbacks, so the icon change is posted to the UI thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                if (status)
                    iconcollect.setImageResource(R.drawable.icon_is_collected);
                else
                    iconcollect.setImageResource(R.drawable.icon_collect);
            });
        }
    }

    @Override
    public void dispatchShareFen() {
        // Returns RESULT_OK with a "result" extra to the calling activity and finishes the hosting
        // activity.
        Intent intent = new Intent();
        intent.putExtra("result", "cxcc");
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }


    /**
     * Forwarded only when the sheet was built, because shareController is otherwise null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareController != null)
            shareController.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        if (shareController != null)
            shareController.onNewIntent(intent);
    }
}

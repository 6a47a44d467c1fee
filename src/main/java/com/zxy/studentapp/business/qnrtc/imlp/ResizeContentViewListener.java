/*
 * Shrinks or grows the activity's root content view when the visible window height changes, so the
 * layout fits above the soft keyboard. init takes child 0 of android.R.id.content and hooks a
 * global layout listener. On each layout pass the listener compares the visible frame height with
 * the last one seen and, when they differ, sets the child's height and requests a relayout.
 */
package com.zxy.studentapp.business.qnrtc.imlp;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.alritec.commonlib.utils.PhoneUtils;

public class ResizeContentViewListener {
    private Activity activity;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;
    private static ResizeContentViewListener keyBoardListener;

    /**
     * Builds a new listener on every call and overwrites the static field; no instance is reused.
     */
    public static ResizeContentViewListener getInstance(Activity activity) {
        keyBoardListener = new ResizeContentViewListener(activity);
        return keyBoardListener;
    }

    public ResizeContentViewListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run after the content view is set, since it reads child 0 and casts its params to
     * FrameLayout.LayoutParams.
     */
    public void init() {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> possiblyResizeChildOfContent());
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass always resizes. Example: root
        // 2000, visible 1200, difference 800 exceeds 500, so height becomes 1200 plus the status
        // bar.
        if (usableHeightNow != usableHeightPrevious) {
            //获取根View的高度
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            //计算 隐藏区域的高度
            int heightDifference = rootViewHeight - usableHeightNow;
            //隐藏区域的高度超过根View高度的1/4 则认为是键盘弹出了
            if (heightDifference > (rootViewHeight / 4)) {
                Log.d("====", "onBufferingUpdate111");
                frameLayoutParams.height = rootViewHeight - heightDifference + PhoneUtils.getStatusBarHeight(activity);
            } else {
                // 如果隐藏高度等于状态栏和虚拟按键的高度之和
                if (PhoneUtils.checkDeviceHasNavigationBar(activity)
                        && (PhoneUtils.getNavigationBarHeight(activity) + PhoneUtils.getStatusBarHeight(activity)) == heightDifference) {
                    Log.d("====", "onBufferingUpdate2222");
                    // The hidden area is exactly the status bar plus the navigation bar, so the
                    // keyboard counts as closed and only the navigation bar is taken off.
                    frameLayoutParams.height = rootViewHeight - PhoneUtils.getNavigationBarHeight(activity);
                } else {
                    Log.d("====", "onBufferingUpdate444");
                    frameLayoutParams.height = rootViewHeight - heightDifference + PhoneUtils.getStatusBarHeight(activity);
                }
            }
            mChildOfContent.requestLayout();
            // Saved after requestLayout, so the relayout this starts sees an equal height and does
            // nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        //Rect 中存储的是窗口的可见区域
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}

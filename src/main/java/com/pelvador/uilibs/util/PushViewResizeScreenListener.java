/*
 * Watches an activity's visible window height to tell when the soft keyboard is up and resizes the
 * first child of the content frame to fit. The constructor hooks possiblyResizeChildOfContent to
 * each global layout pass of that child. On a change in visible height, a pass either reports the
 * keyboard or sets the child's height, reports it through SizeChangeCallback and requests a new
 * layout.
 */
package com.pelvador.uilibs.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.alritec.commonlib.utils.PhoneUtils;

public class PushViewResizeScreenListener {
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;
    private SizeChangeCallback sizeChangeCallback;
    /**
     * Set once, on the first keyboard pass, from the height last given to the child.
     */
    private int keybordHeight = 0;
    private int currentHeight;
    private boolean fullFlag;
    public PushViewResizeScreenListener(Activity activity, boolean fullFlag, SizeChangeCallback sizeChangeCallback) {
        this.fullFlag = fullFlag;
        this.activity = activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            possiblyResizeChildOfContent();
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        this.sizeChangeCallback = sizeChangeCallback;
    }

    public void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        int rootViewHeight = mChildOfContent.getRootView().getHeight();
        // usableHeightPrevious starts at 0, so the first pass always acts; later passes act only
        // when the visible height changes.
        if (usableHeightNow != usableHeightPrevious) {
            int heightDifference = rootViewHeight - usableHeightNow;
            // More than a quarter of the root hidden counts as a keyboard: root 2000 and visible
            // 1200 give 800, which is above 500.
            if (heightDifference > (rootViewHeight / 4)) {
                if (keybordHeight == 0) {
                    // 保存键盘弹起时的高度
                    keybordHeight = currentHeight - usableHeightNow;
                }
                // Passes the height left from an earlier pass; it is not recomputed here.
                sizeChangeCallback.keyboradCallback(frameLayoutParams.height);
            } else {
                boolean hasNavigationBar = PhoneUtils.checkDeviceHasNavigationBar(activity);
                // A gap of exactly the status bar plus the navigation bar: root 2000, status 60
                // and bar 120 give a gap of 180, so the height becomes 1820, or 1880 when fullFlag
                // is set.
                if (hasNavigationBar && (PhoneUtils.getNavigationBarHeight(activity) + PhoneUtils.getStatusBarHeight(activity) == heightDifference)) {
                    frameLayoutParams.height = rootViewHeight - PhoneUtils.getNavigationBarHeight(activity) - (fullFlag ? 0 : PhoneUtils.getStatusBarHeight(activity));
                    sizeChangeCallback.normalCallback(frameLayoutParams.height);
                    currentHeight = frameLayoutParams.height;
                } else {
                    // Any other gap fills the root, minus the status bar unless fullFlag is set.
                    frameLayoutParams.height = rootViewHeight - (fullFlag ? 0 : PhoneUtils.getStatusBarHeight(activity));
                    sizeChangeCallback.navigateCallback(frameLayoutParams.height);
                    currentHeight = frameLayoutParams.height;
                }
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    public interface SizeChangeCallback {
        public void keyboradCallback(int height);

        public void normalCallback(int height);

        public void navigateCallback(int height);
    }
}

/*
 * Shows a set of child views of a root view, then hides them one second later unless the filter
 * objects. Each call to dimissBusiness restarts that one-second timer.
 */
package com.pelvador.uilibs;

import android.view.View;

/**
 * 界面消失控制器 供外部调用 当满足一定条件的时候，界面消失
 */


public class DismissViewController {

    private View rootView;

    private DismissFilter dismissFilter;

    private int[] viewIds;

    public DismissViewController(View rootView, int[] viewIds, DismissFilter dismissFilter) {
        this.rootView = rootView;
        this.viewIds = viewIds;
        this.dismissFilter = dismissFilter;
    }

    public void dimissBusiness() {
        for (int viewId : viewIds) {
            View view = rootView.findViewById(viewId);
            view.setVisibility(View.VISIBLE);
        }
        dismissView();
    }


    /**
     * 界面消失 将消失延时任务放置到Runnable中，1秒后执行
     */
    private void dismissView() {
        // Removing the pending task first means repeated calls restart the delay instead of
        // queuing several hides.
        rootView.removeCallbacks(dismissTask);
        rootView.postDelayed(dismissTask, 1000);

    }

    private Runnable dismissTask = () -> {
        // A true result from the filter keeps the views visible until the next call.
        if (dismissFilter.filter()) return;
        for (int viewId : viewIds) {
            View view = rootView.findViewById(viewId);
            view.setVisibility(View.GONE);
        }
    };

    public interface DismissFilter {
        boolean filter();
    }
}

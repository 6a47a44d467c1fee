/*
 * Provides a lazily created singleton that wraps a Pelvador live launcher loaded by class name.
 * Each start method checks that the launcher loaded and shows a not-supported toast if it did not;
 * otherwise it forwards the context and id. Three of them also pass a factory that builds a
 * SharePopupWindow over the given activity's decor view.
 */
package com.zxy.studentapp.business.live;

import android.app.Activity;
import android.content.Context;

import com.alritec.commonlib.businessbridge.live.LivePelvadorBusinessInter;
import com.alritec.commonlib.utils.ReflectUtils;
import com.alritec.commonlib.utils.ToastUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.share.SharePopupWindow;

/**
 * 描述: Pelvador 直播启动器
 */

public class PelvadorMiddleLauncher {

    private LivePelvadorBusinessInter launcher;

    /**
     * 构造方法
     */
    private PelvadorMiddleLauncher() {
        // The Pelvador implementation is created by class name through reflection; launcher stays
        // null when that fails.
        Object liveRes = ReflectUtils.newInstance("com.pelvador.uilibs.PelvadorLauncherImpl");
        if(liveRes != null){
            launcher = (LivePelvadorBusinessInter) liveRes;
        }
    }

    /**
     * 获取实例
     */
    public static PelvadorMiddleLauncher getInstance(){
        // Returns the holder's PelvadorMiddleLauncher, not the inner launcher field.
        return SINGLETON.instance;
    }

    /**
     * 单例初始化
     */
    private static class SINGLETON {
        /**
         * Holder-class idiom: the instance, and with it the reflective load, is created on the
         * first getInstance call. JVM class initialization makes that creation run once even with
         * concurrent callers.
         */
        private static PelvadorMiddleLauncher instance = new PelvadorMiddleLauncher();
    }

    public void register(Context context) {
        // Unlike the start methods, registration returns without any toast when no launcher was
        // loaded.
        if (launcher == null) {
            return;
        }

        // Passes fixed app key and secret key strings to the loaded launcher.
        launcher.register(context, "YOUR_PELVADOR_APP_KEY", "YOUR_PELVADOR_APP_SECRET_KEY");
    }

    public void startPcWatch(Activity context, String webinarId) {
        if (launcher == null) {
            ToastUtils.showInMainThread(context.getString(R.string.not_support_function), context);
            return;
        }
        // The factory receives whichever activity the launcher supplies and anchors the share
        // popup to that activity's decor view.
        launcher.startPcWatch(context, webinarId, activity -> new SharePopupWindow(activity, activity.getWindow().getDecorView(), false));
    }

    public void startWatchPlayBack(Context context, String vodId) {
        if (launcher == null) {
            ToastUtils.showInMainThread(context.getString(R.string.not_support_function), context);
            return;
        }
        launcher.startWatchPlayBack(context, vodId,  activity -> new SharePopupWindow(activity, activity.getWindow().getDecorView(), false));
    }

    public void startAppWatch(Context context, String webinarId) {
        if (launcher == null) {
            ToastUtils.showInMainThread(context.getString(R.string.not_support_function), context);
            return;
        }
        // App watching is the only start path that passes no share-popup factory.
        launcher.startAppWatch(context, webinarId);
    }

    public void startAppPush(Context context, String webinarId) {
        if (launcher == null) {
            ToastUtils.showInMainThread(context.getString(R.string.not_support_function), context);
            return;
        }
        launcher.startAppPush(context, webinarId,  activity -> new SharePopupWindow(activity, activity.getWindow().getDecorView(), false));
    }
}

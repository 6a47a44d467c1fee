/*
 * Does process-wide setup when the application is created. onCreate turns on analytics only when
 * an analytics key is set, then installs the crash handler, the LitePal database, activity
 * lifecycle tracking and the X5 web engine settings. It registers the Pelvador launcher only when
 * PhoneUtils.isAppProcess reports true, and starts the IMS SDK when a cached username and PIN both
 * exist. attachBaseContext installs MultiDex before any of this runs.
 */
package com.zxy.studentapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.stetho.Stetho;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.plugin.PGCommonSDK;
import com.alritec.commonlib.utils.PhoneUtils;
import com.alritec.commonlib.utils.log.CrashHandler;
import com.zxy.studentapp.business.ActivitLifecycleImpl;
import com.zxy.studentapp.business.live.PelvadorMiddleLauncher;
import com.zxy.studentapp.business.utils.IMSSDKManager;
import com.zxy.studentapp.business.utils.LightCache;

import java.util.HashMap;

import org.litepal.LitePal;

public class ZXYApplication extends Application {
    /**
     * Assigned in initLifeCycle during onCreate; getCurrentActivity would throw
     * NullPointerException if called before that.
     */
    private ActivitLifecycleImpl activitLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();
        initUmeng();
        initLogTools();
        LitePal.initialize(this);
        initQnrtc();
        initLifeCycle();
        PhoneUtils.closeAndroidPDialog();
        initX5startup();
        if (PhoneUtils.isAppProcess(this)){
            Log.d("PhoneUtils","PelvadorSDK");
            PelvadorMiddleLauncher.getInstance().register(getApplicationContext());
        }
        String username=LightCache.getInstance(this).get("ims-username");
        String pin=LightCache.getInstance(this).get("ims-pin");
        // TextUtils.isEmpty treats null as empty, so the IMS SDK starts only when both cache
        // entries are present and non-empty.
        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(pin)){
            IMSSDKManager.getInstance().IMSSDKstart(this,username,pin);
        }

    }

    /**
     * 启用友盟统计
     */
    private void initUmeng() {
        if (!TextUtils.isEmpty(BuildConfig.UMENGID)) {
            PGCommonSDK.setLogEnabled(true);
            PGCommonSDK.init(this, BuildConfig.UMENGID,
                    "Umeng", 1 ,"");
        }
    }

    private void initLogTools() {
        CrashHandler.getInstance().init(this);
        // The BuildConfig shown sets BUILD_TYPE to "release", so Stetho is not started in that
        // build.
        if (BuildConfig.BUILD_TYPE.equals("debug"))
            Stetho.initializeWithDefaults(this);
    }


    private void initQnrtc() {
    }


    private void initX5startup() {
        HashMap<String, Object> map = new HashMap<>();
        // This X5 engine option is applied before any X5 web view is created by the activities.
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
    }

    private void initLifeCycle() {
        activitLifecycle = new ActivitLifecycleImpl();
        registerActivityLifecycleCallbacks(activitLifecycle);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes classes in secondary dex files loadable
        // before onCreate runs.
        MultiDex.install(base);
    }

    public Activity getCurrentActivity() {
        return activitLifecycle.getCurrentActivity();
    }
}

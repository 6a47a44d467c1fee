/*
 * Carries out device actions that JavaScript requests through the Cordova plugin: window, status
 * bar and orientation settings, network and storage queries, theme colours, token and watermark
 * setup, opening reader, scanner, web and live activities, downloads, and calls into an IMS SDK.
 * Each public method reads its values from CordovaArgs by position, and view changes are posted
 * with runOnUiThread. Activities are started with distinct request codes that onActivityResult
 * switches on to decide which reply to send. Several methods also set the static andUtilPlugin,
 * and onDestroy sets it back to null.
 */
package com.zxy.studentapp.business.utils;

import static com.cordova.utils.AndUtilPlugin.andUtilPlugin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.com.brivotia.mobile.android.IMSSdk;

import com.baidu.yeying.kit.YeYingManager;
import com.cordova.utils.AndUtilPlugin;
import com.google.gson.Gson;
import com.zbar.lib.CaptureActivity;
import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.utils.ApkDownloader;
import com.alritec.commonlib.utils.LogUtils;
import com.alritec.commonlib.utils.NetUtils;
import com.alritec.commonlib.utils.PhoneUtils;
import com.alritec.commonlib.utils.WindowManagerUtils;
import com.alritec.commonlib.view.share.Constants;
import com.alritec.commonlib.watermask.WaterMask;
import com.zxy.studentapp.R;
import com.zxy.studentapp.ZXYApplication;
import com.zxy.studentapp.business.epub.activity.EpubMainActivity;
import com.zxy.studentapp.business.live.PelvadorMiddleLauncher;
import com.zxy.studentapp.business.pdf.SimplePDFActivity;
import com.zxy.studentapp.business.web.WebViewActivity;
import com.zxy.studentapp.common.http.HttpUtils;
import com.zxy.studentapp.common.utils.ActivityUtils;
import com.zxy.studentapp.common.utils.StringUtils;
import com.zxy.video.views.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs AndUtilPlugin actions for JS. Most replies go through plugin.sendMessageToJS. Only scanner,
 * webUrl and the IMS calls keep their own CallbackContext, so the answer reaches the call that
 * opened the activity or asked the security SDK.
 */
public class AndroidUtilsController {

    /**
     * Used to serialise the scanner result map in onActivityResult.
     */
    private Gson mGson = new Gson();
    CordovaInterface cordovaInterface;
    private final AndUtilPlugin plugin;
    /**
     * Stored in scanner before the capture activity starts, and read when request code 0x1110
     * returns.
     */
    private CallbackContext scannerCb;
    /**
     * Stored in webUrl and used when request code 0x0090 returns.
     */
    private CallbackContext webUrlCB;

    public AndroidUtilsController(CordovaInterface cordovaInterface, AndUtilPlugin plugin) {
        this.cordovaInterface = cordovaInterface;
        this.plugin = plugin;
    }

    /**
     * Downloads the image at argument 0, decodes it to a Bitmap, saves it via
     * ActivityUtils.saveImg and sends the saved path to JS. A failed request or a save IOException
     * sends nothing back.
     */
    public void saveImageByUrl(final CordovaArgs args) {
        final String url = args.optString(0);
        cordovaInterface.getActivity().runOnUiThread(() -> cordovaInterface.getActivity()
                .runOnUiThread(() -> HttpUtils.getInsatance(cordovaInterface.getActivity())
                        .getRequest(url, new HttpUtils.HttpCallback() {
                            @Override
                            public void sucCallback(Response response) throws IOException {
                                byte[] bytes = response.body().bytes();
                                Log.v("saveImg", response.body().toString());
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        bytes, 0, bytes.length);
                                try {
                                    String path = ActivityUtils.saveImg(
                                            cordovaInterface.getActivity(),
                                            bitmap);
                                    sendMsgToJS(path);
                                    LogUtils.v(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failedCallback(String message) {
                            }
                        })));
    }

    public void statusbartext(final CordovaArgs args) {
        // Argument 0: true for dark status bar text and icons, false for light ones.
        boolean dark = args.optBoolean(0);
        cordovaInterface.getActivity().runOnUiThread(() -> PhoneUtils.setMiuiStatusBarDarkMode(cordovaInterface.getActivity(), dark, null));
    }

    public void netinfo(final CordovaArgs args) {
        sendMsgToJS(NetUtils.isConnected(cordovaInterface.getActivity()) + "");
    }

    public void videoDisplay(final CordovaArgs args) {
        cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean display = args.optBoolean(0);
                // The view is looked up on each call; if the current layout has no video_ijk view
                // the call does nothing.
                VideoView videoView = cordovaInterface.getActivity().findViewById(R.id.video_ijk);
                if (videoView != null) {
                    videoView.videoDisplay(display);
                }
            }
        });

    }

    /**
     * Opens one of three live screens from the JSON in argument 0. Without audio or camera
     * permission it returns at once with no reply.
     */
    public void pelvadorBusiness(final CordovaArgs args) throws JSONException {
        if (!PhoneUtils.checkAudioPermission(cordovaInterface.getActivity()))
            return;
        if (!PhoneUtils.checkCameraPermission(cordovaInterface.getActivity()))
            return;
        String info = args.optString(0);
        if (info != null) {
            JSONObject jsonObject = new JSONObject(info);
            JSONArray start = new JSONArray(jsonObject.optString("shareInfo"));
            // Share info is taken from the first five entries of the shareInfo array before any
            // launch, and missing entries come through as null.
            Constants.packageShareInfo(start.optJSONObject(0), start.optJSONObject(1), start.optJSONObject(2), start.optJSONObject(3), start.optJSONObject(4));
            boolean needMobilePublish = jsonObject.optBoolean("needMobilePublish");
            int status = jsonObject.optInt("status");
            // Checked in this order: status 0, 1 or 2 with needMobilePublish goes to push; 3 goes
            // to playback; any other status above 1 goes to PC watch. Example: status 2 without
            // needMobilePublish reaches startPcWatch, while status 1 without it matches nothing
            // and nothing opens.
            if (status < 3 && needMobilePublish) {
                PelvadorMiddleLauncher.getInstance().startAppPush(plugin.cordova.getActivity(), info);
                return;
            }
            if (status == 3) {
                PelvadorMiddleLauncher.getInstance().startWatchPlayBack(plugin.cordova.getActivity(), info);
                return;
            }
            if (status > 1) {
                PelvadorMiddleLauncher.getInstance().startPcWatch(plugin.cordova.getActivity(), info);
                return;
            }
        }
    }

    public void setLanguage(final CordovaArgs args) {
        String language = args.optString(0);
        // Older API levels return without changing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        Resources resources = cordovaInterface.getActivity().getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only "en" and "zh" change the locale; any other value reapplies the current
        // configuration unchanged.
        switch (language) {
            case "en":
                configuration.setLocale(Locale.ENGLISH);
                break;
            case "zh":
                configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            default:
                break;
        }

        resources.updateConfiguration(configuration, dm);
    }

    /**
     * Sets the shared image, text, background and scanner colours from hex strings. A leading "#"
     * is stripped before conversion, so "#ff0000" and "ff0000" are treated alike.
     */
    public void transColor(final CordovaArgs args) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(args.getString(0));
            String themeColor = jsonObject.getString("themeColor");
            String navBg = jsonObject.getString("navBg");
            String navIcon = jsonObject.getString("navIcon");

            themeColor = themeColor.replace("#", "");
            navBg = navBg.replace("#", "");
            navIcon = navIcon.replace("#", "");
            int themeColorValue = StringUtils.colorNumTrans(themeColor);
            int navBgColor = StringUtils.colorNumTrans(navBg);
            int navIconColor = StringUtils.colorNumTrans(navIcon);
            GlobalConstants.DEFAULT_IMG_COLOR = navIconColor;
            GlobalConstants.DEFAULT_TEXT_COLOR = navIconColor;
            GlobalConstants.DEFAULT_BG_COLOR = navBgColor;
            GlobalConstants.DEFAULT_SCANNER_COLOR = themeColorValue;
            GlobalConstants.DEFAULT_SCANNER_PRE_COLOR = themeColorValue;
        } catch (JSONException e) {
            GlobalConstants.DEFAULT_IMG_COLOR = Color.BLACK;
            GlobalConstants.DEFAULT_TEXT_COLOR = Color.BLACK;
            GlobalConstants.DEFAULT_BG_COLOR = Color.WHITE;
            GlobalConstants.DEFAULT_SCANNER_COLOR = 0xff43d2ad;
            GlobalConstants.DEFAULT_SCANNER_PRE_COLOR = 0xff43d2ad;
            e.printStackTrace();
        }
    }

    public void orientation(final CordovaArgs args) {
        try {
            final boolean landscape = args.getBoolean(0);
            // Argument 1 picks the landscape direction: 1 for normal and 2 for reverse. Any other
            // value with landscape true leaves the orientation as it is.
            final int orientationType = args.getInt(1);
            cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (landscape) {
                        if (orientationType == 1) {
                            cordovaInterface.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else if (orientationType == 2) {
                            cordovaInterface.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    } else {
                        cordovaInterface.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fullScreen(final CordovaArgs args) {
        cordovaInterface.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.getBoolean(0)) {
                        WindowManagerUtils.fullScreen(cordovaInterface.getActivity());
                    } else {
                        WindowManagerUtils.smallScreen(cordovaInterface.getActivity());
                    }
                } catch (JSONException e) {
                    // If argument 0 cannot be read as a boolean, the window falls back to the
                    // non-fullscreen layout.
                    e.printStackTrace();
                    WindowManagerUtils.smallScreen(cordovaInterface.getActivity());
                }
            }
        });
    }

    public void immersive(final CordovaArgs args) {
        cordovaInterface.getActivity().runOnUiThread(() -> PhoneUtils.immersive(cordovaInterface.getActivity()));
    }

    public void scanner(final CordovaArgs args) {
        Intent intent = new Intent(cordovaInterface.getActivity(), CaptureActivity.class);
        // CLEAR_TOP finishes any activities above an existing capture screen, so only one is left
        // in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Captured before launch because currentCallbackContext moves to later calls, and the
        // result must reach this scan request.
        scannerCb = plugin.currentCallbackContext;
        cordovaInterface.startActivityForResult(plugin, intent, 0x1110);
    }

    /**
     * Replies with one JSON object holding sdUsefulSize, sdUsedSize and downloadSize, in whatever
     * units the PhoneUtils helpers return.
     */
    public void sdSize(final CordovaArgs args) {
        Map<String, Object> map = new HashMap<>();
        map.put("sdUsefulSize", PhoneUtils.getSDUsefulSize(cordovaInterface.getActivity()));
        map.put("sdUsedSize", PhoneUtils.getSDUsedSize(cordovaInterface.getActivity()));
        map.put("downloadSize", PhoneUtils.getDownloadFileSize(cordovaInterface.getActivity()));
        String result = new Gson().toJson(map);
        sendMsgToJS(result);
    }

    public void startYeying(final CordovaArgs args) {
        YeYingManager yy = YeYingManager.sharedYYSDK();
        final String appToken = "YOUR_YEYING_APP_TOKEN";
        String partnerDomain = ".baidu.com";

        yy.initWithToken(appToken, partnerDomain);

        yy.configTitleBar(null, null, R.drawable.icon_back);

        //启动服务页面
        try {
            yy.show(cordovaInterface.getActivity(), "online");    // 在线咨询服务页面
        } catch (Exception ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cordovaInterface.getActivity());
            builder.setTitle("调起夜莺客服页面失败").setMessage(ex.getMessage()).show();
        }
    }

    public void setToken(final CordovaArgs args) {
        GlobalConstants.token = args.optString(0);
        // Keeps only the text after the first "=". Example: "token=abc" becomes "abc"; with no "="
        // indexOf gives -1, so the substring starts at 0 and the whole value is kept.
        GlobalConstants.token = GlobalConstants.token.substring(GlobalConstants.token.indexOf("=") + 1, GlobalConstants.token.length());
    }

    public void setBackendUrl(final CordovaArgs args) {
        GlobalConstants.backendUrl = args.optString(0);
    }

    public void setWaterMask(final CordovaArgs args) {
        // Arguments 0 and 1 are passed through unchanged to the watermark singleton.
        WaterMask.getInsatance().init(args.optString(0), args.optString(1), cordovaInterface.getActivity());
    }

    public void inputState(final CordovaArgs args) {
        Log.v("WebViewActivity", args.optString(0));
        WindowManagerUtils.inputResize(cordovaInterface.getActivity(), args.optString(0));
    }

    /**
     * Replies "0" when connected and "1" when not, which is the reverse sense of netinfo, which
     * sends "true" or "false".
     */
    public void getNetWorkState(final CordovaArgs args) {

        if (NetUtils.isConnected(cordovaInterface.getActivity())) {
            sendMsgToJS("0");
        } else {
            sendMsgToJS("1");
        }
    }

    public void enablePrevent(final CordovaArgs args) {
        cordovaInterface.getActivity().runOnUiThread(() -> {
            if (args.optBoolean(0)) {
                // FLAG_SECURE makes the system keep the window out of screenshots and screen
                // recordings, and clearing it restores capture.
                cordovaInterface.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                cordovaInterface.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    public void docTurnTo(CordovaArgs args) {
        String path = args.optString(0);
        Log.v("OkHttp", path);
        // Share info comes from arguments 1 to 5 and the file path from argument 0.
        Constants.packageShareInfo(args.optJSONObject(1), args.optJSONObject(2), args.optJSONObject(3), args.optJSONObject(4), args.optJSONObject(5));
        Intent intent = new Intent(cordovaInterface.getActivity(), EpubMainActivity.class);
        intent.putExtra("path", path);
        // 0x1111 makes onActivityResult reply "1" on RESULT_OK and "0" otherwise.
        cordovaInterface.startActivityForResult(plugin, intent, 0x1111);
        andUtilPlugin = plugin;
    }

    public void pdfTurnTo(CordovaArgs args) {
        try {
            // Share info comes from arguments 2 to 6; argument 0 is a URL and argument 1 the
            // title.
            Constants.packageShareInfo(args.optJSONObject(2), args.optJSONObject(3), args.optJSONObject(4), args.optJSONObject(5), args.optJSONObject(6));
            Intent intent = new Intent(cordovaInterface.getActivity(), SimplePDFActivity.class);
            String fileName = StringUtils.getUrlName(args.getString(0));
            // Opens the local copy in the download folder named after the URL's file name, so the
            // file must already be downloaded there. Example: ".../docs/a.pdf" opens downloadPath
            // + "/a.pdf".
            intent.putExtra("path", PhoneUtils.getDownloadPath(cordovaInterface.getActivity()) + File.separator + fileName);
            intent.putExtra("title", args.getString(1));
            cordovaInterface.startActivityForResult(plugin, intent, 0x1112);
            andUtilPlugin = plugin;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void versionDownload(CordovaArgs args) {
        String path = args.optString(0);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(path));
        // The browser chooser opens only when some activity can view http links; otherwise the
        // call does nothing.
        if (getDefaultWebViewInfo() != null) {
            cordovaInterface.getActivity().startActivity(
                    Intent.createChooser(intent, "请选择浏览器"));
        }
    }

    public void apkDownloader(CordovaArgs args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 17 is the request code for this permission prompt. The download starts only in
            // the grant callback (at once when both are granted already), and a denial does nothing.
            PermissionUtils.requestPermissions(cordovaInterface.getActivity(), 17,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    new PermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // Granted path: the download starts with the app icon as the
                            // notification icon, the same as on versions before M.
                            Bitmap largeIcon = BitmapFactory.decodeResource(cordovaInterface.getActivity().getResources(), R.mipmap.icon);
                            ApkDownloader.getInstance().judgeNetType(cordovaInterface.getActivity(), args.optString(0), largeIcon);
                        }

                        @Override
                        public void onPermissionDenied(String[] deniedPermissions) {
                        }
                    });
        } else {
            Bitmap largeIcon = BitmapFactory.decodeResource(cordovaInterface.getActivity().getResources(), R.mipmap.icon);
            ApkDownloader.getInstance().judgeNetType(cordovaInterface.getActivity(), args.optString(0), largeIcon);
        }
    }

    /**
     * Closes the current activity only when it is a PDF or EPUB reader; any other screen is left
     * open.
     */
    public void closeActivity(CordovaArgs args) {
        ZXYApplication zxyApplication = (ZXYApplication) cordovaInterface.getActivity().getApplication();
        if (zxyApplication.getCurrentActivity() instanceof SimplePDFActivity || zxyApplication.getCurrentActivity() instanceof EpubMainActivity) {
            zxyApplication.getCurrentActivity().finish();
        }
    }

    public void webUrl(CordovaArgs args, CallbackContext callback) {
        webUrlCB = callback;
        String path = args.optString(0);
        String title = args.optString(1);
        String token = args.optString(2);
        Intent intent = new Intent(cordovaInterface.getActivity(), WebViewActivity.class);
        intent.putExtra("webUrl", path);
        intent.putExtra("webTitle", title);
        intent.putExtra("token", token);
        cordovaInterface.startActivityForResult(plugin, intent, 0x0090);
        andUtilPlugin = plugin;
    }

    public ActivityInfo getDefaultWebViewInfo() {
        Intent webIntent = new Intent("android.intent.action.VIEW");
        webIntent.addCategory("android.intent.category.DEFAULT");
        webIntent.addCategory("android.intent.category.BROWSABLE");
        Uri testUri = Uri.parse("http://");
        webIntent.setDataAndType(testUri, null);
        PackageManager pm = cordovaInterface.getActivity().getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(webIntent, PackageManager.GET_INTENT_FILTERS);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            return resolveInfos.get(0).activityInfo;
        }
        return null;
    }

    /**
     * Runs off the UI thread, waits two seconds, then replies "0" if this app's process is listed
     * with foreground importance and "1" otherwise. An interrupt only skips the rest of the wait.
     */
    public void getCurrentRunningForeground(CordovaArgs args) {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ActivityManager am = (ActivityManager) cordovaInterface.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcess.processName.equals(cordovaInterface.getActivity().getApplicationInfo().processName)) {
                        sendMsgToJS("0");
                        return;
                    }
                }
            }
            sendMsgToJS("1");
        }).start();
    }

    /**
     * The current callback is handed to the SDK so its asynchronous answer returns to this call;
     * the same pattern is used in the next three methods.
     */
    public void IMSSign(CordovaArgs args) {
        andUtilPlugin = plugin;
        IMSSDKManager.getInstance().IMSSDKstart(cordovaInterface.getActivity(), args.optString(0), args.optString(1), plugin.currentCallbackContext);
    }

    public void getStatusOnLine(CordovaArgs args) {
        andUtilPlugin = plugin;
        IMSSDKManager.getInstance().getStatusOnLine(cordovaInterface.getActivity(), args.optString(0), plugin.currentCallbackContext);
    }

    public void getIMSOTP(CordovaArgs args) {
        andUtilPlugin = plugin;
        IMSSDKManager.getInstance().goGenOTP(cordovaInterface.getActivity(), plugin.currentCallbackContext);

    }

    public void makeEnvelopWithCert(CordovaArgs args) {
        andUtilPlugin = plugin;
        IMSSDKManager.getInstance().goMakeEnvelopWithCert(cordovaInterface.getActivity(), args.optString(0), plugin.currentCallbackContext);
    }

    public void getIMEI(CordovaArgs args) {
        String deviceIMEI = IMSSdk.deviceIdentifier();
        sendMsgToJS(deviceIMEI);
    }

    /**
     * Sends success only when the permission check passes; otherwise this method sends no reply.
     * It returns true in both cases.
     */
    public boolean permission(CordovaArgs args) {
        //对权限进行校验
        if (PhoneUtils.checkPermission(cordovaInterface.getActivity(), 0)) {
            plugin.currentCallbackContext.success();
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Web page result: replies with the special_url extra, or an empty string when the
            // page returned no intent.
            case 0x0090:
                Log.v("VideoControllerImpl", "回调");
                if (intent != null) {
                    plugin.sendMessageToJSBySelfCallback(intent.getStringExtra("special_url"), webUrlCB);
                } else {
                    plugin.sendMessageToJSBySelfCallback("", webUrlCB);
                }
                break;
            case 0x1110:
                if (intent != null && intent.getExtras() != null) {
                    String result = intent.getExtras().getString("result");
                    if (result != null) {
                        // An "infosec" result also starts an IMS QR login with the same callback,
                        // and the plain JSON reply is still sent after it.
                        if (result.startsWith("infosec")) {
                            IMSSDKManager.getInstance().qrLogin(result, cordovaInterface.getActivity(), scannerCb);
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("text", result);
                        // The raw result code goes into the reply; for example RESULT_OK gives
                        // {"text":"...","code":"-1"}.
                        map.put("code", resultCode + "");
                        plugin.sendMessageToJSBySelfCallback(mGson.toJson(map), scannerCb);
                    }
                } else {
                    // No extras means no reply at all, so scannerCb is not answered.
                    return;
                }
                break;
            case 0x1111:
                if (resultCode == Activity.RESULT_OK) {
                    sendMsgToJS("1");
                } else {
                    sendMsgToJS("0");
                }
                break;
            case 0x1112:
                // The PDF reader always reports "0", whatever result code comes back.
                sendMsgToJS("0");
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only a change to portrait is reported, as "por"; landscape changes send nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sendMsgToJS("por");
        }
    }

    /**
     * Every reply that does not use a stored callback goes through here, onto the plugin's shared
     * message channel.
     */
    public void sendMsgToJS(String msg) {
        Log.v("VideoControllerImpl", "回调111" + msg);
        plugin.sendMessageToJS(msg);
    }

    public void onDestroy() {
        // Clears the static reference set by the reader, web and IMS calls.
        andUtilPlugin = null;
    }

    public void goBack() {
        Log.v("VideoControllerImpl", "goBack");
    }
}

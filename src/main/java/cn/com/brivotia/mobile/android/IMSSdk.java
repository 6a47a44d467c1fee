/*
 * Static entry point of an SDK that registers an app with a server, reports which features the
 * server enabled, and uploads log records. Each initialization overload stores the context, sets
 * up XLog output to logcat and to rotating files, runs native setup through IMSAction and then
 * registers online through initializationOnLine. When registration fails, a connectivity receiver
 * retries it once a network is active and is unregistered after a later success. Feature getters
 * build a fresh IMSAction on the shared mContext, so they need an initialization call first. Log
 * uploads that fail are appended to a backup file and resent by the next initialization.
 */
package cn.com.brivotia.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.log.MAuthHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.interceptor.BlacklistTagsFilterInterceptor;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.elvishew.xlog.printer.file.writer.SimpleWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.json.JSONObject;

/**
 * All members are static, so each initialization call overwrites the context, credentials and
 * network interface left by the previous one.
 */
@Keep
public class IMSSdk {

    /**
     * First path segment of every request built here, e.g. "/MAuthServer/mobile/register".
     */
    public static String APP_NAME = "MAuthServer";
    /**
     * Name of the directory under the external cache dir that holds the XLog files; getLogPath
     * returns it and deleteLog removes it.
     */
    private static final String LOG_FILE_NAME = "infosec_log";
    // 最大日志文件大小，单位为字节
    private static final long LOG_MAX_SIZE = 1024 * 1024 * 100;
    // 最大日志文件保留时间，单位为毫秒
    private static final long LOG_MAX_TIME = 1000 * 60 * 60 * 24 * 7;
    public static boolean enableLogRequestTime = false;
    public static final String IMSSDK_LOG_NAME = "IMSSDK_LOG";
    // 上传失败、等待重新上传的日志，每行一条
    public static final String BACKUP_LOG_FILE_NAME = "IMSSDK_LOG_REMAINING.txt";
    // Held while the backup file is appended to, and while it is read and deleted, so no line is lost
    private static final Object BACKUP_LOG_LOCK = new Object();
    public static boolean enableDebugLog = false;
    /**
     * Created on the first failed registration and then reused, so registerReceiver and
     * unregisterReceiver always receive the same instance.
     */
    private static NetworkStateReceiver networkStateReceiver;
    /**
     * True from registerReceiver until unregisterReceiver. It stops a second registration and
     * keeps unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered, from running unless a registration is active.
     */
    private static boolean monitoringNetworkState = false;


    /**
     * Retries online registration when a connectivity broadcast arrives while a default network
     * exists.
     */
    private final static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (!TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, intent.getAction())) {
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            // getActiveNetwork exists from API 23 (M), and older versions use
            // getActiveNetworkInfo. A null from either means there is no default network, so a
            // disconnect broadcast does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (connectivityManager.getActiveNetwork() == null) {
                    return;
                }
            } else {
                if (connectivityManager.getActiveNetworkInfo() == null) {
                    return;
                }
            }
            // 网络恢复，重新初始化
            XLog.d("网络恢复，重新初始化");
            // Uses the static mContext rather than the broadcast's context and discards the
            // Result. On another failure the receiver stays registered and the next change
            // retries. A success unregisters it inside initializationOnLine.
            initializationOnLine(mContext, new IMSAction(mContext));
        }
    }

    public static void enableDebugLog (boolean enable) {
        enableDebugLog = enable;
    }

    /**
     * Stored as given and stays 0 until setNetworkTimeout is called.
     */
    public static int timeoutMillSeconds;

    @Keep
    public static int errCode;
    @Keep
    public static String errMessage = null;
    /**
     * Assigned by the two core initialization overloads before any request. Every httpPost here,
     * including the background log resend, goes through it.
     */
    public static NetworkInterface networkInterface;

    public static Logger mLogger;

    public static String appSep = "";
    public static String appIDentifier, appSecretKey;
    /**
     * When true, registration uses "/mobile/registerNew" and app checking uses
     * "/config/testAppId". Otherwise they use "/mobile/register" and "/config/verifyAppId".
     */
    public static boolean isAppIndex = false;
    public static String appIndex = "";

    public static boolean enablePhoneCopy = false;

    public static void enablePhoneCopy(boolean enable) {
        enablePhoneCopy = enable;
    }

    @Keep
    public static void setNetworkTimeout(int mSeconds) {
        timeoutMillSeconds = mSeconds;
    }

    /**
     * Joins the build's version string, ":" and the native version. The static initializer has
     * loaded the native libraries before this can run.
     */
    public static String version() {
        return BuildConfig.VERSION_NAME_CODE.concat(":").concat(getVersionNative());
    }

    /**
     * Like the other feature getters, this builds a new IMSAction on mContext at each call and
     * keeps nothing between calls.
     */
    public static boolean isPDFAvailable() {
        return new IMSAction(mContext).isPDFAvailable();
    }

    public static int getSignAndTokenMode() {
        return new IMSAction(mContext).getSignAndTokenMode();
    }

    public static boolean isSignAvailable() {
        return new IMSAction(mContext).isSignAvailable();
    }

    public static int getOTPLength() {
        return new IMSAction(mContext).getOTPLength();
    }

    public static int getSignCodeExpireMillSeconds() {
        return new IMSAction(mContext).getSignCodeExpireMillSeconds();
    }

    public static int getQRCodeExpireMillSeconds() {
        return new IMSAction(mContext).getQRCodeExpireMillSeconds();
    }

    public static boolean isTokenAvailable() {
        return new IMSAction(mContext).isTokenAvailable();
    }

    public static boolean isCertAvailable() {
        return new IMSAction(mContext).isCertAvailable();
    }

    public static boolean isAppForceUpdate() {
        return new IMSAction(mContext).isAppForceUpdate();
    }

    public static int getQRLoginPriority() {
        return new IMSAction(mContext).getQRLoginPriority();
    }

    public static boolean isInfosecCollaborative() {
        return new IMSAction(mContext).isInfosecCollaborative();
    }

    public static boolean isCollaborative() {
        return new IMSAction(mContext).isCollaborative();
    }

    /**
     * The same identifier that initialization passes to action.initNative.
     */
    public static String deviceIdentifier() {
        return Util.getIdentifier(mContext);
    }

    public static boolean isServerPDFMode() {
        return new IMSAction(mContext).isServerPDFMode();
    }

    public static int getSealerImageSize() {
        return new IMSAction(mContext).getSealerImageSize();
    }

    public static int genP10Model() {
        return new IMSAction(mContext).genP10Model();
    }

    /**
     * Set first by every initialization overload. Getters, log paths, the receiver retry and the
     * backup log file all read it.
     */
    public static Context mContext;

    public static boolean clientRegistEnable() {
        return new IMSAction(mContext).clientRegistEnable();
    }

    @Keep
    public static boolean deleteLog() {
        // 删除日志
        File file = new File(getLogFile().getPath(), LOG_FILE_NAME);
        // Returns false when the log directory is absent, otherwise the result of
        // Util.deleteFolder.
        if (file.exists()) {
            return Util.deleteFolder(file);
        }
        return false;
    }

    @Keep
    private static File getLogFile() {
        return mContext.getExternalCacheDir();
    }

    @Keep
    public static String getLogPath() {
        // Gives the form "<external cache dir>/infosec_log". FilePrinter writes its dated files in
        // that directory.
        return new File(getLogFile().getPath(), LOG_FILE_NAME).getPath();
    }

    /**
     * The file printer built by the latest initXlog call, kept so it can be reused directly.
     */
    public static Printer globalFilePrinter;

    /**
     * Builds the tag and blacklist config and a logcat printer plus a file printer, then installs
     * both with XLog.init. It runs on every initialization call and reads mContext through
     * getLogPath.
     */
    private static void initXlog() {
        LogConfiguration config = new LogConfiguration.Builder()
                // 指定日志打印tag
                .tag("infosec")
                // 添加屏蔽日志tags，当日志的标签为“blacklist1”、“blacklist2”、“blacklist3”时会被屏蔽
                .addInterceptor(new BlacklistTagsFilterInterceptor("blacklist1", "blacklist2", "blacklist3"))
                .build();
        AndroidPrinter androidPrinter = new AndroidPrinter(true);
        // Files are named by date and backed up once they reach LOG_MAX_SIZE (1024*1024*100 =
        // 104,857,600 bytes). Files last modified more than LOG_MAX_TIME ago (1000*60*60*24*7 =
        // 604,800,000 ms, seven days) are cleaned.
        Printer filePrinter = new FilePrinter.Builder(getLogPath())
                // 设置日志文件名命名方式
                .fileNameGenerator(new DateFileNameGenerator())
                // 设置日志文件备份策略，按文件大小备份，最大100M
                .backupStrategy(new FileSizeBackupStrategy(LOG_MAX_SIZE))
                // 设置日志文件清理策略，清理一周前的文件
                .cleanStrategy(new FileLastModifiedCleanStrategy(LOG_MAX_TIME))
                // 设置日志每一行的格式
                .flattener(new ClassicFlattener())
                .writer(new SimpleWriter() {
                    @Override
                    public void onNewFileCreated(File file) {
                        // The super call runs first so the new file is open before the header is
                        // appended to it.
                        super.onNewFileCreated(file);

                        StringBuilder header = new StringBuilder();
                        header.append("\n>>>>>>>>>>>>>>>> File Header >>>>>>>>>>>>>>>>")
                                .append("\nDevice Manufacturer: ").append(android.os.Build.MANUFACTURER) // 设备厂商
                                .append("\nDevice Model       : ").append(android.os.Build.MODEL) // 设备型号
                                .append("\nAndroid Version    : ").append(android.os.Build.VERSION.RELEASE) // 系统版本
                                .append("\nAndroid SDK        : ").append(android.os.Build.VERSION.SDK_INT) // SDK版本
                                .append("\nSDK VersionName    : ").append(IMSSdk.version()) // SDK版本名称
                                .append("\n<<<<<<<<<<<<<<<< File Header <<<<<<<<<<<<<<<<")
                                .append("\n\n")
                        ;
                        // Each newly created log file starts with device, OS and SDK version
                        // lines, followed by a blank line.
                        appendLog(header.toString());
                    }
                })
                .build();

        // Every record that passes the blacklist interceptor goes to both logcat and file.
        Printer[] printers = {androidPrinter, filePrinter};
        XLog.init(config, printers);

        globalFilePrinter = filePrinter;
    }

    /**
     * Callback overload. It reports bad input through the listener instead of throwing, builds the
     * default network implementation from baseUrl and basePath, then delegates to the core
     * callback overload.
     */
    public static void initialization(
            Context context,
            String baseUrl,
            String basePath,
            String appIdentifier,
            String appSecretKey,
            Result.ResultListener listener
    ) {
        // A null context and an empty baseUrl give the same "IE1013" result.
        if (context == null) {
            listener.handleResult(new Result("IE1013"));
            return;
        }

        if (TextUtils.isEmpty(baseUrl)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // Set before initXlog because getLogPath reads mContext.
        mContext = context;
        initXlog();
        NetworkInterface networkInterface = new IMSDefaultNetworkImpl(context, baseUrl, basePath);
        initialization(context, networkInterface, appIdentifier, appSecretKey, listener);
    }

    /**
     * Same checks and delegation as the plain callback overload, plus switching isAppIndex on.
     */
    public static void initializationWithAppIndex(
        Context context,
        String baseUrl,
        String basePath,
        String appIdentifier,
        String appSecretKey,
        @NonNull Result.ResultListener listener
    ) {
        if (context == null) {
            listener.handleResult(new Result("IE1013"));
            return;
        }

        if (TextUtils.isEmpty(baseUrl)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        mContext = context;
        initXlog();
        // Set before delegating because initializationOnLine reads it to choose the request paths.
        isAppIndex = true;
        NetworkInterface networkInterface = new IMSDefaultNetworkImpl(context, baseUrl, basePath);
        initialization(context, networkInterface, appIdentifier, appSecretKey, listener);
    }

    /**
     * Synchronous form of the baseUrl overload. Bad input is returned as a Result.
     */
    public static Result initialization(
            Context context,
            String baseUrl,
            String basePath,
            String appIdentifier,
            String appSecretKey
    ) {
        if (context == null) {
            return new Result("IE1013");
        }

        if (TextUtils.isEmpty(baseUrl)) {
            return new Result("IE1013");
        }
        mContext = context;
        initXlog();
        NetworkInterface networkInterface = new IMSDefaultNetworkImpl(context, baseUrl, basePath);
        return initialization(context, networkInterface, appIdentifier, appSecretKey);
    }

    /**
     * For callers that supply their own NetworkInterface. No baseUrl check applies here.
     */
    public static void initializationWithAppIndex(
        Context context,
        @NonNull NetworkInterface networkInterface,
        String appIdentifier,
        String appSecretKey,
        @NonNull Result.ResultListener listener
    ) {
        if (context == null) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        mContext = context;
        isAppIndex = true;
        initXlog();
        initialization(context, networkInterface, appIdentifier, appSecretKey, listener);
    }

    /**
     * 异步接口，初始化结果由回调返回。
     *
     * @param context          上下文
     * @param networkInterface 网络接口
     * @param appIDentifier    代表app身份信息的参数
     * @param appSecretKey     参数对应的安全码
     * @param resultListener   回调接口
     */
    public static void initialization(Context context, NetworkInterface networkInterface, String appIDentifier, String appSecretKey, @NonNull Result.ResultListener resultListener) {
        if (context == null) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Must precede initXlog, which resolves the log directory from mContext.
        mContext = context;
        initXlog();
        IMSSdk.appIDentifier = appIDentifier;
        IMSSdk.appSecretKey = appSecretKey;
        // 初始化SDK
        IMSAction action = new IMSAction(context);
        // Native setup receives the same device identifier that deviceIdentifier() returns.
        action.initNative(Util.getIdentifier(context));
        // 初始化MAuthLogger
        action.initLogger();
        // Assigned before uploadRemainingLogs starts its thread and before registration, because
        // both post through it.
        IMSSdk.networkInterface = networkInterface;
        StreamHandler handler = new MAuthHandler();
        handler.setFormatter(new JSONFormatter());
        // Each core initialization call attaches a new JSON-formatted MAuthHandler to mLogger,
        // right after action.initLogger().
        mLogger.addHandler(handler);
        // 检查是否有需要上传的日志
        uploadRemainingLogs();
        // Registration blocks until the response is parsed.
        Result result = initializationOnLine(context, action);
        // The listener runs on the calling thread after initializationOnLine returns.
        resultListener.handleResult(result);
    }

    /**
     * 同步接口，初始化结果由返回值返回。
     *
     * @param context          上下文
     * @param networkInterface 网络接口
     * @param appIDentifier    代表app身份信息的参数
     * @param appSecretKey     参数对应的安全码
     * @return 初始化结果
     */
    public static Result initialization(Context context, NetworkInterface networkInterface, String appIDentifier, String appSecretKey) {
        // Same sequence as the callback overload, with the Result returned instead of passed to a
        // listener.
        if (context == null) {
            return new Result("IE1013");
        }
        mContext = context;
        initXlog();
        IMSSdk.appIDentifier = appIDentifier;
        IMSSdk.appSecretKey = appSecretKey;
        // 初始化SDK
        IMSAction action = new IMSAction(context);
        action.initNative(Util.getIdentifier(context));
        // 初始化MAuthLogger
        action.initLogger();
        IMSSdk.networkInterface = networkInterface;
        StreamHandler handler = new MAuthHandler();
        handler.setFormatter(new JSONFormatter());
        mLogger.addHandler(handler);
        // 检查是否有需要上传的日志
        uploadRemainingLogs();
        return initializationOnLine(context, action);
    }

    /**
     * 向服务器注册，失败时监听网络变化以便重新初始化；
     * 需要时再校验应用身份。
     */
    private static synchronized Result initializationOnLine(@NonNull Context context, IMSAction action) {
        try {
            // The action builds the registration parameters. The response is parsed back through
            // the same action in initOnLineFinal.
            Map<String, String> params = action.initOnLineBegin();
            // With isAppIndex true the path is "/MAuthServer/mobile/registerNew".
            JSONObject responseData = networkInterface.httpPost("/".concat(APP_NAME).concat(isAppIndex ? "/mobile/registerNew" : "/mobile/register"), params);
            // A null response (no network) is a failure like any other, so it also registers the
            // receiver and is retried on network change.
            Result result;
            if (responseData == null) {
                action.clearAPICheckType();
                XLog.d("SDK初始化失败");
                result = new Result("IE1015", "初始化失败，responseData == null");
            } else {
                result = action.initOnLineFinal(responseData);
            }
            // "000000" is the success result ID. Any other ID clears the check type and starts
            // network monitoring; success ends it.
            if (!TextUtils.equals("000000", result.getResultID())) {
                action.clearAPICheckType();
                // 初始化失败注册广播，当网络恢复时重新初始化
                if (networkStateReceiver == null) {
                    networkStateReceiver = new NetworkStateReceiver();
                }
                // The receiver is registered, on the application context, at most once while
                // monitoringNetworkState is true.
                if (!monitoringNetworkState) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.getApplicationContext().registerReceiver(networkStateReceiver, intentFilter);
                    monitoringNetworkState = true;
                }
            } else if (monitoringNetworkState) {
                context.getApplicationContext().unregisterReceiver(networkStateReceiver);
                monitoringNetworkState = false;
            }
            // The receiver decision above is already made, so a check of type 2 or 3 can replace a
            // successful registration Result with the app check's Result without touching the
            // receiver.
            int type = action.getAPICheckType();
            if (type == 2 || type == 3) {
                Map<String, String> data;
                if (isAppIndex) {
                    data = action.testAppIdBegin();
                    responseData = networkInterface.httpPost("/".concat(APP_NAME).concat("/config/testAppId"), data);
                } else {
                    data = action.verifyAppIdBegin();
                    responseData = networkInterface.httpPost("/".concat(APP_NAME).concat("/config/verifyAppId"), data);
                }
                // The Result comes from the app check response, not from registration.
                result = action.commonFinal(responseData);
            }
            // Logs whichever response was assigned last: the app check one when it ran, otherwise
            // the registration one.
            XLog.d("SDK初始化结果：" + responseData);
            return result;
        } catch (Exception e) {
            XLog.d("SDK初始化失败：" + e);
            return new Result("IE1015", e);
        }

    }

    //是否记录http通信耗时日志
    public static void enableLogRequestTime(boolean enable){
        enableLogRequestTime = enable;
    }

    @Keep
    public static native void enableOutputNative(boolean enable);

    @Keep
    public static native String getVersionNative();

    @Keep
    public static native boolean initializationNative(Context context, String appSID);

    /**
     * 上传日志
     *
     * @param log 日志信息
     */
    public static void transferLogRecord(final String log) {
        // The whole record goes in a single "data" parameter.
        Map<String, String> map = new HashMap<>();
        map.put("data", log);
        // Asynchronous post. On success the response goes to the callback base class's
        // decodeFilter.
        networkInterface.httpPost("/".concat(APP_NAME).concat("/log/uploadLog"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject data) {
                super.decodeFilter(data);

            }

            @Override
            public void onFailed(@NonNull String errMsg) {
                // 上传失败时，追加到备份文件里面
                try {
                    // The backup sits in the internal cache dir, not the external one that holds
                    // the XLog files.
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    // Shares BACKUP_LOG_LOCK with uploadRemainingLogs. An append therefore lands
                    // either before the read, and is resent, or after the delete, in a new file
                    // picked up by the next initialization.
                    synchronized (BACKUP_LOG_LOCK) {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // true=append,结尾写入
                        FileWriter fileWriter = new FileWriter(file, true);
                        fileWriter.write(log);
                        // One record per line. BufferedReader.readLine treats "\r\n" as a single
                        // terminator, so the reader gets back exactly the appended string.
                        fileWriter.write("\r\n");
                        fileWriter.flush();
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    // On an IOException the stack trace is printed and the record is not kept
                    // anywhere.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查是否有需要上传的日志，这里在初始化时执行，一次性处理
     */
    private static void uploadRemainingLogs() {
        // Runs on its own thread so file reading and reposting do not delay initialization.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // 读文件
                try {
                    // 所有日志
                    List<String> allLogs = new ArrayList<>();
                    File file = new File(mContext.getCacheDir(), BACKUP_LOG_FILE_NAME);
                    synchronized (BACKUP_LOG_LOCK) {
                        // A return inside the synchronized block still releases the lock.
                        if (!file.exists()) return;
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;
                        // TextUtils.isEmpty treats null as empty, so reading stops at end of file
                        // or at the first empty line.
                        while (!TextUtils.isEmpty(line = br.readLine())) {
                            allLogs.add(line);
                        }
                        br.close();
                        // 删除原文件
                        file.delete();
                    }
                    // 重新上传日志
                    for (String json : allLogs) {
                        // Reposting happens after the lock is released. Records that fail again
                        // are appended to a fresh backup file for the next initialization.
                        transferLogRecord(json);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static boolean isPairedCert() {
        return new IMSAction(mContext).isPairedCert();
    }


    static {
        // native library
        System.loadLibrary("sm9");
        // Both libraries load when the class initializes, before any native method or getter can
        // run.
        System.loadLibrary("InfosecMSSL");
        // Security.insertProviderAt uses 1-based positions and places the provider last when 99
        // exceeds the installed count. It returns -1 and changes nothing if a provider with the
        // same name is already installed.
        Security.insertProviderAt(new InfosecProvider(), 99);
    }
}

/*
 * Builds request parameter maps for device initialisation and app-id checks, and turns the
 * server's JSON replies into Result objects, with each "...Begin" method producing a request and a
 * matching "...Final" method reading the reply. Every reply goes through checkResponseData, which
 * treats only result code "000000" as success. initOnLineFinal decodes the Base64 configuration
 * fields of a successful reply and stores them in the default SharedPreferences. The many getters
 * read those values back and return 0, false, null or "" until that has run. A cache map and the
 * latest Result live only in memory, and initLogger attaches a JSON file handler to the SDK-wide
 * logger.
 */
package cn.com.brivotia.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;
import cn.com.brivotia.mobile.android.log.JSONFormatter;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAction {

    /**
     * Used for both preference stores and the log directory; protected so that subclasses reach it
     * through the helpers below.
     */
    protected Context context;
    /**
     * Untyped in-memory store shared by readCacheData and writeCacheData; it is emptied only by
     * cleanCache and is not persisted.
     */
    private Map<String, Object> cacheMap;
    private Result latestResult;

    public IMSAction(Context context) {
        this.context = context;
        this.cacheMap = new HashMap<>();
    }

    /**
     * Holds the global settings written by initOnLineFinal; every getter in this class reads from
     * here.
     */
    protected SharedPreferences getGlobalSP() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each user id names its own private preferences file, so per-user data such as SEED_IDS in
     * the subclass never mixes between users.
     */
    protected SharedPreferences getUserSP(String user) {
        return context.getSharedPreferences(user, Context.MODE_PRIVATE);
    }

    <T> T readCacheData(String key) {
        // The cast is unchecked: a missing key gives null, and a value of the wrong type only
        // fails with ClassCastException where the caller assigns the result.
        return (T) cacheMap.get(key);
    }

    <T> void writeCacheData(String key, T value) {
        cacheMap.put(key, value);
    }

    /**
     * Maps a JSONException from checkResponseData to IE1008 with the raw reply as description; a
     * null reply never reaches the catch because checkResponseData returns IE1048 first.
     */
    protected Result commonFinal(JSONObject responseData) {
        try {
            return checkResponseData(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "操作失败:JSON异常", e);
            return new Result("IE1008", responseData.toString());
        }
    }

    /**
     * 检测返回的分割字段，只有返回码是正确的才继续
     */
    protected Result checkResponseData(JSONObject responseData) throws JSONException {
        Result result;
        // A null or empty object returns IE1048 before any field is read.
        if (responseData == null || responseData.length() <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", responseData);
            XLog.d("请求失败 responseData is null");
            return new Result("IE1048", "responseData is null");
        }
        // getString throws JSONException when "resultcode" is absent, so callers must catch it, as
        // commonFinal and the Final methods do.
        result = new Result(responseData.getString("resultcode"));
        // Only a failure code copies the server's "resultmsg" into the Result; without that key
        // the Result carries only its code.
        if (!TextUtils.equals("000000", result.getResultID())) {
            XLog.d("请求失败 resultID = " + result.getResultID());
            if (responseData.has("resultmsg"))
                result.setResultDesc(responseData.getString("resultmsg"));
        } else {
            XLog.d("请求成功");
        }

        return result;
    }

    public Map<String, String> initOnLineBegin() {
        Map<String, String> requestData = new HashMap<>();
        // Device fields are always sent; the three app fields are added only when
        // IMSSdk.isAppIndex is set.
        requestData.put("imei", Util.getIdentifier(IMSSdk.mContext));
        requestData.put("deviceName", Build.DEVICE);
        requestData.put("deviceVersion", "Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
        requestData.put("deviceType", "2");
        if (IMSSdk.isAppIndex) {
            requestData.put("appType", "android");
            requestData.put("appPack", IMSSdk.mContext.getPackageName());
            requestData.put("s_appid", IMSSdk.appIDentifier);
        }
        return requestData;
    }

    private String parseStringData(String s){
        // Decodes without line wrapping and builds the text with the platform default charset; an
        // empty input gives "", and invalid Base64 throws IllegalArgumentException, which no
        // caller here catches.
        return new String(Base64.decode(s, Base64.NO_WRAP));
    }

    private int parseIntData(String s){
        String decoded = new String(Base64.decode(s, Base64.NO_WRAP));
        // Empty decoded text gives 0; for example "MTU=" decodes to "15" and returns 15, while
        // non-numeric text throws NumberFormatException, which the JSONException handler in
        // initOnLineFinal does not catch.
        return TextUtils.isEmpty(decoded) ? 0 : Integer.parseInt(decoded);
    }

    private long parseLongData(String s){
        String decoded = new String(Base64.decode(s, Base64.NO_WRAP));
        // Same as parseIntData but parses a long, for values such as the upload size that may
        // exceed int range.
        return TextUtils.isEmpty(decoded)? 0 : Long.parseLong(decoded);
    }

    /**
     * A failure code is returned unchanged and preferences stay untouched; on success optString
     * yields "" for any absent key, so a missing field is stored as 0 or "".
     */
    Result initOnLineFinal(JSONObject responseData) {
        Result result = null;
        String digitalSignAvailableS;
        String digitalCertAvailableS;
        String pdfAvailableS; //是否支持PDF
        String otpAvailableS; //是否支持动态口令
        String certAlgorithmS;  //证书签名算法
        String certKeyLengthS;  //证书密钥长度
        String appForceUpdateS; //App是否强制升级
        String signCodeExpireMillSecondsS;  //签名吗超时时间ms
        String qrCodeExpireMillSecondsS;  //二维码超时时间ms
        String signCodeLengthS; //签名吗长度
        String apiCheckTypeS;  //api校验方式
        String osMaxPcNumS;  //同一操作系统下PC端最大允许登录数量
        String isCollaborativeS;  //是否启用双因子协同认证
        String qrCertFirstS;  //二维码登录优先级
        String baseDNS; // userId的基dn
        String appIndexS; // appIndex
        String appSepS; // appSep
        String genP10ByServerS; // 证书申请时是否服务端生成P10
        String clientRegisterEnableS; // 是否开启客户端注册
        String netsealImageSizeS; // 印章图片裁剪大小
        String fileUploadPdfSizeS; // 文件上传
        String isPairedCertS; //是否启用配对证书
        String collaborativeModeS;    //协同模式
        String pdfSignModeS;   //PDF签署模式:0-本地签署;1-服务端签署
        String signWithTokenModeS;    //带证书私钥的签名模式
        String otpLengthS;  //动态口令长度
        try {
            result = checkResponseData(responseData);
            if (TextUtils.equals("000000", result.getResultID())) {
                pdfAvailableS = responseData.optString("A01");
                digitalCertAvailableS = responseData.optString("A02");
                digitalSignAvailableS = responseData.optString("A03");
                otpAvailableS = responseData.optString("A04");
                certAlgorithmS = responseData.optString("A05");
                certKeyLengthS = responseData.optString("A06");
                appForceUpdateS = responseData.optString("A07");
                signCodeExpireMillSecondsS = responseData.optString("A08");
                signCodeLengthS = responseData.optString("A09");
                qrCodeExpireMillSecondsS = responseData.optString("A10");
                isCollaborativeS = responseData.optString("A11");
                apiCheckTypeS = responseData.optString("A14");
                osMaxPcNumS = responseData.optString("A15");
                qrCertFirstS = responseData.optString("A21");
                baseDNS = responseData.optString("A23");
                appIndexS = responseData.optString("A25");
                appSepS = responseData.optString("A26");
                genP10ByServerS = responseData.optString("A20");
                clientRegisterEnableS = responseData.optString("A19");
                netsealImageSizeS = responseData.optString("A17");
                fileUploadPdfSizeS = responseData.optString("A16");
                isPairedCertS = responseData.optString("A18");
                collaborativeModeS = responseData.optString("A12");
                pdfSignModeS = responseData.optString("A13");
                signWithTokenModeS = responseData.optString("A24");
                otpLengthS = responseData.optString("A27");

                // The algorithm and key length are decoded to text first; the key length is then
                // turned into a number by its own rule below rather than by parseIntData.
                certAlgorithmS = parseStringData(certAlgorithmS);
                certKeyLengthS = parseStringData(certKeyLengthS);

                int genP10ByServer = parseIntData(genP10ByServerS);
                int clientRegisterEnable = parseIntData(clientRegisterEnableS);
                int appForceUpdate = parseIntData(appForceUpdateS);
                // The text "SM3withSM2" maps to 256, empty text to 0, and anything else is parsed,
                // so "2048" gives 2048.
                int certKeyLength = "SM3withSM2".equals(certKeyLengthS) ? 256 : (TextUtils.isEmpty(certKeyLengthS) ? 0 : Integer.parseInt(certKeyLengthS));
                int qrCertFirst = parseIntData(qrCertFirstS);
                int signCodeExpireMillSeconds = parseIntData(signCodeExpireMillSecondsS);
                int qrCodeExpireMillSeconds = parseIntData(qrCodeExpireMillSecondsS);
                int signCodeLength = parseIntData(signCodeLengthS);
                int apiCheckType = parseIntData(apiCheckTypeS);
                int osMaxPcNum = parseIntData(osMaxPcNumS);
                int isCollaborative = parseIntData(isCollaborativeS);
                int pdfAvailable = parseIntData(pdfAvailableS);
                int digitalCertAvailable = parseIntData(digitalCertAvailableS);
                int digitalSignAvailable = parseIntData(digitalSignAvailableS);
                int otpAvailable = parseIntData(otpAvailableS);
                int netsealImageSize = parseIntData(netsealImageSizeS);
                long fileUploadPdfSize = parseLongData(fileUploadPdfSizeS);
                int isPairedCert = parseIntData(isPairedCertS);
                int collaborativeMode = parseIntData(collaborativeModeS);
                int pdfSignMode = parseIntData(pdfSignModeS);
                int signWithTokenMode = parseIntData(signWithTokenModeS);

                baseDNS = parseStringData(baseDNS);
                appIndexS = parseStringData(appIndexS);
                // appIndex is replaced only in app-index mode with a non-empty value, and appSep
                // whenever it is non-empty; otherwise the earlier static values stay in place.
                if(IMSSdk.isAppIndex && !TextUtils.isEmpty(appIndexS))
                    IMSSdk.appIndex = appIndexS;
                appSepS = parseStringData(appSepS);
                if (!TextUtils.isEmpty(appSepS))
                    IMSSdk.appSep = appSepS;
                int otpLength = parseIntData(otpLengthS);

                // All settings go through one editor; apply() updates the in-memory preferences at
                // once, so the getters see the new values immediately while the disk write happens
                // later.
                SharedPreferences.Editor editor = getGlobalSP().edit();
                editor.putInt("IS_COLLABORATIVE", isCollaborative);
                editor.putInt("NETSEAL_IMAGE_SIZE", netsealImageSize);
                editor.putLong("FILE_UPLOAD_PDF_SIZE", fileUploadPdfSize);
                editor.putInt("OS_MAX_PC_NUM", osMaxPcNum);
                editor.putInt("API_CHECK_TYPE", apiCheckType);
                editor.putInt("QR_CODE_EXPIRE_MILLSECONDS", qrCodeExpireMillSeconds);
                editor.putInt("SIGN_CODE_EXPIRE_MILLSECONDS", signCodeExpireMillSeconds);
                editor.putInt("SIGN_CODE_LENGTH", signCodeLength);
                editor.putInt("APP_FORCE_UPDATE", appForceUpdate);
                // The key is spelled CERT_KEY_LENGTN here and in getCertKeyLength, so both must
                // change together.
                editor.putInt("CERT_KEY_LENGTN", certKeyLength);
                editor.putString("CERT_ALGORITHM", certAlgorithmS);
                editor.putInt("OTP_AVAILABLE", otpAvailable);
                editor.putInt("DIGITAL_SIGN_AVAILABLE", digitalSignAvailable);
                editor.putInt("DIGITAL_CERT_AVAILABLE", digitalCertAvailable);
                editor.putInt("PDF_AVAILABLE", pdfAvailable);
                editor.putInt("IS_PAIRED_CERT", isPairedCert);
                editor.putInt("COLLABORATIVE_MODE", collaborativeMode);
                editor.putInt("PDF_SIGN_MODE", pdfSignMode);
                editor.putInt("CLIENT_REGISTER_ENABLE", clientRegisterEnable);
                editor.putInt("GEN_P10_BY_SERVER", genP10ByServer);
                editor.putInt("QR_CERT_FIRST", qrCertFirst);
                editor.putString("BASE_DN", baseDNS);
                editor.putInt("SIGN_WITH_TOKEN_MODE", signWithTokenMode);
                editor.putInt("OTP_LENGTH", otpLength);
                editor.apply();
                // On success the Result is rebuilt from the code alone, dropping any description
                // checkResponseData set.
                result = new Result(responseData.getString("resultcode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:JSON异常", e);
            // A malformed or missing field returns IE1008 with the raw reply, and none of the
            // values are stored.
            return new Result("IE1008", responseData.toString());
        }
        return result;
    }

    /**
     * 测试APPID是否有效
     */
    public Map<String, String> testAppIdBegin() {
        Map<String, String> requestData = new HashMap<>();
        // Only the device identifier is sent to test whether the configured app id is valid.
        requestData.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return requestData;
    }

    public Map<String, String> verifyAppIdBegin() {
        // 64 fresh random bytes, Base64 encoded, make each request different and feed the key
        // derivation below.
        SecureRandom random = new SecureRandom();
        byte[] randomData = new byte[64];
        random.nextBytes(randomData);
        String base64Random = Base64.encodeToString(randomData, Base64.NO_WRAP);
        Map<String, String> requestData = new HashMap<>();
        requestData.put("appId", IMSSdk.appIDentifier);
        requestData.put("random", base64Random);
        requestData.put("ori", BuildConfig.VERSION_NAME_CODE);
        // The SM3 digest of appSecretKey followed by the random text is split at byte 16: the
        // first part and the remainder are the two key arguments for SM4-CBC, which encrypts
        // VERSION_NAME_CODE; getBytes uses the default charset.
        byte[] sk = new SM3().digest((IMSSdk.appSecretKey.concat(base64Random)).getBytes());
        requestData.put("data", Base64.encodeToString(new SM4().encryptCBC(BuildConfig.VERSION_NAME_CODE.getBytes(), Arrays.copyOf(sk, 16), Arrays.copyOfRange(sk, 16, sk.length)), Base64.NO_WRAP));
        return requestData;
    }

    /**
     * 检查证书的签名算法
     */
    public String getCertAlgorithm() {
        // Returns null until initOnLineFinal has stored an algorithm.
        return getGlobalSP().getString("CERT_ALGORITHM", null);
    }

    /**
     * 返回证书密钥长度
     * SM3withSM2 >> 256
     */
    public int getCertKeyLength() {
        return getGlobalSP().getInt("CERT_KEY_LENGTN", 0);
    }

    /**
     * 检查APP是否强制升级
     */
    public boolean isAppForceUpdate() {
        // Flags are stored as ints and only the value 1 counts as true, so the default 0 or any
        // other value reads as false; the other boolean getters follow the same rule.
        return 1 == getGlobalSP().getInt("APP_FORCE_UPDATE", 0);
    }

    /**
     * 签名码超时时间
     */
    public int getSignCodeExpireMillSeconds() {
        return getGlobalSP().getInt("SIGN_CODE_EXPIRE_MILLSECONDS", 0);
    }

    /**
     * 二维码超时时间
     */
    public int getQRCodeExpireMillSeconds() {
        return getGlobalSP().getInt("QR_CODE_EXPIRE_MILLSECONDS", 0);
    }

    /**
     * 印章图片裁剪大小
     */
    public int getSealerImageSize(){
        return getGlobalSP().getInt("NETSEAL_IMAGE_SIZE", 0);
    }

    /**
     * 判断是否支持双因子协同认证
     */
    public boolean isCollaborative() {
        return 1 == getGlobalSP().getInt("IS_COLLABORATIVE", 0);
    }

    public int getAPICheckType() {
        // Returns 0 before initialisation and after clearAPICheckType.
        return getGlobalSP().getInt("API_CHECK_TYPE", 0);
    }

    /**
     * 清除当前的获取API接口的验证方式
     */
    public void clearAPICheckType() {
        // Resets the value to 0, the same value a fresh install reads.
        SharedPreferences.Editor editor = getGlobalSP().edit();
        editor.putInt("API_CHECK_TYPE", 0);
        editor.apply();
    }

    /**
     * 获取最后一条操作结果
     */
    public Result getLatestResult() {
        // Held only in memory, so it is null until setLatestResult is called on this instance.
        return latestResult;
    }

    /**
     * 记录最后一条操作结果
     */
    public void setLatestResult(Result latestResult) {
        this.latestResult = latestResult;
    }

    /**
     * 是否支持证书
     */
    public boolean isCertAvailable() {
        return 1 == getGlobalSP().getInt("DIGITAL_CERT_AVAILABLE", 0);
    }

    /**
     * 是否支持数字签名
     */
    public boolean isSignAvailable() {
        return 1 == getGlobalSP().getInt("DIGITAL_SIGN_AVAILABLE", 0);
    }

    /**
     * 是否支持动态口令
     */
    public boolean isTokenAvailable(){
        return 1 == getGlobalSP().getInt("OTP_AVAILABLE", 0);
    }

    /**
     * 是否启用配对证书
     */
    public boolean isPairedCert(){
        return 1 == getGlobalSP().getInt("IS_PAIRED_CERT", 0);
    }

    /**
     * 是否支持服务端签署PDF
     */
    public boolean isServerPDFMode(){
        return 1 == getGlobalSP().getInt("PDF_SIGN_MODE", 0);
    }

    /**
     * 生成P10时是否使用服务端生成
     */
    public int genP10Model(){
        // Returns the raw stored int instead of a boolean, so values other than 0 and 1 reach the
        // caller unchanged.
        return getGlobalSP().getInt("GEN_P10_BY_SERVER", 0);
    }

    /**
     * 客户端注册功能是否开启
     */
    public boolean clientRegistEnable(){
        return 1 == getGlobalSP().getInt("CLIENT_REGISTER_ENABLE", 0);
    }

    /**
     * 是否支持PDF
     */
    public boolean isPDFAvailable() {
        return 1 == getGlobalSP().getInt("PDF_AVAILABLE", 0);
    }

    /**
     * 二维码签名登录优先级
     */
    public int getQRLoginPriority(){
        return getGlobalSP().getInt("QR_CERT_FIRST", 0);
    }

    /**
     * 获取动态口令长度
     */
    public int getOTPLength() {
        return getGlobalSP().getInt("OTP_LENGTH", 0);
    }

    /**
     * 获取证书base_dn
     */
    public String getBaseDN(){
        // Defaults to "" where getCertAlgorithm defaults to null, so callers need different empty
        // checks.
        return getGlobalSP().getString("BASE_DN", "");
    }

    /**
     * 获取协同类型
     */
    public boolean isInfosecCollaborative(){
        return 1 == getGlobalSP().getInt("COLLABORATIVE_MODE", 0);
    }

    /**
     * 获取带证书私钥的签名模式
     */
    public int getSignAndTokenMode() {
        return getGlobalSP().getInt("SIGN_WITH_TOKEN_MODE", 0);
    }

    void cleanCache() {
        // Clears only the in-memory cache; the stored settings and latestResult are kept.
        cacheMap.clear();
    }

    /**
     * 初始化Logger
     */
    public void initLogger() {
        try {
            // Logger.getLogger returns the same named logger on every call, and each call here
            // adds one more FileHandler to it.
            IMSSdk.mLogger = Logger.getLogger(IMSSdk.IMSSDK_LOG_NAME);
            File downloadDir;
            // Android Q and later use the app's own external Downloads directory; M to P use the
            // public Downloads only when write permission is granted and fall back to internal
            // storage; older releases use the public Downloads directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                } else {
                    downloadDir = context.getFilesDir();
                }
            } else {
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            // The append flag keeps earlier records in the file; on IOException the logger is
            // still assigned but has no file handler.
            FileHandler fileHandler = new FileHandler(new File(downloadDir, "IMSSDK_LOG.txt").getPath(), true);
            fileHandler.setFormatter(new JSONFormatter());
            IMSSdk.mLogger.addHandler(fileHandler);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void initNative(@NonNull String appId) {
        // The static context is set first because initializationNative and the request builders,
        // such as initOnLineBegin, read IMSSdk.mContext.
        IMSSdk.mContext = context;
        IMSSdk.initializationNative(IMSSdk.mContext, appId);
    }
}

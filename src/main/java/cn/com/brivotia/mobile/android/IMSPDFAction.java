package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds request parameter maps for PDF seal and signature exchanges with a server, and reads the
 * server's JSON replies. Methods ending in Begin check their input and return a parameter map; on
 * failure they return null after storing an error code through setLatestResult. Methods ending in
 * Final return a Result directly. Each reply passes through checkResponseData first, and
 * processing continues only when the result ID is "000000". The collaborative pair must run in
 * order: collaborateSignPre caches a key label and a session, and collaborateSignBegin reads both
 * back.
 */
public class IMSPDFAction extends IMSAction {

    /**
     * Gives certificate existence checks, certificate fields by index, and the encoded certificate
     * string for a user.
     */
    private IMSCertAction imsCertAction;
    /**
     * Does the on-device signing used by signBegin.
     */
    private IMSSignAction imsSignAction;
    /**
     * Native bridge for the collaborative key, session and final-signature steps, and for
     * server-side signing in signServerBegin.
     */
    private Jointer jointer;

    /**
     * Both helper actions share the caller's context. The native bridge is created without one.
     */
    public IMSPDFAction(Context context) {
        super(context);
        imsCertAction = new IMSCertAction(context);
        imsSignAction = new IMSSignAction(context);

        jointer = new Jointer();
    }

    /**
     * 协同签名开始
     */
    public Map<String, String> collaborateSignBegin(@NonNull String userName,
                                                    @NonNull String random,
                                                    @NonNull String business,
                                                    JSONObject response) {
        // This is the second collaborative step and depends on HOMO_KEY_LABEL and
        // COLLABORATE_SESSION, which an earlier collaborateSignPre call stored. Empty arguments
        // fail with IE1013 before the response is looked at.
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(business)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        try {
            // A failed server reply is stored unchanged as the latest result, so the caller sees
            // the server's own code instead of a local one.
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                setLatestResult(responseResult);
                return null;
            }

            // Reads the values cached by collaborateSignPre. The label is 0 when Infosec
            // collaborative mode was off during that step, because the label is cached either way.
            long label = (long) readCacheData("HOMO_KEY_LABEL");
            byte[] session = (byte[]) readCacheData("COLLABORATE_SESSION");
            String data = response.getString("data");
            // The debug dump Base64-encodes the session, so it is skipped when the session is null
            // or empty.
            if (null != session && session.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signFinalNative" + Arrays.toString(new String[]{userName, null, String.valueOf(label), random, Base64.encodeToString(session, Base64.NO_WRAP), data}));
                }
            }
            // Joins the cached session, the caller's random and the server's "data" string into
            // the final signature text.
            String finalSign = jointer.signFinalNative(userName, null, label, random, session, data, true);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = " + finalSign);
            }

            // 删除同态密钥
            if (isInfosecCollaborative() && 0 != label) {
                // This runs before the empty-signature check, so the key is released whether or
                // not the join worked. A label of 0 means no key was made, so there is nothing to
                // delete.
                jointer.deleteHomoKeyNative(label);
            }

            // An empty joined signature stops the flow with IE1048. No parameter map is built.
            if (TextUtils.isEmpty(finalSign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:合成签名失败", new String[]{userName, random, String.valueOf(label), String.valueOf(session), business});
                setLatestResult(new Result("IE1048"));
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);
            // The public key's algorithm name (for example "RSA" for an RSA key) goes to the
            // server as signalg. An empty name gives IE1047.
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            // The outgoing "random" field carries the business argument. The random argument was
            // only used in the native join above.
            params.put("random", business);
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
            params.put("data", finalSign);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * 协同签名第一步
     */
    public Map<String, String> collaborateSignPre(@NonNull String userName,
                                                  JSONObject response) {
        try {
            // The server's reply to this first step carries a Base64 random hash under "data". It
            // is decoded below before the native init call.
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                setLatestResult(responseResult);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> params = new HashMap<>();

            String randomHash = response.getString("data");
            long label = 0;
            // The label stays 0 unless Infosec collaborative mode is on. It is still cached, so
            // collaborateSignBegin always finds an entry after this point.
            if (isInfosecCollaborative()) {
                label = jointer.createHomoKeyNative(1024);
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.createHomoKeyNative" + label);
                }
            }
            writeCacheData("HOMO_KEY_LABEL", label);

            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signHashInitNative" + Arrays.toString(new String[]{String.valueOf(label), randomHash}));
            }
            // The native init receives the label and the decoded hash bytes and returns two
            // arrays. Index 0 is the session, kept only on the device. Index 1 is the init data,
            // sent to the server.
            byte[][] signInit = jointer.signHashInitNative(label, Base64.decode(randomHash, Base64.NO_WRAP));
            byte[] session = signInit[0];
            byte[] signInitData = signInit[1];
            if (IMSSdk.enableDebugLog) {
                if (null != session && session.length > 0) {
                    XLog.d("jointer.signPlainInitNative, session = " + Base64.encodeToString(session, Base64.NO_WRAP));
                }
                if (null != signInitData && signInitData.length > 0) {
                    XLog.d("jointer.signPlainInitNative, signInitData = " + Base64.encodeToString(signInitData, Base64.NO_WRAP));
                }
            }
            // The session must be cached before the caller sends the map. The later
            // collaborateSignBegin call reads it back to finish the signature.
            writeCacheData("COLLABORATE_SESSION", session);

            params.put("username", userName);
            // Only the init data leaves the device, Base64 without line breaks. The session stays
            // in the cache.
            params.put("initdata", Base64.encodeToString(signInitData, Base64.NO_WRAP));

            // OTP码
            InfosecOTP infosecOTP = new InfosecOTP();
            // The OTP seed is looked up under the user name followed by "_COLLABORATIVE_OTP_SEED".
            // Time is passed as Unix seconds from the device clock, so the code depends on that
            // clock.
            String num = infosecOTP.getOTP(userName + "_" + "COLLABORATIVE_OTP_SEED", userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60);
            params.put("num", num);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * 获取PDF摘要开始
     */
    public Map<String, String> digestBegin(@NonNull String userName,
                                           @NonNull String random,
                                           int type,
                                           @NonNull String fileHash,
                                           int page,
                                           Rect pos,
                                           @NonNull String reason) {
        // Rejects a type outside 0 to 4, a page below 1, a missing rectangle, and any rectangle
        // whose top is not greater than its bottom or whose right is not greater than its left.
        // For example, left 100, top 700, right 300, bottom 600 passes (height 100, width 200). A
        // rectangle with top 600 and bottom 700 fails.
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(fileHash)
                || TextUtils.isEmpty(reason)
                || type < 0
                || type > 4
                || page <= 0
                || pos == null
                || pos.top - pos.bottom <= 0
                || pos.right - pos.left <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:参数不合法", new String[]{userName, random, String.valueOf(page), reason});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The certificate's presence is checked first, so a missing user gets IE1005 before
        // getCert is reached.
        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:证书不存在", new String[]{userName, random, String.valueOf(page), reason});
            setLatestResult(new Result("IE1005"));
            return null;
        }

        InfosecCert infosecCert = new InfosecCert();
        X509Certificate cert = infosecCert.getCert(userName);
        String algorithm = cert.getSigAlgName(); // SHA256withRSA,SM3withSM2
        String digestAlg;
        // Only a signature algorithm name ending in "RSA" or "rsa" supplies its own digest, taken
        // as the text before "with": "SHA256withRSA" gives "SHA256". Any other name, an empty one
        // included, falls back to "SM3".
        if (!TextUtils.isEmpty(algorithm)
                && (algorithm.endsWith("RSA") || algorithm.endsWith("rsa"))) {
            digestAlg = algorithm.split("with")[0];
        } else {
            digestAlg = "SM3";
        }

        String cert64 = null;
        // If encoding fails, the error code is recorded here and cert64 stays null. The empty
        // check below then returns null.
        try {
            cert64 = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:无法解析证书", cert.getSubjectDN());
            setLatestResult(new Result("IE1013"));
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(cert64)) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("digestalg", digestAlg);
        params.put("random", random);
        params.put("cert", cert64);
        params.put("fileHash", fileHash);
        params.put("reason", reason);
        // The rectangle is sent as left@bottom@right@top. The example above becomes
        // "100@600@300@700".
        params.put("pos", String.valueOf(pos.left) + "@" + pos.bottom + "@" + pos.right + "@" + pos.top);
        params.put("username", userName);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        params.put("page", String.valueOf(page));
        // companyid repeats the user name. No separate company value is taken here.
        params.put("companyid", userName);

        if (type != 0) { // 0=默认
            // A non-zero type is padded with "00", so type 3 is sent as "003". Type 0 leaves the
            // field out.
            params.put("stampertype", "00" + type);
        }
        return params;
    }

    /**
     * 获取URL开始
     */
    public Map<String, String> fileURLBegin(@NonNull String userName,
                                            @NonNull String random) {
        // Both values must be non-empty. The map then fixes business to "infosec" and repeats the
        // user name as companyid.
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(random)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:参数不合法", new String[]{userName, random});
            XLog.d("获取URL失败:参数不合法" + Arrays.toString(new String[]{userName, random}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("companyid", userName);
        params.put("random", random);
        params.put("business", "infosec");
        return params;
    }

    /**
     * 获取URL结束
     */
    public Result fileURLFinal(JSONObject response) {
        try {
            // A failed reply is returned as it is. Nothing is stored with setLatestResult in this
            // Final method.
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                return responseResult;
            }

            String pdfurl = response.getString("pdfurl");
            JSONObject data = new JSONObject();
            // The download address is the current host plus "/MAuthServer/" plus the server's
            // relative pdfurl. The result is packed with fileHash into a JSON string.
            data.put("url", IMSSdk.networkInterface.getExactHost() + "/MAuthServer/" + pdfurl);
            data.put("fileHash", response.getString("fileHash"));
            // "random" is copied only when the reply has it. A missing pdfurl, fileHash or
            // resultcode raises JSONException instead.
            if (response.has("random")) {
                data.put("random", response.optString("random"));
            }
            XLog.d("获取URL成功");
            // The Result keeps the server's own resultcode and holds the JSON text built above as
            // its data.
            return new Result(response.getString("resultcode"), data.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:JSON异常", e);
            XLog.d("获取URL失败:JSON异常" + e);
            // On a parse failure the raw reply text goes back with IE1008 so the caller can
            // inspect it.
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 读取签章图片并进行Base64编码
     * 图片不存在时,若isSecondary为true,错误码为IE1064;否则为IE1032
     */
    public String formatSealer(@NonNull File sealerFile,
                               boolean isSecondary) {
        // Null is checked even though the parameter is annotated @NonNull, because that annotation
        // is not enforced at run time.
        if (sealerFile == null || !sealerFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片不存在", "");
            XLog.d("上传本地文件失败:签章图片不存在");
            if (isSecondary) {
                setLatestResult(new Result("IE1064"));
            } else {
                setLatestResult(new Result("IE1032"));
            }
            return null;
        }

        try {
            // The whole image is read into memory in 2 KB chunks. The loop stops at the first read
            // that returns no bytes.
            FileInputStream fis = new FileInputStream(sealerFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int length = 0;
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            fis.close();
            String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            // The limit is the stored NETSEAL_IMAGE_SIZE times 1024, compared with the Base64
            // length, not the raw byte count. A setting of 100 allows 102400 characters, about
            // 76800 raw bytes, since Base64 turns each 3 bytes into 4 characters. With no stored
            // setting the limit is 0, so any non-empty image gets IE1051.
            int imageSize = getGlobalSP().getInt("NETSEAL_IMAGE_SIZE", 0) * 1024;
            if (imageSize < base64.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片过大", base64);
                XLog.d("上传本地文件失败:签章图片过大" + base64);
                setLatestResult(new Result("IE1051"));
                return null;
            }
            return base64;
        } catch (IOException e) {
            // Read errors report IE1032 whatever isSecondary is. Only the missing-file case tells
            // primary and secondary images apart.
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片解析失败", e);
            XLog.d("上传本地文件失败:签章图片解析失败" + e);
            setLatestResult(new Result("IE1032"));
            return null;
        }
    }

    /**
     * 本地文件上传开始
     */
    public Map<String, String> randomFromFileBegin(@NonNull String userName,
                                                   @NonNull File uploadFile) {
        // An empty user name or a missing file gives IE1013.
        if (TextUtils.isEmpty(userName)
                || !uploadFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, uploadFile.getPath()});
            XLog.d("上传本地文件失败:参数不合法" + Arrays.toString(new String[]{userName, uploadFile.getPath()}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String extension = null;
        try {
            // The path is URL-encoded before its extension is taken, unlike verifyPDFBegin, which
            // passes the raw path. If encoding fails, extension stays null.
            extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(uploadFile.getPath(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        // Only files whose extension maps to "application/pdf" go on. Any other type, or an
        // unknown one, gives IE1013.
        if (!TextUtils.equals("application/pdf", mimeType)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, uploadFile.getPath()});
            XLog.d("上传本地文件失败:非PDF文件" + Arrays.toString(new String[]{userName, uploadFile.getPath()}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String encodeFile = null;
        try {
            // The full file is read into memory in 1 KB chunks and then Base64-encoded as a single
            // string.
            FileInputStream fis = new FileInputStream(uploadFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            fis.close();
            byte[] bytes = bos.toByteArray();
            encodeFile = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            XLog.d("上传本地文件失败:IO读写异常" + e);
            setLatestResult(new Result("IE1015", e));
            return null;
        }

        // The stored FILE_UPLOAD_PDF_SIZE, in units of 1024, bounds the Base64 length. With no
        // setting the bound is 0. An empty file also ends here, because its encoding is empty, and
        // it gets the same IE1052 code as an oversized one.
        long maxPdfSize = getGlobalSP().getLong("FILE_UPLOAD_PDF_SIZE", 0) * 1024;
        if (TextUtils.isEmpty(encodeFile) || maxPdfSize < encodeFile.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", encodeFile);
            XLog.d("上传本地文件失败:PDF文件过大" + encodeFile);
            setLatestResult(new Result("IE1052"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("businesscode", "infosec");
        // Only the file's base name is sent. The directory part of the path stays on the device.
        params.put("filename", uploadFile.getName());
        params.put("file", encodeFile);
        return params;
    }

    /**
     * On success the Result carries the server's "random" string as its data. A reply missing it
     * gives IE1008 with the raw reply.
     */
    public Result randomFromFileFinal(JSONObject response) {
        try {
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                return responseResult;
            }
            String random = response.getString("random");
            XLog.d("上传本地文件成功");
            return new Result(response.getString("resultcode"), random);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:JSON异常", e);
            XLog.d("上传本地文件失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * 二维码场景随机数
     */
    public String randomFromQR(String qrData) {
        if (TextUtils.isEmpty(qrData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:参数不合法" + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The pipe is escaped because split takes a regular expression. Java's split drops
        // trailing empty fields, so "a|b|" yields two parts and is rejected, while "a|R1|c" yields
        // R1.
        String[] parts = qrData.split("\\|");
        if (parts.length < 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:二维码不合法" + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        return parts[1];
    }

    /**
     * 下载注册印章开始
     */
    public Map<String, String> registedSealerURLBegin(@NonNull String userName, int stamperType) {
        // Stamp type must be 0 to 4. Zero means no type is sent, as in the field below.
        if (TextUtils.isEmpty(userName)
                || stamperType < 0
                || stamperType > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:参数不合法", new String[]{userName});
            XLog.d("下载签章失败:参数不合法" + Arrays.toString(new String[]{userName, String.valueOf(stamperType)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:证书不存在", new String[]{userName});
            XLog.d("下载签章失败:证书不存在" + userName);
            setLatestResult(new Result("IE1005"));
            return null;
        }

        // Certificate field 0 goes out as identification. The field comes from imsCertAction after
        // the existence check above.
        String certField = imsCertAction.getCertField(userName, 0);
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("identification", certField);
        if (stamperType != 0) { // 0=未指定印章类型
            // A non-zero type is sent as "00" followed by the digit, for example 2 becomes "002".
            params.put("stampertype", "00" + stamperType);
        }
        return params;
    }

    /**
     * 下载注册印章结束
     */
    public Result registedSealerURLFinal(JSONObject response) {
        try {
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                return responseResult;
            }
            XLog.d("下载签章成功");
            // A success reply must contain stamperImg, which becomes the Result data. Otherwise
            // the JSON catch returns IE1008.
            return new Result(response.getString("resultcode"), response.getString("stamperImg"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:JSON异常", e);
            XLog.d("下载签章失败:JSON异常" + e);
            return new Result("IE1008", response.toString());
        }
    }


    /**
     * 签名开始
     */
    public Map<String, String> signBegin(@NonNull String userName,
                                         @NonNull String hashText,
                                         @NonNull String randomHash,
                                         JSONObject response) {
        // All three strings must be non-empty before the server reply is even checked.
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(hashText)
                || TextUtils.isEmpty(randomHash)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        try {
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                setLatestResult(responseResult);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            // The map's "random" is the caller's randomHash. The server's "data" value is used
            // only as signing input.
            params.put("random", randomHash);
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));

            String randomBase64 = response.getString("data");
            // Certificate field 8 picks the signing path. Text containing "SM3" or "sm3" goes
            // through signHash with an explicit "SM3" digest. Anything else uses the plain sign
            // call.
            String signAlg = imsCertAction.getCertField(userName, 8);
            // The server's random arrives as Base64 and is decoded to bytes before being handed to
            // the local signer together with hashText.
            byte[] randomByte = Base64.decode(randomBase64, Base64.NO_WRAP);
            String sign;
            if (signAlg.contains("SM3")
                    || signAlg.contains("sm3")) {
                sign = imsSignAction.signHash(userName, hashText, randomByte, 0, "SM3");
            } else {
                sign = imsSignAction.sign(userName, hashText, randomByte, 0);
            }
            // An empty signature from either path gives IE1007. The server's result ID is logged
            // for tracing.
            if (TextUtils.isEmpty(sign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", responseResult.getResultID());
                setLatestResult(new Result("IE1007"));
                return null;
            }
            params.put("data", sign);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    public Result signFinal(JSONObject response) {
        try {
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                return responseResult;
            }

            // The server's url is appended straight to the host, with no "/MAuthServer/" prefix as
            // in fileURLFinal.
            String url = response.getString("url");
            JSONObject data = new JSONObject();
            data.put("url", IMSSdk.networkInterface.getExactHost() + url);
            data.put("fileHash", response.getString("fileHash"));
            // Here "random" is required. Its absence raises JSONException and returns IE1008,
            // while fileURLFinal treats the field as optional.
            data.put("random", response.getString("random"));
            return new Result(response.getString("resultcode"), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON异常", e);
            return new Result("IE1008", response.toString());
        }
    }

    /**
     * Server侧签名开始
     */
    public Map<String, String> signServerBegin(@NonNull String userName,
                                               @NonNull String hashText,
                                               @NonNull String randomHash,
                                               JSONObject response) {
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(hashText)
                || TextUtils.isEmpty(randomHash)) {
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        try {
            Result responseResult = checkResponseData(response);
            if (!TextUtils.equals("000000", responseResult.getResultID())) {
                setLatestResult(responseResult);
                return null;
            }

            InfosecCert infosecCert = new InfosecCert();
            X509Certificate cert = infosecCert.getCert(userName);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", userName);
                setLatestResult(new Result("IE1047"));
                return null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            params.put("random", randomHash);
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));

            // The server's random stays Base64 text here. The native call receives it undecoded,
            // unlike the byte array used in signBegin.
            String randomBase64 = response.getString("data");
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative" + Arrays.toString(new String[]{userName, hashText, randomBase64}));
            }
            // The native bridge signs using the user name, hashText and server random. An empty
            // result gives IE1007 below.
            String sign = jointer.doSignForServerNative(userName, null, hashText, randomBase64);
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative, signData = " + sign);
            }

            if (TextUtils.isEmpty(sign)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", responseResult.getResultID());
                setLatestResult(new Result("IE1007"));
                return null;
            }
            params.put("data", sign);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
            setLatestResult(new Result("IE1008"));
            return null;
        }
    }

    public Map<String, String> uploadSealerBegin(@NonNull String userName,
                                                 @NonNull String imageBase64,
                                                 @NonNull String imageFileSigned,
                                                 int stamperType,
                                                 @NonNull String companyName) {
        // The image, its signature and the user name must be non-empty, and the stamp type must be
        // 0 to 4. Otherwise the result is IE1013.
        if (TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(imageBase64)
                || TextUtils.isEmpty(imageFileSigned)
                || stamperType < 0
                || stamperType > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:参数不合法", new String[]{userName, imageBase64, imageFileSigned, String.valueOf(stamperType)});
            XLog.d("上传签章失败:参数不合法" + Arrays.toString(new String[]{userName, imageBase64, imageFileSigned, String.valueOf(stamperType)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (!imsCertAction.certExist(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:证书不存在", new String[]{userName, imageBase64, imageFileSigned, String.valueOf(stamperType)});
            XLog.d("上传签章失败:证书不存在" + Arrays.toString(new String[]{userName, imageBase64, imageFileSigned, String.valueOf(stamperType)}));
            setLatestResult(new Result("IE1005"));
            return null;
        }

        // The user's certificate comes from imsCertAction as a ready string and is sent unchanged
        // under "cert".
        String cert64 = imsCertAction.getCertString(userName);

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // companyname is optional. An empty value leaves the field out entirely.
        if (!TextUtils.isEmpty(companyName)) {
            params.put("companyname", companyName);
        }
        params.put("cert", cert64);
        params.put("picdata", imageBase64);
        if (stamperType != 0) { // 0=未指定印章类型
            // The type is padded to three characters, so 4 is sent as "004". Zero omits the field.
            params.put("stampertype", "00" + stamperType);
        }
        params.put("picsignature", imageFileSigned);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }


    /**
     * Reply handling is left entirely to the inherited commonFinal.
     */
    public Result uploadSealerFinal(JSONObject response) {
        return commonFinal(response);
    }

    public Map<String, String> verifyPDFBegin(String userName, File uploadFile) {
        if (TextUtils.isEmpty(userName)
                || !uploadFile.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", new String[]{userName, uploadFile.getPath()});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The extension is taken from the raw path. A PDF mime type is required, just as in
        // randomFromFileBegin.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uploadFile.getPath());
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (!TextUtils.equals("application/pdf", mimeType)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{userName, uploadFile.getPath()});
            setLatestResult(new Result("IE1013"));
            return null;
        }

        String encodeFile = null;
        try {
            FileInputStream fis = new FileInputStream(uploadFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            fis.close();
            byte[] bytes = bos.toByteArray();
            encodeFile = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            setLatestResult(new Result("IE1015", e));
            return null;
        }

        // The same FILE_UPLOAD_PDF_SIZE bound applies to the Base64 length. A missing setting, or
        // an empty file, gives IE1052.
        long maxPdfSize = getGlobalSP().getLong("FILE_UPLOAD_PDF_SIZE", 0) * 1024;
        if (TextUtils.isEmpty(encodeFile) || maxPdfSize < encodeFile.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", encodeFile);
            setLatestResult(new Result("IE1052"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("signedpdfinhex", encodeFile);
        // filelength is the Base64 length, not the file size. A 3000-byte PDF encodes to 4000
        // characters, so "4000" is sent.
        params.put("filelength", String.valueOf(encodeFile.length()));
        return params;
    }

    /**
     * Like uploadSealerFinal, this passes the reply straight to the inherited commonFinal.
     */
    public Result verifyPDFFinal(JSONObject response) {
        return commonFinal(response);
    }
}

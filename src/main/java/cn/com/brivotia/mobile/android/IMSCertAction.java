/*
 * Wraps certificate operations for an app: requesting, importing, querying, deleting and using
 * certificates, including collaborative keys split between device and server. Most server-backed
 * operations come in pairs. A Begin method checks its input and returns a parameter map for the
 * caller to send, or returns null after storing an error with setLatestResult. The matching Final
 * method checks the server's JSON and continues only when the result ID is "000000". The
 * collaborative flows pass state between steps through the inherited cache, so they must run in
 * order: collaborateP10Begin, then collaborateCertBegin, then collaborateCertFinal; or
 * associateRequestCertOptimizeBegin or collaborateP10ByServerBegin, then
 * collaborateCertByServerBegin, then collaborateCertFinal. Local operations such as PIN change,
 * deletion, encryption and envelopes call InfosecCert, Jointer or InfosecSign directly and return
 * their results unchanged.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on IMSAction for the shared pieces: the result slot (setLatestResult), the step cache
 * (writeCacheData/readCacheData), response checks (commonFinal/checkResponseData) and
 * configuration such as algorithm, key length, base DN and collaboration mode.
 */
public class IMSCertAction extends IMSAction {

    /**
     * Handles the locally stored certificates: P10 creation, import, lookup, PIN handling,
     * deletion and certificate encryption and decryption. One instance serves every method of this
     * action.
     */
    private InfosecCert infosecCert;

    /**
     * Carries out the collaborative key operations. makeSignedEnvelop also changes its user and
     * PIN, so that state stays on this shared instance after the call returns.
     */
    private Jointer jointer;

    /**
     * The context goes to IMSAction. The helpers are created once here and reused for the whole
     * life of the action, so cached labels and keys stay tied to this instance.
     */
    public IMSCertAction(Context context){
        super(context);
        jointer = new Jointer();
        infosecCert = new InfosecCert();
    }

    /**
     * 获取服务器公钥start
     *
     * @param username 证书用户名
     * @param pin      证书密码
     * @param loginReq 登录认证数据
     * @return HashMap<String, String> 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> associateRequestCertOptimizeBegin(@NonNull String username, @NonNull String pin, String loginReq) {
        // 检查pin的长度参数合法性
        if (pin.length() >= 256) {
            // The PIN length limit is exclusive: a 255-character PIN passes and a 256-character
            // PIN gets IE1013. No key material has been generated yet when this rejection happens.
            XLog.d("获取服务器公钥失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The label names the generated key pair inside the native layer. The client public key is
        // what actually goes to the server.
        String pubKeyLable;
        String clientPubKey;
        // No server key is supplied here, so genHomoP10PubKeyNative is called with null. Only
        // elements 0 (label) and 1 (client public key) of its result are read, unlike
        // collaborateP10Begin, which also reads element 2.
        String finalPublicKey = null;
        // The debug log includes the PIN, but only when IMSSdk.enableDebugLog is on.
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{pin,finalPublicKey}));
        }
        String[] homoKeys =  jointer.genHomoP10PubKeyNative(pin, finalPublicKey);

        pubKeyLable = homoKeys[0];
        clientPubKey = homoKeys[1];
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable "+pubKeyLable);
            XLog.d("jointer.genHomoP10PubKeyNative clientPubKey "+clientPubKey);
        }
        // collaborateCertByServerBegin and collaborateCertFinal read this label back from the
        // cache. This call must therefore run before either of them, and a later call overwrites
        // the value.
        writeCacheData("PUB_KEY_LABEL", pubKeyLable);
        // The map holds only request fields. Sending it and obtaining the server's reply are up to
        // the caller.
        Map<String,String> param = new HashMap<>();
        param.put("username",username);
        // The device identifier from Util.getIdentifier is the same value that the DN-building
        // code puts after "@".
        param.put("imei",Util.getIdentifier(IMSSdk.mContext));
        param.put("cpub", clientPubKey);
        // TextUtils.isEmpty treats null and "" alike, so loginReq is left out of the map in both
        // cases.
        if (!TextUtils.isEmpty(loginReq)) {
            param.put("loginReq", loginReq);
        }
        return param;
    }

    /**
     * 证书申请start
     *
     * @param username 证书用户名
     * @param pin      证书密码
     * @return HashMap<String, String> 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> certBegin(@NonNull String username, @NonNull String pin) {
        // 检查username,pin的长度参数合法性
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pin) ) {
            // TextUtils.isEmpty also accepts null, so a null username or PIN is rejected here with
            // IE1013 despite the @NonNull annotations.
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:参数不合法", new String[]{username});
            XLog.d("证书申请失败:参数不合法" + Arrays.toString(new String[]{username}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // 检查pin的长度参数合法性
        if (pin.length() >= 256) {
            XLog.d("证书申请失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // Both values come from the IMSAction configuration. An empty algorithm name or a key
        // length of 0 stops the request before any key pair is generated.
        String signAlgoName = getCertAlgorithm();
        int keyLength = getCertKeyLength();
        if (TextUtils.isEmpty(signAlgoName) || 0 == keyLength) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:没有正确配置证书算法或者密钥长度", new String[]{username, signAlgoName, String.valueOf(keyLength)});
            XLog.d("证书申请失败:没有正确配置证书算法或者密钥长度" + Arrays.toString(new String[]{username, signAlgoName, String.valueOf(keyLength)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // If baseDN contains "CN=", the username is appended directly, so "O=Org,CN=" becomes
        // "O=Org,CN=alice@<id>". Otherwise ",CN=" is inserted, so "O=Org" becomes
        // "O=Org,CN=alice@<id>".
        String baseDN = getBaseDN();
        String dnString;
        if (!TextUtils.isEmpty(baseDN)) {
            if (baseDN.contains("CN=")) {
                dnString = baseDN.concat(username).concat("@");
            } else {
                dnString = baseDN.concat(",CN=").concat(username).concat("@");
            }
            // The app-index suffix is added only when isAppIndex is set and appIndex is non-empty,
            // giving "...@<id><appSep><appIndex>". An empty appIndex yields the same DN as having
            // isAppIndex off.
            if (IMSSdk.isAppIndex) {
                if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                    dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext));
                } else {
                    dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                }
            } else {
                dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext));
            }
        } else {
            // Without a base DN, the DN is only "alice@<id>", with the same optional app-index
            // suffix.
            if (IMSSdk.isAppIndex) {
                if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                    dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                } else {
                    dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext))
                            .concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                }
            } else {
                dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
            }
        }
        Map<String,String> param = new HashMap<>();
        param.put("username",username);
        // In paired mode, element 0 of the result is the P10 and element 1 is sent as
        // protectionpubkey. A null array or an empty P10 gives IE1002, and nothing is added to the
        // map in that case.
        if (isPairedCert()) {
            // 创建双证P10
            String[] p10Pair = infosecCert.createP10DoubleCert(dnString, pin, signAlgoName, keyLength);
            String p10 = p10Pair == null ? null : p10Pair[0];
            if (TextUtils.isEmpty(p10)) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败", new String[]{username, signAlgoName, String.valueOf(keyLength)});
                XLog.d("证书申请失败:生成P10失败" + Arrays.toString(new String[]{username, signAlgoName, String.valueOf(keyLength)}));
                setLatestResult(new Result("IE1002"));
                return null;
            }
            param.put("p10",p10);
            param.put("protectionpubkey",p10Pair[1]);
        } else {
            // 创建单证P10
            String p10 = infosecCert.createP10Native(dnString, pin, signAlgoName, keyLength, false);
            if (TextUtils.isEmpty(p10)) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败", new String[]{username, signAlgoName, String.valueOf(keyLength)});
                XLog.d("证书申请失败:生成P10失败" + Arrays.toString(new String[]{username, signAlgoName, String.valueOf(keyLength)}));
                setLatestResult(new Result("IE1002"));
                return null;
            }
            param.put("p10",p10);

        }
        // Reached only when a P10 was produced. Every failure path above returns null, so a partly
        // filled map is never returned.
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return param;
    }

    /**
     * 检查证书是否本地存在
     * @param username 证书用户名
     * @return 证书是否存在
     */
    public boolean certExist(@NonNull String username) {
            // Existence is whatever the native store reports for this username. deleteCert and
            // statusOnLineFinal both rely on this check.
            return  infosecCert.checkCertExist(username);
    }

    /**
     * 证书申请end
     *
     * @param username 证书用户名
     * @param pin      证书密码
     * @param jsonObj  服务器返回的JsonObject对象
     * @return Result 返回结果
     */
    public Result certFinal(@NonNull String username, @NonNull String pin, JSONObject jsonObj) {
            // commonFinal decides whether the response may be used. Its Result is also the object
            // returned on the error path.
            Result result = commonFinal(jsonObj);
            // Only a checked response whose result ID is "000000" goes on to import. Any other
            // result from commonFinal is returned unchanged.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            try {
                // The response must contain p7b. If it is missing, getString throws JSONException,
                // which yields IE1008 with the raw JSON as the description.
                String p7b = jsonObj.getString("p7b");
                // 导入证书
                boolean ret;
                // The paired import runs only when all three of p7dataenc, encprivatekey and
                // tempukey are present. If any one is missing, the code falls back to a single
                // import of p7b, and the other fields are ignored.
                if (jsonObj.has("p7dataenc") && jsonObj.has("encprivatekey") && jsonObj.has("tempukey")) {
                    // 双证
                    String p7dataenc = jsonObj.getString("p7dataenc");
                    String encprivatekey = jsonObj.getString("encprivatekey");
                    String tempukey = jsonObj.getString("tempukey");
                    ret = infosecCert.importDoubleCert(p7b, p7dataenc, encprivatekey, tempukey, username, pin);
                } else {
                    // 单证
                    ret = infosecCert.importCert(p7b, username);
                }
                // On success the returned code is the server's "resultcode" value, not a fixed
                // string. A failed import gives IE1003 whatever the server returned.
                XLog.d("证书申请结果 " + (ret ? jsonObj.getString("resultcode") : "IE1003"));
                return new Result(ret ? jsonObj.getString("resultcode") : "IE1003");
            } catch (JSONException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:JSON异常", e);
                XLog.d("证书申请失败:JSON异常" + e);
                return new Result("IE1008", jsonObj.toString());
            }
    }

    /**
     * 获取服务器加密证书start
     *
     * @param dn x509证书用户标识名称
     * @return 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> certForEnvelopBegin(@NonNull String dn) {
        // 检查dn参数合法性
        if (TextUtils.isEmpty(dn)) {
            // A null or empty DN is rejected before any map is built.
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书:参数不合法", new String[]{dn});
            XLog.d("获取服务器加密证书:参数不合法" + Arrays.toString(new String[]{dn}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The request carries only the DN and the device identifier.
        Map<String,String> param = new HashMap<>();
        param.put("dn",dn);
        param.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return param;
    }

    /**
     * 获取服务器加密证书end
     *
     * @param jsonObj 服务器返回的JsonObject对象
     * @return Result 返回结果
     */
    public Result certForEnvelopFinal(JSONObject jsonObj) {
            // Non-success results from commonFinal are passed back unchanged.
            Result result = commonFinal(jsonObj);
            if (!(TextUtils.equals("000000", result.getResultID()))) {
                return result;
            }
            // On success the same Result object is reused, and the receiver's encryption
            // certificate from "encCert" is placed in its description. A missing field gives
            // IE1008 instead.
            try {
                // 设置加密证书
                result.setResultDesc(jsonObj.getString("encCert"));
                XLog.d("获取服务器加密证书成功");
                return result;
            } catch (JSONException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取服务器加密证书:JSON异常", e);
                XLog.d("获取服务器加密证书:JSON异常" + e);
                return new Result("IE1008", jsonObj.toString());
            }
    }

    /**
     * 证书口令修改
     *
     * @param username 证书用户名
     * @param oldPin   证书旧密码
     * @param newPin   证书新密码
     * @return boolean 返回结果
     */
    public boolean changePIN(@NonNull String username, @NonNull String oldPin, @NonNull String newPin) {
        // Returns the native outcome directly. There are no length or emptiness checks here,
        // unlike the request methods.
        return infosecCert.changePINNative(username, oldPin, newPin);
    }

    /**
     * 清除证书信息
     *
     * @param username 指定的用户名
     * @return boolean 返回结果
     */
    public boolean clearCertData(@NonNull String username) {
        // Delegates directly to the native store and returns its boolean.
        return infosecCert.clearData(username);
    }

    /**
     * 协同签名证书申请start
     * @param username
     * @param pin
     * @return
     */
    public Map<String, String> collaborateCertBegin(@NonNull String username, @NonNull String pin, JSONObject jsonObject) {
        // Second step of the device-collaborative P10 flow. It consumes the label, homo key label,
        // session and request info that collaborateP10Begin cached, and it works only after that
        // call.
        try {
            // The server's reply to the first step is checked here, so a failure surfaces through
            // latestResult and a null return rather than as a returned Result.
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }
            // All cached values are read up front. They stay in the cache after this call, and
            // only the homo key is released below.
            String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
            long homoKeyLabel = (Long) readCacheData("HOMO_KEY_LABEL");
            byte [] session = (byte [])readCacheData("COLLABORATE_SESSION");
            byte [] p10ReqInfo = (byte [])readCacheData("P10_REQ_INFO");
            String finalPublicKey =  (String)readCacheData("FINAL_PUB_KEY");
            // 服务器返回协同签名数据
            String initData = jsonObject.getString("data");
            // The server's "data" field is combined with the cached session, the homo key label
            // and the PIN in signFinalNative. The session is logged only when present, so a null
            // array is never Base64-encoded.
            if(session != null && session.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signFinalNative" +
                            Arrays.toString(new String[]{pubKeyLable, String.valueOf(homoKeyLabel), pin, Base64.encodeToString(session, Base64.NO_WRAP), initData}));
                }
            }
            // 服务器返回协同签名后的随机数
            String signature =  jointer.signFinalNative(null, pubKeyLable, homoKeyLabel, pin, session, initData, true);

            // The signature logged here is the one that makeSM2P10Native later embeds in the final
            // P10.
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.signFinalNative finalSign = "+signature);
            }
            // This mirrors collaborateP10Begin, which creates a homo key only in Infosec
            // collaborative mode and caches 0 otherwise. Checking for a non-zero label means only
            // a key that was actually created is deleted.
            if (isInfosecCollaborative() && homoKeyLabel != 0) {
                // 释放协同密钥
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            // The request info is logged only when non-empty, for the same reason as the session
            // above.
            if(p10ReqInfo != null && p10ReqInfo.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.makeSM2P10Native" +
                            Arrays.toString(new String[]{ Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP), signature}));
                }
            }
            // Builds the final P10 from the request info cached in the first step and the
            // collaborative signature just computed.
            String p10 = jointer.makeSM2P10Native(p10ReqInfo, signature);
            if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.makeSM2P10Native, p10 = "+p10);
            }
            // The P10 is sent with the username and the device identifier. The server's answer
            // then goes to collaborateCertFinal.
            Map<String,String> param = new HashMap<>();
            param.put("username", username);
            param.put("p10", p10);
            param.put("imei", Util.getIdentifier(IMSSdk.mContext));
            return param;
        } catch (JSONException e) {
            // A missing "data" field in the server response ends up here and yields IE1008 through
            // latestResult.
            IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:JSON异常", e);
            XLog.d("协同P10失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        } 
    }

    /**
     * 服务器协同签名证书申请
     * @param username
     * @param pin
     * @param jsonObject
     * @return
     */
    public Map<String, String> collaborateCertByServerBegin(@NonNull String username, @NonNull String pin, JSONObject jsonObject){
        // Second step of the server-collaborative flow. It needs the PUB_KEY_LABEL that
        // associateRequestCertOptimizeBegin or collaborateP10ByServerBegin cached.
        try {
            // A failed server check is stored in latestResult, and null is returned, as in the
            // other Begin methods that read a response.
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }
            String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
            // The server public key "spub" is cached as SERVER_PUB_KEY. collaborateCertFinal reads
            // it back unless IMSSdk.genP10Model() is 2.
            String serverPubKey = jsonObject.getString("spub");
            this.writeCacheData("SERVER_PUB_KEY", serverPubKey);
            // The server's "cdata" is signed on the device using the cached label and the PIN. The
            // output is sent back under the same key, "cdata".
            String cpub = jsonObject.getString("cdata");
            // The empty initial value is always replaced by the native result before use.
            String signData ="";
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.doSignForServerNative" + Arrays.toString(new String[]{pubKeyLable, pin, cpub}));
            }
            signData = jointer.doSignForServerNative(null, pubKeyLable, pin, cpub);
            if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.doSignForServerNative, signData = "+signData);
            }
            // flag "1" is sent as a fixed value with every request from this method.
            Map<String,String> param = new HashMap<>();
            param.put("username", username);
            param.put("cdata", signData);
            param.put("imei", Util.getIdentifier(IMSSdk.mContext));
            param.put("flag" , "1");
            return param;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:JSON异常", e);
            XLog.d("协同P10失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        } 
    }

    /**
     * 协同签名证书申请end
     * @param username
     * @param pin
     * @param jsonObject
     * @return
     */
    public Result collaborateCertFinal(@NonNull String username, @NonNull String pin, JSONObject jsonObject ){
            // ret stays false unless an import reports success. This decides between the server's
            // resultcode and IE1003 at the end.
            boolean ret = false;
            // Any response that is not "000000" is returned as-is, and no import is attempted.
            Result result = commonFinal(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("collaborateCertFinal 协同证书失败： "+result.getResultID());
                return result;
            }
            try {
                // The label comes from whichever Begin step ran last and cached it.
                String pubKeyLable = (String) readCacheData("PUB_KEY_LABEL");
                String  serverPubKey =  null;
                // With genP10Model 2, the server key is taken from this response's "spub".
                // optString gives "" if it is missing. In every other mode the value cached by an
                // earlier step is used.
                if(IMSSdk.genP10Model() == 2){
                    serverPubKey = jsonObject.optString("spub");
                }else{
                    serverPubKey =  (String)this.readCacheData("SERVER_PUB_KEY");
                }
                // p7b is mandatory in both modes. If it is missing, the code jumps to the
                // JSONException handler and returns IE1008.
                String p7b = jsonObject.getString("p7b");
                // 导入证书
                if (jsonObject.has("p7dataenc") && jsonObject.has("encprivatekey") && jsonObject.has("tempukey") && jsonObject.has("cdata") ) {
                    // Paired import happens only when p7dataenc, encprivatekey, tempukey and cdata
                    // are all present. If any of them is missing, only the signing certificate is
                    // imported, in the else branch.
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("双证模式");
                    }
                    // 双证
                    String p7dataenc = jsonObject.getString("p7dataenc");
                    String encprivatekey = jsonObject.getString("encprivatekey");
                    String tempukey = jsonObject.getString("tempukey");
                    String cpub = jsonObject.getString("cdata");
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoSignCertNative" +
                                Arrays.toString(new String[]{p7b,username,pin, pubKeyLable, serverPubKey}));
                    }
                    // The signing certificate is imported first. If that fails, the method returns
                    // IE1003 before the encryption certificate is touched.
                    boolean signCertImported = jointer.importHomoSignCertNative(p7b,username,pin ,pubKeyLable, serverPubKey);
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoSignCertNative" + signCertImported);
                    }
                    if (!signCertImported) {
                        IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同签名证书失败", new String[]{p7b, p7dataenc, tempukey,cpub});
                        XLog.d("协同证书失败:导入协同签名证书失败" + Arrays.toString(new String[]{p7b, p7dataenc, tempukey,cpub}));
                        return new Result("IE1003","导入协同签名证书失败");
                    }
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.decryptCipherNative" +
                                Arrays.toString(new String[]{username,pubKeyLable,pin, cpub, tempukey}));
                    }
                    // tempukey is Base64-decoded and decrypted collaboratively with the server's
                    // cdata. The resulting bytes are then passed to importHomoEncCertNative along
                    // with the encrypted private key.
                    byte[] tempKey =  jointer.decryptCipherNative(username,pubKeyLable,pin, cpub, Base64.decode(tempukey, Base64.NO_WRAP));
                    if(tempKey != null && tempKey.length > 0) {
                        if (IMSSdk.enableDebugLog) {
                            XLog.d("jointer.decryptCipherNative" + Base64.encodeToString(tempKey, Base64.NO_WRAP));
                        }
                    }
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoEncCertNative" +
                                Arrays.toString(new String[]{username,pubKeyLable,pin, p7dataenc, encprivatekey}));
                    }
                    // ret now reflects only the encryption certificate import. A signing import
                    // that succeeded followed by a failed encryption import still returns IE1003.
                    ret  = jointer.importHomoEncCertNative(username, pubKeyLable, pin, p7dataenc, encprivatekey, tempKey);
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoEncCertNative"+ret);
                    }
                    // Returning here keeps the description that names the encryption import as the
                    // failing step.
                    if (!ret) {
                        IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同加密证书失败", new String[]{p7b, p7dataenc, tempukey,cpub});
                        XLog.d("协同证书失败:导入协同加密证书失败" + Arrays.toString(new String[]{p7b, p7dataenc, tempukey,cpub}));
                        return new Result("IE1003","导入协同加密证书失败");
                    }
                } else {
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoSignCertNative" +
                                Arrays.toString(new String[]{p7b,username,pin, pubKeyLable, serverPubKey}));
                    }
                    // In single mode, ret comes from the signing import alone.
                    ret = jointer.importHomoSignCertNative(p7b,username,pin ,pubKeyLable, serverPubKey);
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.importHomoSignCertNative"+ret);
                    }

                }

                // Success reports the server's resultcode, and failure reports IE1003. A missing
                // resultcode throws and gives IE1008.
                XLog.d("协同证书结果：" + (ret ? jsonObject.getString("resultcode") : "IE1003"));
                return new Result(ret ? jsonObject.getString("resultcode") : "IE1003");
            } catch (JSONException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:JSON异常", e);
                XLog.d("协同证书失败:JSON异常" + e);
                return new Result("IE1008", jsonObject.toString());
            }

    }

    /**
     * 获取服务器公钥start
     * @param username
     * @param pin
     * @return
     */
    public Map<String, String> collaborateP10Begin(@NonNull String username, @NonNull String pin, String loginReq, JSONObject jsonObject) {
        // First step of the device-collaborative P10 flow. It takes the server response carrying
        // "publickey" and caches everything that collaborateCertBegin needs.
        try {
            Result result = checkResponseData(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setLatestResult(result);
                return null;
            }
            // 检查pin的长度参数合法性
            if (pin.length() >= 256) {
                XLog.d("获取服务器公钥失败:PIN过长");
                setLatestResult(new Result("IE1013"));
                return null;
            }
            // 服务器返回公钥数据
            String serverPublicKey = jsonObject.getString("publickey");
            String pubKeyLable = null;
            String clientPubKey;
            String finalPublicKey = null;

            // The DN is built with the same rules as in certBegin, so the same base DN and
            // app-index settings give the same subject.
            String baseDN = getBaseDN();
            String dnString ="";
            if (!TextUtils.isEmpty(baseDN)) {
                if (baseDN.contains("CN=")) {
                    dnString = baseDN.concat(username).concat("@");
                } else {
                    dnString = baseDN.concat(",CN=").concat(username).concat("@");
                }
                if (IMSSdk.isAppIndex) {
                    if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                        dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext));
                    } else {
                        dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext)).concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                    }
                } else {
                    dnString = dnString.concat(Util.getIdentifier(IMSSdk.mContext));
                }
            } else {
                if (IMSSdk.isAppIndex) {
                    if (TextUtils.isEmpty(IMSSdk.appIndex)) {
                            dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                    } else {
                        dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext))
                        .concat(IMSSdk.appSep).concat(IMSSdk.appIndex);
                    }
                } else {
                    dnString = username.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
                }
            }
            // The PIN and the server key are logged only when debug logging is enabled.
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{pin,serverPublicKey}));
            }
            // With a server key supplied, the native call returns three elements: label, client
            // public key and the final public key used for the P10.
            String[]   homoKeys =  jointer.genHomoP10PubKeyNative(pin, serverPublicKey);
            pubKeyLable = homoKeys[0];
            clientPubKey = homoKeys[1];
            finalPublicKey = homoKeys[2];
            if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable "+pubKeyLable);
                    XLog.d("jointer.genHomoP10PubKeyNative clientPubKey "+clientPubKey);
                    XLog.d("jointer.genHomoP10PubKeyNative finalPubKey "+finalPublicKey);
            }
            // These three cache entries are what collaborateCertBegin and collaborateCertFinal
            // read back, so calling this method again replaces them.
            writeCacheData("PUB_KEY_LABEL", pubKeyLable);
            this.writeCacheData("SERVER_PUB_KEY", serverPublicKey);
            this.writeCacheData("FINAL_PUB_KEY",finalPublicKey);
            // 0 is cached when no homo key is created. This gives collaborateCertBegin a value to
            // read and lets it skip the deletion.
            long homoKeyLabel = 0L;
            // 创建协同密钥
            if (isInfosecCollaborative()) {
                    // A homo key is created only in Infosec collaborative mode. The 1024 argument
                    // is passed to the native call as it stands.
                    homoKeyLabel = jointer.createHomoKeyNative(1024);
            }
            writeCacheData("HOMO_KEY_LABEL", homoKeyLabel);
            //获取P10请求信息
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genSM2P10RequestInfoNative" +
                        Arrays.toString(new String[]{dnString, finalPublicKey}));
            }
            // The request info is built from the DN and the final public key, with the flag false.
            // It is cached so that makeSM2P10Native can complete the P10 later.
            byte[] p10ReqInfo = jointer.genSM2P10RequestInfoNative(dnString, finalPublicKey,false);
            if(p10ReqInfo != null && p10ReqInfo.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.genSM2P10RequestInfoNative, p10ReqInfo = "+
                            Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP));
                }
            }
            writeCacheData("P10_REQ_INFO", p10ReqInfo);
            //服务器公钥签名
            if(p10ReqInfo != null && p10ReqInfo.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.signPlainInitNative" +
                            Arrays.toString(new String[]{String.valueOf(homoKeyLabel), Base64.encodeToString(p10ReqInfo, Base64.NO_WRAP), finalPublicKey}));
                }
            }
            // signPlainInitNative returns two arrays. Element 0, the session, is cached for
            // signFinalNative. Element 1 is sent to the server as initdata.
            byte[][]  signInit = jointer.signPlainInitNative(homoKeyLabel, p10ReqInfo, finalPublicKey);
            byte[] session = signInit[0];
            byte[] signData = signInit[1];
            if(IMSSdk.enableDebugLog) {
                if (session != null && session.length > 0) {
                    XLog.d("jointer.signPlainInitNative, session = " +
                                Base64.encodeToString(session, Base64.NO_WRAP));
                }
                if (signData != null && signData.length > 0) {
                    XLog.d("jointer.signPlainInitNative, signInitData = " +
                                Base64.encodeToString(signData, Base64.NO_WRAP));
                }
            }
            // The session must be cached before the map is returned. Otherwise
            // collaborateCertBegin would have no session for the matching reply.
            writeCacheData("COLLABORATE_SESSION", session);
            Map<String,String> params = new HashMap<String,String>();
            params.put("username",username);
            // initdata is Base64 with NO_WRAP, so it contains no line breaks.
            params.put("initdata",Base64.encodeToString(signData, Base64.NO_WRAP));
            params.put("imei",Util.getIdentifier(IMSSdk.mContext));
            if (!TextUtils.isEmpty(loginReq)) {
                params.put("loginReq", loginReq);
            }
            return params;
        } catch (JSONException e) {
            // A missing "publickey" field lands here, and the error goes to latestResult as
            // IE1008.
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:JSON异常", e);
            XLog.d("获取服务器公钥失败:JSON异常" + e);
            setLatestResult(new Result("IE1008"));
            return null;
        }

    }

    /**
     * 获取服务器公钥，用于服务器协同签名证书、协同加密(关联/直接验证身份)
     * @param username
     * @param pin
     * @param loginReq
     * @return
     */
    public Map<String, String> collaborateP10ByServerBegin(@NonNull String username, @NonNull String pin, String loginReq) {
            // Only the PIN length is checked. An empty username is not rejected here.
            if (pin.length() >= 256) {
                XLog.d("获取服务器公钥失败:PIN过长");
                setLatestResult(new Result("IE1013"));
                return null;
            }
            // 客户端公钥数据
            String pubKeyLable;
            String clientPubKey;
            String finalPublicKey=null;
            if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.genHomoP10PubKeyNative" + Arrays.toString(new String[]{pin,finalPublicKey}));
            }
            // As in associateRequestCertOptimizeBegin, no server key is passed. Only the label and
            // the client public key are used.
            String[] homoKeys =  jointer.genHomoP10PubKeyNative(pin, finalPublicKey);

            pubKeyLable = homoKeys[0];
            clientPubKey = homoKeys[1];
            if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.genHomoP10PubKeyNative pubKeyLable "+pubKeyLable);
                    XLog.d("jointer.genHomoP10PubKeyNative clientPubKey "+clientPubKey);
            }
            // The label cached here is what collaborateCertByServerBegin reads next.
            writeCacheData("PUB_KEY_LABEL", pubKeyLable);
            Map<String,String> param = new HashMap<>();
            param.put("username",username);
            param.put("cpub", clientPubKey);
            // The OTP seed name joins the username and "COLLABORATIVE_OTP_SEED", e.g.
            // "alice_COLLABORATIVE_OTP_SEED". Time is passed in whole seconds: 1,700,000,000,123
            // ms becomes 1,700,000,000. The remaining arguments are passed as they stand.
            InfosecOTP infosecOTP = new InfosecOTP();
            String otpNumber = infosecOTP.getOTP(username.concat("_").concat("COLLABORATIVE_OTP_SEED"), username, "GUOMI", System.currentTimeMillis()/1000, null, 6, 60);
            // The OTP is sent as "num" together with the client public key.
            param.put("num",otpNumber);
            param.put("imei",Util.getIdentifier(IMSSdk.mContext));
            if (!TextUtils.isEmpty(loginReq)) {
                param.put("loginReq", loginReq);
            }
            return param;
    }

    /**
     * 证书解密
     *
     * @param username         证书用户名
     * @param pin              证书密码
     * @param cipherData       二进制格式数据密文
     * @param verifyServerCert 是否验证对称协同服务者证书
     * @return 二进制格式解密后数据
     */
    public byte[] decryptByCert(@NonNull String username, @NonNull String pin, byte[] cipherData, boolean verifyServerCert) {
        // Input is logged only when it is non-empty and debug logging is on. The PIN appears in
        // that log.
        if (cipherData != null && cipherData.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("certDecryptCipherNative " + Arrays.toString(new String[]{username, pin, Base64.encodeToString(cipherData, Base64.NO_WRAP), String.valueOf(verifyServerCert)}));
            }
        }
        // The native call takes the PIN before the username, which is the reverse of this method's
        // parameters. verifyServerCert is passed through unchanged.
        byte[] plainBytes = infosecCert.certDecryptCipherNative(pin, username, cipherData, verifyServerCert);
        if (plainBytes != null && plainBytes.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("certDecryptCipherNative " + Base64.encodeToString(plainBytes, Base64.NO_WRAP));
            }

        }
        // A null or empty native result is returned to the caller as-is.
        return plainBytes;
    }

    /**
     * 证书协同解密start
     *
     * @param username   证书用户名
     * @param cipherData Base64格式的密文
     * @return
     */
    public Map<String, String> decryptByCertCollaborativeBegin(String username, String cipherData) {
        // A null or empty username or ciphertext gives IE1013 and a null map.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(cipherData) ) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:参数不合法", new String[]{username, cipherData});
            XLog.d("协同解密失败:参数不合法" + Arrays.toString(new String[]{username, cipherData}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The ciphertext is Base64 with no line wrapping, matching the encoding used on output
        // everywhere in this class.
        byte[]  buffer = Base64.decode(cipherData, Base64.NO_WRAP);
        byte[]  c1  = null;
        // Bytes 1 to 64 of the decoded ciphertext, 64 bytes in all, are taken as C1, and byte 0 is
        // skipped. For a 97-byte ciphertext, c1 is the bytes at offsets 1 through 64.
        c1 = Arrays.copyOfRange(buffer, 1, 65);
        if (c1 == null || c1.length <= 0) {

            IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:解密C1失败", new String[]{username, cipherData,"C1 is null"});
            XLog.d("协同解密失败:解密C1失败" + Arrays.toString(new String[]{username, cipherData,"C1 is null"}));
            setLatestResult(new Result("IE1062"));
            return null;
        }
        Map<String,String> param = new HashMap<>();
        param.put("username",username);
        param.put("imei",Util.getIdentifier(IMSSdk.mContext));
        // Only C1 goes to the server, Base64-encoded. The full ciphertext is passed again to
        // decryptByCertCollaborativeFinal.
        param.put("c1",Base64.encodeToString(c1,Base64.NO_WRAP));
        return param;

    }

    /**
     * 证书协同解密
     *
     * @param username 证书用户名
     * @param pin      证书密码
     * @param jsonObj  服务器返回的JsonObject对象
     * @return Result 返回结果
     */
    public Result decryptByCertCollaborativeFinal(String username, String pin, String cipherData, JSONObject jsonObj) {
            byte[] buffer ;
            byte[] c1 ;
            byte []plainBytes = null;
            // The server result is checked before the PIN, so a failed response comes back
            // unchanged whatever the PIN length.
            Result result = commonFinal(jsonObj);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // 检查pin的长度参数合法性
            if (pin.length() >= 256) {
                XLog.d("协同解密失败,PIN过长");
                return new Result("IE1013");
            }
            // Here everything after byte 0 is passed on, unlike the Begin step, which sent 64
            // bytes. For 97 bytes of input, c1 holds 96 bytes.
            buffer = Base64.decode(cipherData, Base64.NO_WRAP);
            c1  = null;
            c1 = Arrays.copyOfRange(buffer, 1, buffer.length);
            // No key label is passed to the collaborative decryption in this path.
            String keyLabel = null;
            try {
                // The server's "cdata" is required. Without it, getString throws and the method
                // returns IE1008.
                String cpub = jsonObj.getString("cdata");
                if(c1 != null && c1.length > 0) {
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.decryptCipherNative" +
                                Arrays.toString(new String[]{username, keyLabel,pin, cpub, Base64.encodeToString(c1, Base64.NO_WRAP)}));
                    }
                }
                plainBytes = jointer.decryptCipherNative(username,keyLabel, pin, cpub, c1);
                if(plainBytes != null && plainBytes.length > 0) {
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.decryptCipherNative" + Base64.encodeToString(plainBytes, Base64.NO_WRAP));
                    }
                }
                // A null or empty plaintext gives IE1062. Otherwise the plaintext is
                // Base64-encoded into the description of the success Result.
                if (plainBytes != null && plainBytes.length > 0) {
                    result.setResultDesc(Base64.encodeToString(plainBytes, Base64.NO_WRAP));
                }else{
                    result = new Result("IE1062");
                }
                XLog.d("协同解密成功");
                return result;

            } catch (JSONException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同解密失败:JSON异常", e);
                XLog.d("协同解密失败:JSON异常"+e);
                return new Result("IE1008", jsonObj.toString());
            }
    }

    /**
     * 证书删除
     *
     * @param username 证书用户名
     * @return boolean 返回结果
     */
    public boolean deleteCert(@NonNull String username) {
        // A null or empty username returns false without touching the native store.
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        // Existence is checked first, so deleteCertNative runs only for a certificate that
        // certExist reports.
        boolean exist = certExist(username);
        if (!exist) {
            return false;
        }
        return infosecCert.deleteCertNative(username);
    }

    /**
     * 使用证书加密
     *
     * @param username 证书用户名
     * @param data     二进制数据
     * @return 二进制密文
     */
    public byte[] encryptByCert(@NonNull String username, byte[] data) {
            // The plaintext is logged only when it is non-empty and debug logging is on.
            if (data != null && data.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("certEncryptDataNative " +
                            Arrays.toString(new String[]{username, Base64.encodeToString(data, Base64.NO_WRAP)}));
                }
            }
            // Encrypts with the named user's certificate and returns whatever the native layer
            // produces, including null.
            byte[] cipherBytes = infosecCert.certEncryptDataNative(username, data);
            if (cipherBytes != null && cipherBytes.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("certEncryptDataNative " + Base64.encodeToString(cipherBytes, Base64.NO_WRAP));
                }
            }
            return cipherBytes;
    }

    /**
     * 获取证书信息
     *
     * @param username  证书用户名
     * @param fieldFlag 指定获取证书信息的字段标识，6为生效日期，7为过期日期，其余字段由底层库解析
     * @return 字符串类型的证书信息
     */
    public String getCertField(@NonNull String username, int fieldFlag) {
        // certInfo is set only by the native lookup below. Flags 6 and 7 return early when a date
        // is available.
        String certInfo = null;
        // Flags 6 and 7 are read from the local X509Certificate and formatted with a Chinese
        // year-month-day pattern. Without a local certificate or date, the code falls through to
        // the native lookup.
        if (6 == fieldFlag) {
            X509Certificate cert = infosecCert.getCert(username);
            java.util.Date notBefore = cert == null ? null : cert.getNotBefore();
            if (notBefore != null) {
                // SimpleDateFormat uses the device's default time zone, so the same certificate
                // can show different times on different devices.
                return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(notBefore);
            }
        } else if (7 == fieldFlag) {
            X509Certificate cert = infosecCert.getCert(username);
            java.util.Date notAfter = cert == null ? null : cert.getNotAfter();
            if (notAfter != null) {
                return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(notAfter);
            }
        }
        // Every other flag, and flags 6 and 7 without a certificate, goes through the Base64 DER
        // certificate. If no certificate exists, a null string is passed to the native call.
        String certString = getCertString(username);
        certInfo = infosecCert.getCertInfoNative(certString, fieldFlag);
        // Native output may contain "\x" hex escapes. These become "%" escapes and are URL-decoded
        // as UTF-8, so "\x41\x42" becomes "%41%42" and then "AB".
        if (!TextUtils.isEmpty(certInfo) && certInfo.contains("\\x")) {
            try {
                certInfo = URLDecoder.decode(certInfo.replace("\\x", "%"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                certInfo = null;
            }
        }
        return certInfo;
    }

    /**
     * 获取证书公钥
     *
     * @param username 证书用户名
     * @return Base64格式的公钥信息
     */
    public String getCertPubKey(@NonNull String username) {
        // Returns the native layer's Base64 public key for the username.
        return infosecCert.getPublicKey(username);
    }

    /**
     * 获取指定用户证书
     *
     * @param username 证书用户名
     * @return Base64格式的证书
     */
    public String getCertString(@NonNull String username) {
        // Returns null both when no certificate exists and when DER encoding fails, so callers
        // cannot tell those two cases apart.
        String certString = null;
        try {
            X509Certificate x509Cert = infosecCert.getCert(username);
            if (x509Cert == null) {
                return null;
            }
            // NO_WRAP gives a single-line Base64 DER string, which is the form getCertField passes
            // to getCertInfoNative.
            certString = Base64.encodeToString(x509Cert.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            certString = null;
        }
        return certString;
    }

    /**
     * 获取指定用户加密证书
     *
     * @param username 证书用户
     * @return 加密证书
     */
    public String getEncCert(@NonNull String username) {
        // The encryption certificate comes straight from the native layer, in whatever string form
        // it uses.
        return infosecCert.getEncryptCertNative(username);
    }

    /**
     * 生成信封
     *
     * @param username    证书用户名
     * @param encCert     接收方加密证书
     * @param includeCert 是否携带证书
     * @param data        二进制数据
     * @return 信封
     */
    public String makeEnvelop(@NonNull String username, @NonNull String encCert, boolean includeCert, @NonNull byte[] data) {
        // Logging happens only for non-empty data when debug logging is enabled.
        if (data != null && data.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("makeEnvelopeNative " +
                        Arrays.toString(new String[]{username, encCert, String.valueOf(includeCert), Base64.encodeToString(data, Base64.NO_WRAP)}));
            }
        }
        // A new InfosecSign is created for each call. No signing state is kept between envelope
        // operations.
        InfosecSign infosecSign = new InfosecSign();
        // The native argument order puts data before includeCert, which differs from this method's
        // parameter order.
        String envelope = infosecSign.makeEnvelopeNative(username, encCert, data, includeCert);
        if (IMSSdk.enableDebugLog) {
            XLog.d("makeEnvelopeNative " + envelope);
        }
        return envelope;

    }

    /**
     * 使用证书生成信封
     *
     * @param encCert  接收方加密证书
     * @param symmAlg  对称算法
     * @param data     二进制数据
     * @return 信封
     */
    public String makeEnvelopWithCert(@NonNull String encCert, @NonNull String symmAlg, @NonNull byte[] data) {
        // Like makeEnvelop, but no local user is involved: the recipient certificate and the
        // symmetric algorithm name are the only inputs besides the data.
        if (data != null && data.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("externalMakeEnvelopeNative " +
                        Arrays.toString(new String[]{encCert, symmAlg, Base64.encodeToString(data, Base64.NO_WRAP)}));
            }
        }
        InfosecSign infosecSign = new InfosecSign();
        // The algorithm name is passed through unchecked. Validation, if any, happens in the
        // native layer.
        String envelope = infosecSign.externalMakeEnvelopeNative(encCert, symmAlg, data);
        if (IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + envelope);
        }
        return envelope;

    }

    /**
     * 使用证书生成信封
     *
     * @param encCert  接收方加密证书
     * @param symmAlg  对称算法
     * @param data     二进制数据
     * @return 信封
     */
    public String makeEnvelopWithPubCert(@NonNull String encCert, @NonNull String symmAlg, @NonNull byte[] data) {
        // Uses the same native call and arguments as makeEnvelopWithCert, so both methods produce
        // the same envelope for the same input.
        if (data != null && data.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("externalMakeEnvelopeNative " +
                        Arrays.toString(new String[]{encCert, symmAlg, Base64.encodeToString(data, Base64.NO_WRAP)}));
            }
        }
        InfosecSign infosecSign = new InfosecSign();
        String envelope = infosecSign.externalMakeEnvelopeNative(encCert, symmAlg, data);
        if (IMSSdk.enableDebugLog) {
            XLog.d("externalMakeEnvelopeNative " + envelope);
        }
        return envelope;

    }

    /**
     * 生成签名信封
     *
     * @param username 签名证书用户名
     * @param pin      签名证书密码
     * @param toUser   信封接收方用户名
     * @param data     待签名的二进制数据
     * @param tsaurl   加解密验签是所需时间戳信息（可以为null）
     * @param alias    证书别名
     * @return 签名信封
     */
    public String makeSignedEnvelop(@NonNull String username, @NonNull String pin, @NonNull String toUser, byte[] data, String tsaurl, @NonNull String alias) {
        // One InfosecSign is used per call. The branch below chooses between collaborative and
        // local signing.
        InfosecSign infosecSign = new InfosecSign();
        String signedEnvelope = null;
        // In collaborative mode, the shared jointer is passed to the native call, so it first
        // receives this user and PIN.
        if (isCollaborative()) {
            // setUser and setPIN change the shared jointer before the native call. The values stay
            // set after this method returns.
            jointer.setUser(username);
            jointer.setPIN(pin);
            if (data != null && data.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("makeXTSignAndEnvelopeNative " + Arrays.toString(new String[]{pin, username,toUser,alias, Base64.encodeToString(data, Base64.NO_WRAP), tsaurl}));
                }
            }
            signedEnvelope = infosecSign.makeXTSignAndEnvelopeNative(pin, username,toUser,alias, data, tsaurl, jointer);
            if (IMSSdk.enableDebugLog) {
                XLog.d("makeXTSignAndEnvelopeNative " + signedEnvelope);
            }
        } else {
            if (data != null && data.length > 0) {
                if (IMSSdk.enableDebugLog) {
                    XLog.d("makeSignAndEnvelopeNative " + Arrays.toString(new String[]{pin,username,toUser, alias,Base64.encodeToString(data, Base64.NO_WRAP), tsaurl}));
                }
            }
            // Local signing receives the same data, but without jointer, and keeps the same
            // argument order as the collaborative call apart from that.
            signedEnvelope = infosecSign.makeSignAndEnvelopeNative(pin,username,toUser, alias,data, tsaurl);
            if (IMSSdk.enableDebugLog) {
                XLog.d("makeSignAndEnvelopeNative " + signedEnvelope);
            }
        }

        return signedEnvelope;
    }

    /**
     * 协同解开信封start
     *
     * @param username 当前登录用户名
     * @param envelope Base64格式的信封
     * @return HashMap<String, String> 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> openCollaorativeEnvelopBegin(String username, String envelope) {
        // A null or empty username or envelope gives IE1013 before any native work.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(envelope) ) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:参数不合法", new String[]{username, envelope});
            XLog.d("协同解密信封失败:参数不合法" + Arrays.toString(new String[]{username, envelope}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        String c1;
        if (IMSSdk.enableDebugLog) {
                XLog.d("jointer.PKCS7GetC1WithEnvelopeNative" +
                        Arrays.toString(new String[]{username, envelope}));
         }
        // C1 is taken from the PKCS#7 envelope by the native layer. A null or empty C1 gives
        // IE1020.
        c1 = jointer.PKCS7GetC1WithEnvelopeNative(username, envelope);
        if (IMSSdk.enableDebugLog) {
            XLog.d("jointer.PKCS7GetC1WithEnvelopeNative,C1 = "+c1);
        }
        if (TextUtils.isEmpty(c1)) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:解密C1失败", new String[]{username, envelope, c1});
            XLog.d("协同解密信封失败:解密C1失败" + Arrays.toString(new String[]{username, envelope, c1}));
            setLatestResult(new Result("IE1020"));
            return null;
        }
        // The request carries C1 as the native layer returned it, with no further encoding here.
        Map<String,String> param = new HashMap<>();
        param.put("username",username);
        param.put("imei",Util.getIdentifier(IMSSdk.mContext));
        param.put("c1",c1);
        return param;
    }

    /**
     * Completes the collaborative envelope opening: the server's "cdata" is combined with the PIN
     * and the original envelope. On success, the plaintext goes into the success Result's
     * description as Base64.
     */
    public Result openCollaorativeEnvelopFinal(String username, String pin, String envelope, JSONObject jsonObject) {
            Result result = commonFinal(jsonObject);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            byte[] plainBytes = null;
            try {
                // "cdata" is required. If it is missing, the JSONException handler returns IE1008
                // with the raw response.
                String cdata = jsonObject.getString("cdata");
                if (IMSSdk.enableDebugLog) {
                    XLog.d("jointer.PKCS7DecryptWithPINNative" +
                            Arrays.toString(new String[]{username, pin, envelope, cdata}));
                }
                plainBytes = jointer.PKCS7DecryptWithPINNative(username, pin, envelope, cdata);
                // Only a non-empty plaintext counts as success. Null or zero bytes give IE1020.
                if (plainBytes != null && plainBytes.length > 0) {
                    if (IMSSdk.enableDebugLog) {
                        XLog.d("jointer.PKCS7DecryptWithPINNative,plainBytes = "
                                + Base64.encodeToString(plainBytes, Base64.NO_WRAP));
                    }
                    result.setResultDesc(Base64.encodeToString(plainBytes, Base64.NO_WRAP));
                    XLog.d("协同解密信封成功");
                    return result;
                } else {
                    XLog.d("协同解密信封失败， jointer.PKCS7DecryptWithPINNative 返回 null");
                    return new Result("IE1020");
                }
            } catch (JSONException e) {
                IMSSdk.mLogger.log(Level.SEVERE, "协同解密信封失败:JSON异常", e);
                XLog.d("协同解密信封失败:JSON异常" + e);
                return new Result("IE1008", jsonObject.toString());
            }

    }

    /**
     * 解开信封
     *
     * @param username     证书用户名
     * @param pin          证书密码
     * @param withCert     是否携带接收方证书标志
     * @param base64Data   Base64格式的信封
     * @return byte[] 返回二进制明文数据
     */
    public byte[] openEnvelop(@NonNull String username, @NonNull String pin, boolean withCert, @NonNull String base64Data) {
        // The PIN and the envelope are logged unconditionally whenever debug logging is on.
        if (IMSSdk.enableDebugLog) {
            XLog.d("openEnvelopeNative " +
                    Arrays.toString(new String[]{pin, username, base64Data, String.valueOf(withCert)}));
        }
        InfosecSign infosecSign = new InfosecSign();
        // As with decryptByCert, the native call takes the PIN before the username.
        byte[] plainText = infosecSign.openEnvelopeNative(pin, username, base64Data, withCert);
        if (plainText != null && plainText.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("openEnvelopeNative " + Base64.encodeToString(plainText, Base64.NO_WRAP));
            }
        }
        return plainText;
    }

    /**
     * 使用私钥解开信封
     *
     * @param username   证书用户名
     * @param pin        证书密码
     * @param privateKey 私钥(BASE64编码)
     * @param envelope   信封(BASE64编码)
     * @return 二进制格式明文
     */
    public byte[] openEnvelopWithPriKey(@NonNull String username, @NonNull String pin, @NonNull String privateKey, @NonNull String envelope) {

        // Debug logging includes the private key and the PIN.
        if (IMSSdk.enableDebugLog) {
            XLog.d("externalOpenEnvelopeNative " +
                    Arrays.toString(new String[]{username, pin, privateKey, envelope}));
        }
        InfosecSign infosecSign = new InfosecSign();
        // Opens the envelope with the supplied Base64 private key instead of a stored certificate
        // key.
        byte[] plainText = infosecSign.externalOpenEnvelopeNative(username, pin, privateKey, envelope);
        if (plainText != null && plainText.length > 0) {
            if (IMSSdk.enableDebugLog) {
                XLog.d("externalOpenEnvelopeNative " + Base64.encodeToString(plainText, Base64.NO_WRAP));
            }
        }
        return plainText;

    }

    /**
     * 获取服务器公钥start
     *
     * @param username 证书用户名
     * @param loginReq 登录认证数据
     * @return HashMap<String, String> 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> serverPubKeyBegin(@NonNull String username, String loginReq) {
        // 检查username的长度参数合法性
        if (TextUtils.isEmpty(username) || !isCollaborative()) {
            // The request is also rejected with IE1013 when collaboration is off, even if the
            // username is valid.
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:参数不合法", new String[]{username});
            XLog.d("获取服务器公钥失败:参数不合法" + Arrays.toString(new String[]{username}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // Algorithm names ending in "rsa" or "RSA" get IE1047. For example, "SHA1withRSA" is
        // refused and "SM3withSM2" passes.
        String signAlgoName = getCertAlgorithm();
        if (signAlgoName.endsWith("rsa") || signAlgoName.endsWith("RSA")) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:错误的算法", new String[]{username,signAlgoName});
            XLog.d("获取服务器公钥失败:错误的算法" + Arrays.toString(new String[]{username,signAlgoName}));
            setLatestResult(new Result("IE1047"));
            return null;
        }
        // The identifier is read once and reused for the map.
        String imei = Util.getIdentifier(IMSSdk.mContext);
        Map<String,String> params = new HashMap<String,String>();
        params.put("username",username);
        // isnew is always "1" in this request.
        params.put("isnew","1" );
        params.put("imei",imei);
        if (!TextUtils.isEmpty(loginReq)) {
            params.put("loginReq", loginReq);
        }
        return params;
    }

    /**
     * 获取用户当前在线状态start
     *
     * @param username 证书用户名
     * @return HashMap<String, String> 若为null，获取结果存放在latestResult变量中
     */
    public Map<String, String> statusOnLineBegin(@NonNull String username) {
            // A null or empty username gives IE1013 and a null map.
            if (TextUtils.isEmpty(username)) {
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{username});
                XLog.d("获取状态失败:参数不合法" + Arrays.toString(new String[]{username}));
                setLatestResult(new Result("IE1013"));
                return null;
            }
            // Only the username and the device identifier are sent for the status query.
            Map<String,String> param = new HashMap<>();
            param.put("username",username);
            param.put("imei", Util.getIdentifier(IMSSdk.mContext));
            return param;
    }

    /**
     * 获取用户当前在线状态end
     *
     * @param jsonObj 服务器返回的JsonObject对象
     * @return Result 返回结果，若resultDesc非空，包含json串{localCertExist,userstate,certstate,certnotafter,isexpired,sn,isSame}
     */
    public Result statusOnLineFinal(String username, JSONObject jsonObj) {
        // Both JSON and date-parse failures produce IE1008 with the raw response, so callers
        // cannot tell them apart by code.
        try {
            JSONObject certObj = null;
            // 检查服务器响应
            Result result = checkResponseData(jsonObj);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // localCertExist is always included. Each field below is added only when the response
            // holds a non-empty value.
            certObj = new JSONObject();
            certObj.put("localCertExist", certExist(username) ? "1" : "0");

            String userStatus = jsonObj.optString("userstate");
            if (!TextUtils.isEmpty(userStatus)) {
                certObj.put("userstate", userStatus);
            }

            String certState = jsonObj.optString("certstate");
            if (!TextUtils.isEmpty(certState)) {
                certObj.put("certstate", certState);
            }

            // The server key "certNotAfter" is stored in the output as lowercase "certnotafter".
            String certNotAfter = jsonObj.optString("certNotAfter");
            if (!TextUtils.isEmpty(certNotAfter)) {
                certObj.put("certnotafter", certNotAfter);
                // 解析certNotAfter字段
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The date is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
                // isexpired is "1" when the current time is after it, and unparseable text throws
                // ParseException.
                Date date = format.parse(certNotAfter);
                String expired = new Date().after(date) ? "1" : "0";
                certObj.put("isexpired", expired);
            }

            // The server serial number is compared case-insensitively with local field 1, so
            // "0a1b" and "0A1B" give isSame "1". With no local certificate, localSn is null and
            // isSame is "0".
            String sn = jsonObj.optString("sn");
            if (!TextUtils.isEmpty(sn)) {
                certObj.put("sn", sn);
                // 获取本地证书序列号
                String localSn = getCertField(username, 1);
                // 比较证书序列号是否相同
                String isSame = (sn.equalsIgnoreCase(localSn)) ? "1" : "0";
                certObj.put("isSame", isSame);
            }

            // The assembled JSON text goes into the description of the same success Result that
            // checkResponseData returned.
            result.setResultDesc(certObj.toString());
            XLog.d("获取状态成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常" + e);
            return new Result("IE1008", jsonObj.toString());
        } catch (ParseException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:日期格式化异常", e);
            XLog.d("获取状态失败:日期格式化异常" + e);
            return new Result("IE1008", jsonObj.toString());
        }
    }

    /**
     * 口令验证
     *
     * @param username 证书用户名
     * @param pin      证书密码
     * @return int PIN验证结果码
     */
    public int verifyPIN(@NonNull String username, @NonNull String pin) {
        // The native PIN check code is returned as an int without translation into a Result.
        return infosecCert.checkPINNative(username, pin);

    }

}

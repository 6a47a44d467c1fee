/*
 * Offers encryption, decryption and HMAC with a symmetric data key (DEK), plus requests to create
 * a new DEK and to read the latest DEK ID, each in a callback form and a blocking form that
 * returns a Result. The crypto and HMAC calls first check their arguments, then verify the user's
 * PIN through CertManager, then take the DEK from the cache held by imsSymmKeyAction or, if it is
 * empty, fetch it from the server through getSymmKey. Network-backed steps use a begin, POST,
 * final sequence on imsSymmKeyAction; a null parameter map from the begin step returns that
 * object's latest result instead. At every step the result ID "000000" means success, and any
 * other Result goes back to the caller as it is.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSymmKeyAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 使用dek对称密钥进行相关的加解密与hmac运算
 */
@Keep
public class SymmetricKeyManager {
    /**
     * Allowed HMAC names, matched by exact, case-sensitive string equality through List.contains,
     * so "sha256" or "SHA-256" is rejected with IE1013 before any PIN check.
     */
    private String[] hmacAlgorithms = new String[]{"SM3","MD5","SHA1","SHA256","SHA512"};

    /**
     * Holds the DEK cache and performs the begin/final request steps and the raw crypto and HMAC
     * calls; one instance is shared by every method here, so they all see the same cache.
     */
    private IMSSymmKeyAction imsSymmKeyAction;
    /**
     * Kept only to build a fresh CertManager for each PIN verification.
     */
    private Context mContext;
    public SymmetricKeyManager(Context context) {
        imsSymmKeyAction = new IMSSymmKeyAction(context);
        mContext = context;
    }


    /**
     * encrypt selects the direction (true encrypts, false decrypts); dek is the key string taken
     * from the cache or from getSymmKey's result description.
     */
    private byte[] doCryptoData(@NonNull String userName,
                                @NonNull String pinCode,
                                int mode, int padding,
                                boolean encrypt, String dek,
                                byte[] text) {

        return imsSymmKeyAction.crypto(userName, pinCode, mode, padding, encrypt, dek, text);
    }

    /**
     * Thin wrapper. alg has already been checked against hmacAlgorithms by the callers.
     */
    private byte[] doHmacData(@NonNull String userName,
                                    @NonNull String pinCode,
                                    @NonNull String alg,
                                    String dek,
                                    byte[] text) {

        // Returns the raw digest bytes; callers treat null or an empty array as failure IE1061.
        return imsSymmKeyAction.hmac(userName, pinCode, alg, dek, text);
    }

    /**
     * 拿到dek相关信息
     *
     * @return 拿到dek相关信息
     */
    private Result getSymmKey(@NonNull String userName, @NonNull String clientID,@NonNull String dekID) {
        // Uses the blocking httpPost overload, so this returns only after the server replies; both
        // the async and the sync crypto paths call it.
        try {
            Map<String, String> params = imsSymmKeyAction.getDEKBegin(userName, clientID,dekID);

            // A null map means the begin step could not build a request, and its reason is read
            // back from getLatestResult.
            if (params == null) {
                return imsSymmKeyAction.getLatestResult();
            } else {
                String relative_url = "/".concat(IMSSdk.APP_NAME).concat("/secret/getSecret");
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost(relative_url, params);
                // On success the returned Result carries the DEK in its description, which callers
                // pass straight to doCryptoData or doHmacData.
                return imsSymmKeyAction.getDEKFinal(userName, clientID, dekID, jsonObject);
            }

        } catch (Exception e) {
            // Any exception, including one from the network call, becomes IE1015 carrying the
            // exception.
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 使用刚获取到的密钥及相关加密参数，对数据进行加解密
     */

    public void decryptData(@NonNull final String userName,@NonNull final String pinCode, @NonNull final String clientID,
                            @NonNull final String dekID, final int mode, final int padding,
                            final byte[] cipherText, final Result.ResultListener resultListener){
        // The && binds tighter than ||, so the mode check rejects any mode other than 1 or 2; for
        // example mode 3 makes both comparisons true and the call returns IE1013, as does padding
        // 2 or an empty array.
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                1 != mode && 2 != mode || (padding != 0 && padding != 1) ||
                cipherText == null || cipherText.length <= 0
        ) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // The PIN is checked before any key lookup or network request; a failed check goes
        // straight to the listener at the else branch.
        new CertManager(mContext).verifyPIN(userName, pinCode, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Unlike encryptData, the cache is read inside the callback, after the PIN has
                    // been verified.
                    String value = imsSymmKeyAction.getCachedDEK(dekID);
                    if(TextUtils.isEmpty(value)){
                        Result re = getSymmKey(userName, clientID,dekID);
                        if (TextUtils.equals("000000", re.getResultID())) {
                            // The fetched key sits in re's description and is then overwritten by
                            // the Base64 output, so the Result handed back holds the output, not
                            // the key.
                            byte[] bytes = doCryptoData(userName, pinCode, mode, padding, false, re.getResultDesc(), cipherText);
                            if (null != bytes && bytes.length > 0) {
                                // NO_WRAP keeps the Base64 text on one line with no trailing
                                // newline.
                                re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                            } else {
                                re = new Result("IE1061");
                            }
                        }
                        resultListener.handleResult(re);
                    }else{
                        byte[] bytes = doCryptoData(userName, pinCode, mode, padding, false, value, cipherText);
                        if (null != bytes && bytes.length > 0) {
                            // On the cached path the PIN-check Result is reused, so its "000000"
                            // ID is returned with the output in its description.
                            result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                        } else {
                            result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    }
                } else {
                    // PIN failure: the verifier's Result is forwarded as it is.
                    resultListener.handleResult(result);
                }
            }
        });
    }

    public void encryptData(@NonNull final String userName,
                            @NonNull final String pinCode,
                            @NonNull final String clientID,
                            @NonNull final String dekID, final int mode, final int padding,
                            final byte[] clearText, final Result.ResultListener resultListener){
        // Same argument rules as decryptData: mode 1 or 2, padding 0 or 1, and a non-empty
        // clearText.
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                1 != mode && 2 != mode || (padding != 0 && padding != 1) ||
                clearText == null || clearText.length <= 0
        ) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Read before the PIN check and captured as final, so the callback uses the cache state
        // from the moment of the call.
        final String value = imsSymmKeyAction.getCachedDEK(dekID);
        new CertManager(mContext).verifyPIN(userName, pinCode, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if(TextUtils.isEmpty(value)){
                        Result re = getSymmKey(userName, clientID,dekID);
                        if (TextUtils.equals("000000", re.getResultID())) {
                            // true selects encryption; the result follows the same rules as
                            // decryptData: Base64 on success, IE1061 when no bytes come back.
                            byte[] bytes = doCryptoData(userName, pinCode, mode, padding, true, re.getResultDesc(), clearText);
                            if (null != bytes && bytes.length > 0) {
                                re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                            } else {
                                re = new Result("IE1061");
                            }
                        }
                        resultListener.handleResult(re);
                    }else{
                        byte[] bytes = doCryptoData(userName, pinCode, mode, padding, true, value, clearText);
                        if (null != bytes && bytes.length > 0) {
                            result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                        } else {
                            result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }




    /**
     * Unlike the crypto calls, this does not check its arguments or verify a PIN before building
     * the request.
     */
    public void genSymmKey(@NonNull final String userName,
                           @NonNull final String clientID,
                           @NonNull final Result.ResultListener resultListener){
        Map<String, String> params = imsSymmKeyAction.genDEKBegin(userName, clientID);
        if (params == null) {
            resultListener.handleResult(imsSymmKeyAction.getLatestResult());
        }else {
            String relative_url = "/".concat(IMSSdk.APP_NAME).concat("/secret/updateId");
            // Uses the callback overload of httpPost, so the listener is called from onFailed or
            // onSucceed.
            IMSSdk.networkInterface.httpPost(relative_url, params, new NetworkInterface.NetworkCallback<JSONObject>() {

                @Override
                public void onFailed(@NonNull String errorMsg) {
                    // Network failure maps to IE1059 carrying the message; the listener runs
                    // before the error is logged.
                    Result result = new Result("IE1059", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "生成DEK失败:".concat(errorMsg));
                    XLog.d("生成DEK失败:".concat(errorMsg));
                }

                @Override
                public void onSucceed(@NonNull JSONObject jsonObject) {
                    // The response passes through decodeFilter before genDEKFinal; the blocking
                    // genSymmKey passes the raw response instead.
                    JSONObject jObject = super.decodeFilter(jsonObject);
                    resultListener.handleResult(imsSymmKeyAction.genDEKFinal(userName, clientID, jObject));
                }
            });
        }
    }

    /**
     * Callback form of the request for the most recent DEK ID; it follows the same pattern as
     * genSymmKey but maps network failure to IE1060.
     */
    public void getDEKID(@NonNull final String userName,
                         @NonNull final String clientID,
                         @NonNull final Result.ResultListener resultListener){
        Map<String, String> params = imsSymmKeyAction.getDEKIDBegin(userName, clientID);
        if(params==null){
            resultListener.handleResult(imsSymmKeyAction.getLatestResult());
        }else{
            String relative_url = "/".concat(IMSSdk.APP_NAME).concat("/secret/getRecentId");
            IMSSdk.networkInterface.httpPost(relative_url, params, new NetworkInterface.NetworkCallback<JSONObject>() {

                @Override
                public void onFailed(@NonNull String errorMsg) {

                    Result result = new Result("IE1060", errorMsg);
                    resultListener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "获取DEKID失败:".concat(errorMsg));
                    XLog.d("获取DEKID失败:".concat(errorMsg));
                }

                @Override
                public void onSucceed(@NonNull JSONObject jsonObject) {
                    // The response is filtered the same way as in genSymmKey before getDEKIDFinal
                    // reads it.
                    JSONObject jObject = super.decodeFilter(jsonObject);
                    resultListener.handleResult(imsSymmKeyAction.getDEKIDFinal(userName, clientID, jObject));
                }
            });

        }
    }

    /**
     * Computes an HMAC over clearText with the DEK; no mode or padding applies, but alg must be
     * one of hmacAlgorithms.
     */
    public void hmacData(@NonNull final String userName,
                         @NonNull final String pinCode,
                         @NonNull final String clientID,
                         @NonNull final String dekID,
                         @NonNull final String alg,
                         final byte[] clearText, final Result.ResultListener resultListener){
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                TextUtils.isEmpty(alg) ||
                clearText == null || clearText.length <= 0
        ) {
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        // Runs after the empty-argument checks and before the PIN check, so an unknown algorithm
        // never reaches the verifier.
        if(!Arrays.asList(hmacAlgorithms).contains(alg)){
            resultListener.handleResult(new Result("IE1013"));
            return;
        }
        new CertManager(mContext).verifyPIN(userName, pinCode, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Cache lookup happens after PIN success, as in decryptData.
                    String cacheValue = imsSymmKeyAction.getCachedDEK(dekID);
                    if(TextUtils.isEmpty(cacheValue)){
                        Result re = getSymmKey(userName, clientID,dekID);
                        if (TextUtils.equals("000000", re.getResultID())) {
                            // The fetched key in re's description is replaced by the Base64 digest
                            // on success, or re becomes IE1061 when the digest is null or empty.
                            byte[] bytes = doHmacData(userName, pinCode, alg, re.getResultDesc(), clearText);
                            if (null != bytes && bytes.length > 0) {
                                re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                            } else {
                                re = new Result("IE1061");
                            }
                        }
                        resultListener.handleResult(re);
                    }else{
                        byte[] bytes = doHmacData(userName, pinCode, alg, cacheValue, clearText);
                        if (null != bytes && bytes.length > 0) {
                            result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                        } else {
                            result = new Result("IE1061");
                        }
                        resultListener.handleResult(result);
                    }
                } else {
                    resultListener.handleResult(result);
                }
            }
        });
    }

    /**
     * Blocking form of genSymmKey: exceptions become IE1015, and the response goes to genDEKFinal
     * without decodeFilter.
     */
    public Result genSymmKey(@NonNull String userName, @NonNull String clientID){
        try {
            Map<String, String> params = imsSymmKeyAction.genDEKBegin(userName, clientID);
            if (params == null) {
                return imsSymmKeyAction.getLatestResult();
            } else {
                String relative_url = "/".concat(IMSSdk.APP_NAME).concat("/secret/updateId");
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost(relative_url, params);
                return imsSymmKeyAction.genDEKFinal(userName, clientID, jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking form of getDEKID; it posts to the same getRecentId path and maps exceptions to
     * IE1015.
     */
    public Result getDEKID(@NonNull String userName, @NonNull String clientID){
        try {
            Map<String, String> params = imsSymmKeyAction.getDEKIDBegin(userName, clientID);
            if(params==null){
                return imsSymmKeyAction.getLatestResult();
            }else{
                String relative_url = "/".concat(IMSSdk.APP_NAME).concat("/secret/getRecentId");
                JSONObject jsonObject = IMSSdk.networkInterface.httpPost(relative_url, params);
                return imsSymmKeyAction.getDEKIDFinal(userName, clientID,jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * Blocking decryption with the same order of steps as the callback form: validate, verify PIN,
     * read the cache, fetch the key if needed, decrypt.
     */
    public Result decryptData(@NonNull String userName,
                               @NonNull String pinCode, @NonNull String clientID,
                               @NonNull String dekID, int mode, int padding,
                               byte[] cipherText){
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                1 != mode && 2 != mode || (padding != 0 && padding != 1) ||
                cipherText == null || cipherText.length <= 0
        ) {
            return new Result("IE1013");
        }

        // Uses the blocking verifyPIN overload; a non-success Result is returned at the end of the
        // method.
        Result result = new CertManager(mContext).verifyPIN(userName, pinCode);
        if (TextUtils.equals("000000", result.getResultID())) {
            String value = imsSymmKeyAction.getCachedDEK(dekID);
            if(TextUtils.isEmpty(value)) {
                Result re = getSymmKey(userName, clientID,dekID);
                if (TextUtils.equals("000000", re.getResultID())) {
                    // decrypt=false; a success Result from getSymmKey has its key description
                    // replaced by the Base64 plaintext.
                    byte[] bytes = doCryptoData(userName, pinCode, mode, padding, false, re.getResultDesc(),cipherText);
                    if (null != bytes && bytes.length > 0) {
                        re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    } else {
                        re = new Result("IE1061");
                    }
                }
                return re;
            }else{
                byte[] bytes = doCryptoData(userName, pinCode, mode, padding, false, value,cipherText);
                if (null != bytes && bytes.length > 0) {
                    // The PIN-check Result with ID "000000" is reused to carry the output.
                    result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                } else {
                    result = new Result("IE1061");
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Blocking encryption; unlike the blocking decryptData, the cache is read before the PIN is
     * verified.
     */
    public Result encryptData(@NonNull String userName,
                             @NonNull String pinCode, @NonNull String clientID,
                             @NonNull String dekID, int mode, int padding,
                             byte[] clearText){
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                1 != mode && 2 != mode || (padding != 0 && padding != 1) ||
                clearText == null || clearText.length <= 0
        ) {
            return new Result("IE1013");
        }
        // An empty or missing cache entry leads to a server fetch through getSymmKey, which needs
        // clientID.
        String value = imsSymmKeyAction.getCachedDEK(dekID);
        Result result = new CertManager(mContext).verifyPIN(userName, pinCode);
        if (TextUtils.equals("000000", result.getResultID())) {
            if(TextUtils.isEmpty(value)) {
                Result re = getSymmKey(userName, clientID,dekID);
                if (TextUtils.equals("000000", re.getResultID())) {
                    byte[] bytes = doCryptoData(userName, pinCode, mode, padding, true, re.getResultDesc(), clearText);
                    if (null != bytes && bytes.length > 0) {
                        re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    } else {
                        re = new Result("IE1061");
                    }
                }
                return re;
            }else {
                byte[] bytes = doCryptoData(userName, pinCode, mode, padding, true, value, clearText);
                if (null != bytes && bytes.length > 0) {
                    result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                } else {
                    result = new Result("IE1061");
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Blocking HMAC; it validates the arguments and the algorithm name, then follows the same
     * cache-or-fetch order as the blocking decryptData.
     */
    public Result hmacData(@NonNull String userName,
                              @NonNull String pinCode, @NonNull String clientID,
                              @NonNull String dekID, @NonNull String alg,
                              byte[] clearText){
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(pinCode) ||
                TextUtils.isEmpty(clientID) ||
                TextUtils.isEmpty(dekID) ||
                TextUtils.isEmpty(alg) ||
                clearText == null || clearText.length <= 0
        ) {
            return new Result("IE1013");
        }
        // Same exact-name check against hmacAlgorithms as the async hmacData.
        if(!Arrays.asList(hmacAlgorithms).contains(alg)){
            return new Result("IE1013");
        }
        // No key lookup or network request happens unless this returns "000000".
        Result result = new CertManager(mContext).verifyPIN(userName, pinCode);
        if (TextUtils.equals("000000", result.getResultID())) {
            String value = imsSymmKeyAction.getCachedDEK(dekID);
            if(TextUtils.isEmpty(value)) {
                Result re = getSymmKey(userName, clientID,dekID);
                if (TextUtils.equals("000000", re.getResultID())) {
                    byte[] bytes = doHmacData(userName, pinCode, alg, re.getResultDesc(), clearText);
                    if (null != bytes && bytes.length > 0) {
                        re.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                    } else {
                        re = new Result("IE1061");
                    }
                }
                return re;
            }else{
                // Cached-key path; a null or empty digest replaces the PIN Result with IE1061.
                byte[] bytes = doHmacData(userName, pinCode, alg, value, clearText);
                if (null != bytes && bytes.length > 0) {
                    result.setResultDesc(Base64.encodeToString(bytes, Base64.NO_WRAP));
                } else {
                    result = new Result("IE1061");
                }
                return result;
            }
        }
        return result;
    }
}

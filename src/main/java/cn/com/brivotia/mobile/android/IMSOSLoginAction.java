/*
 * Builds request parameter maps for device registration, PC binding, the PC list, PC password
 * retrieval, push ID lookup and login logs, and turns each JSON response into a Result. Each
 * operation is split in two: a Begin method checks its arguments and returns the map, and a Final
 * method reads the server's JSON. A Begin method that rejects its input returns null and stores
 * the failure with setLatestResult, so callers must check for null before sending. Two pairs share
 * state across the round trip: registration writes the OTP seed under the same user ID whose
 * public key it sent, and password retrieval keeps its SM2 private key in the cache between Begin
 * and Final.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSOSLoginAction extends IMSAction {

    public IMSOSLoginAction(Context context) {
        super(context);
    }

    /**
     * Runs the native key derivation over the password's bytes with the given hash count, then
     * Base64-encodes the result with NO_WRAP so the string has no line breaks.
     */
    public String deriveComplexPasswd(@NonNull String passwd,int hashLimitTimes){
        byte[] hashPasswdBinary = InfosecUtils.deriveKeyFromPlainNative(passwd.getBytes(),hashLimitTimes);
        return Base64.encodeToString(hashPasswdBinary,Base64.NO_WRAP);
    }

    public Map<String, String> deviceRegisteBegin(@NonNull String userName, @NonNull String oldImei, @NonNull String val, @NonNull String pushID) {
        // Every argument must be non-empty; null or "" for any of them gives IE1013 and a null
        // map.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldImei) || TextUtils.isEmpty(val) || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:参数不合法", new String[]{userName, oldImei, val, pushID});
            XLog.d("设备注册失败:参数不合法" + Arrays.toString(new String[]{userName, oldImei, val, pushID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        // The device's own identifier goes in "imei", and the caller's oldImei is sent beside it
        // under its own key.
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        requestParam.put("oldimei", oldImei);
        requestParam.put("val", val);
        requestParam.put("pushid", pushID);
        // The SM2 public key is read from the OTP entry keyed userName +
        // "_COLLABORATIVE_OTP_SEED", the same ID that deviceRegisteFinal later writes the returned
        // seed under.
        if (isCollaborative()) {
            InfosecOTP infosecOTP = new InfosecOTP();
            String pubKey = infosecOTP.getPubKey(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"));
            requestParam.put("sm2pubkey", pubKey);
        }
        requestParam.put("devicename", Build.DEVICE);
        requestParam.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        requestParam.put("devicetype", Build.MODEL);

        return requestParam;
    }

    /*
     * 注册后端返回说明
     * 成功：
     * {
     * "resultcode":"000000",
     * "seed":"...",
     * "mobile":"...",
     * "realname":"..."
     * }
     * 失败：
     * {
     * "resultcode":"IE1001"
     * }
     */
    public Result deviceRegisteFinal(@NonNull String userName, JSONObject jsonResult) {
        try {
            Result result = checkResponseData(jsonResult);
            // Any result other than "000000" from checkResponseData is returned as is, so nothing
            // is written locally for a failed registration.
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // optString stores "" when mobile or realname is absent instead of throwing, so only a
            // missing seed or resultcode leads to IE1008.
            SharedPreferences.Editor editor = getUserSP(userName).edit();
            editor.putString("userName", userName);
            editor.putString("mobileNo", jsonResult.optString("mobile"));
            editor.putString("realName", jsonResult.optString("realname"));
            editor.apply();

            if (isCollaborative()) {
                // 将返回的seed写入OTP，userId=${userName}_COLLABORATIVE_OTP_SEED
                String seed = jsonResult.getString("seed");
                InfosecOTP infosecOTP = new InfosecOTP();
                infosecOTP.writeSeed(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), seed, userName);
            }

            // 将该用户加入全局SP的已注册用户集合
            SharedPreferences sharedPreferences = getGlobalSP();
            // The stored set is copied into a new HashSet rather than changed in place, because
            // Android requires that the set returned by getStringSet is not modified; adding a
            // user who is already registered leaves the set unchanged.
            Set<String> initialUserGroup = sharedPreferences.getStringSet("REGISTED_USERS", null);
            Set<String> newUserGroup = new HashSet<>();
            if (initialUserGroup != null && initialUserGroup.size() > 0) {
                newUserGroup.addAll(initialUserGroup);
            }
            newUserGroup.add(userName);
            sharedPreferences.edit().putStringSet("REGISTED_USERS", newUserGroup).apply();
            return new Result(jsonResult.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            XLog.d("设备注册失败:JSON异常" + e);
            // The raw response JSON is kept as the Result's data so the caller can see which field
            // was missing.
            return new Result("IE1008", jsonResult.toString());
        }
    }

    /**
     * All four arguments, bindcode included, must be non-empty; the device description fields
     * match those sent at registration.
     */
    public Map<String, String> bindBegin(@NonNull String userName, @NonNull String pcName, @NonNull String pcImei, String bindcode) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pcName) || TextUtils.isEmpty(pcImei) || TextUtils.isEmpty(bindcode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:参数不合法", new String[]{userName, pcName, pcImei, bindcode});
            XLog.d("绑定PC失败:参数不合法" + Arrays.toString(new String[]{userName, pcName, pcImei, bindcode}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        requestParam.put("pcname", pcName);
        requestParam.put("pcimei", pcImei);
        requestParam.put("bindcode", bindcode);
        requestParam.put("devicename", Build.DEVICE);
        requestParam.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        requestParam.put("devicetype", Build.MODEL);
        return requestParam;
    }

    /**
     * Binding needs no local state, so the shared commonFinal handling is enough.
     */
    public Result bindFinal(JSONObject jsonResult) {
        return commonFinal(jsonResult);
    }

    public Map<String, String> getPCListBegin(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:参数不合法", new String[]{userName});
            XLog.d("获取PCList失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return requestParam;
    }

    public Result getPCListFinal(JSONObject jsonResult) {
        try {
            Result result = checkResponseData(jsonResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // getJSONArray throws when "pcList" is missing or is not an array, which is caught
            // below as IE1008; the array goes back as its JSON text.
            JSONArray pcList = jsonResult.getJSONArray("pcList");
            return new Result(jsonResult.getString("resultcode"), pcList.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:JSON异常", e);
            XLog.d("获取PCList失败:JSON异常" + e);
            return new Result("IE1008", jsonResult.toString());
        }
    }

    public Map<String, String> getPasswdBegin(@NonNull String userName, @NonNull String pcID) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pcID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:参数不合法", new String[]{userName, pcID});
            XLog.d("获取密码失败:参数不合法" + Arrays.toString(new String[]{userName, pcID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // 索引0为私钥，索引1为公钥
        SparseArray<byte[]> keyPair = new SM2().genKeyPair(null);
        // Each call makes a new key pair, and writing it under PC_PASSWD_DECODE_KEY replaces the
        // key from any earlier call, so getPasswdFinal can only decrypt a response to the latest
        // getPasswdBegin.
        byte[] privKey = keyPair.get(0);
        byte[] pubKey = keyPair.get(1);
        // Only the public half goes to the server; the private half stays on the device for
        // decryption.
        String pubKeyBase64Str = Base64.encodeToString(pubKey, Base64.NO_WRAP);
        writeCacheData("PC_PASSWD_DECODE_KEY", privKey);

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        requestParam.put("pcId", pcID);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        requestParam.put("sm2pubkey", pubKeyBase64Str);
        return requestParam;
    }

    public Result getPasswdFinal(JSONObject jsonResult) {
        try {
            Result result = checkResponseData(jsonResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String pcPasswd = "", pcPasswd2 = "";
            String mdata = jsonResult.getString("mdata");
            // The private key comes from the cache filled by getPasswdBegin; getPasswdFinal must
            // therefore run after that call.
            byte[] privKey = (byte[]) readCacheData("PC_PASSWD_DECODE_KEY");
            // Both mdata and mdata2 must be present as keys, or getString throws, but either may
            // be empty; an empty field skips decryption and leaves that password as "".
            if (!TextUtils.isEmpty(mdata)) {
                byte[] data = Base64.decode(mdata, Base64.NO_WRAP);
                byte[] pcPasswdByteArr = new SM2().decryptWithoutASN(data, privKey);
                pcPasswd = new String(pcPasswdByteArr);
            }
            String mdata2 = jsonResult.getString("mdata2");
            if (!TextUtils.isEmpty(mdata2)) {
                byte[] data2 = Base64.decode(mdata2, Base64.NO_WRAP);
                byte[] pcPasswdByteArr2 = new SM2().decryptWithoutASN(data2, privKey);
                pcPasswd2 = new String(pcPasswdByteArr2);
            }
            // The two passwords are joined with a colon, for example "abc" and "" give "abc:".
            return new Result(jsonResult.getString("resultcode"), pcPasswd.concat(":").concat(pcPasswd2));
        } catch (JSONException | IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取密码失败:JSON异常", e);
            XLog.d("获取密码失败:JSON异常" + e);
            return new Result("IE1008", jsonResult.toString());
        }
    }

    public Map<String, String> getPushIDBegin(@NonNull String userName, @NonNull String pushID) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pushID)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:参数不合法", new String[]{userName, pushID});
            XLog.d("获取pushID失败:参数不合法" + Arrays.toString(new String[]{userName, pushID}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        requestParam.put("pushid", pushID);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return requestParam;
    }

    public Result getPushIDFinal(JSONObject jsonResult) {
        try {
            Result result = checkResponseData(jsonResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // The push ID comes from the "pushId" field, which differs in case from the "pushid"
            // request key.
            String pushID = jsonResult.getString("pushId");
            return new Result(jsonResult.getString("resultcode"), pushID);
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:JSON异常", e);
            XLog.d("获取pushID失败:JSON异常" + e);
            return new Result("IE1008", jsonResult.toString());
        }
    }


    public Map<String, String> getLoginLogBegin(@NonNull String userName, @NonNull String pcImei) {
        // Only userName is checked here; pcImei is put into the map as given.
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:参数不合法", new String[]{userName});
            XLog.d("获取Log失败:参数不合法" + Arrays.toString(new String[]{userName, pcImei}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> requestParam = new HashMap<>();
        requestParam.put("username", userName);
        requestParam.put("pcimei", pcImei);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return requestParam;
    }

    public Result getLoginLogFinal(JSONObject jsonResult) {
        try {
            Result result = checkResponseData(jsonResult);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // The "logList" array is returned as JSON text, and a missing or non-array field is
            // reported as IE1008.
            JSONArray logList = jsonResult.getJSONArray("logList");
            return new Result(jsonResult.getString("resultcode"), logList.toString());
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            XLog.d("设备注册失败:JSON异常" + e);
            return new Result("IE1008", jsonResult.toString());
        }
    }

}

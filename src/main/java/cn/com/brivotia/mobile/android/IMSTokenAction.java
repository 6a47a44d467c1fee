/*
 * Manages OTP seeds for a user through the native InfosecOTP store. The main seed is stored under
 * the username, and extra seeds under username_seedId, with the extra ids listed in the user's
 * shared preferences under SEED_IDS. Seed download takes two calls: seedBegin makes an SM2 key
 * pair, caches the private key and returns the public key for the request. seedFinal then decrypts
 * each returned seed with that cached key, re-encrypts it under the store's public key and writes
 * it with the PIN. PIN changes and data clears go from the main seed to every recorded extra seed.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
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

/**
 * Token操作
 */
public class IMSTokenAction extends IMSAction {

    /**
     * Native seed store, where each seed is addressed by a name: the username or username_seedId.
     */
    private InfosecOTP infosecOTP;

    public IMSTokenAction(Context context) {
        super(context);
        infosecOTP = new InfosecOTP();
    }

    /**
     * change pin to newpin
     *
     * @param username 用户名
     * @param oldPin   旧密码
     * @param newPin   新密码
     */
    public boolean changePIN(@NonNull String username, @NonNull String oldPin, @NonNull String newPin) {
        // Only the main seed's outcome is returned; results for extra seeds are ignored, so true
        // does not show that every extra seed took the new PIN.
        boolean changed = infosecOTP.changePINNative(username, oldPin, newPin);
        Set<String> seedIDs = getSeedIDs(username);
        // getSeedIDs gives null when no extra seed was ever recorded, hence the null check.
        if (seedIDs != null && seedIDs.size() > 0) {
            for (String seedID : seedIDs) {
                infosecOTP.changePINNative(username + "_" + seedID, oldPin, newPin);
            }
        }
        return changed;
    }

    /**
     * 本地是否有种子数据
     *
     * @param username 用户名
     */
    public boolean checkSeedExist(@NonNull String username) {
        return infosecOTP.checkSeedNative(username);
    }

    /**
     * 修改PIN，种子编号不参与，等同于changePIN<br>
     *
     * @param username 用户名
     * @param seedID   种子编号
     * @param oldPin   旧密码
     * @param newPin   新密码
     */
    public boolean changePINWithID(@NonNull String username, @NonNull String seedID, @NonNull String oldPin, @NonNull String newPin) {
        // seedID is ignored, and the change runs on the main seed and all recorded extra seeds.
        return changePIN(username, oldPin, newPin);
    }

    /**
     * 本地是否有指定编号的种子数据<br>
     */
    public boolean checkSeedExistWithID(@NonNull String username, @NonNull String seedID) {
        // The name joins username, an underscore and seedID, so user1 with seed 7 is checked as
        // user1_7, the same name writeSeedWithID writes.
        return infosecOTP.checkSeedNative(username + "_" + seedID);
    }

    /**
     * 清除Token缓存数据
     *
     * @param username 用户名
     */
    public boolean clearTokenData(@NonNull String username) {
        // Only the main seed's result is returned, and the SEED_IDS set in preferences is left as
        // it is.
        boolean cleared=infosecOTP.clearData(username);
        Set<String> seedIDs=getSeedIDs(username);
        if(seedIDs!=null&&seedIDs.size()>0){
            for(String seedID:seedIDs){
                infosecOTP.clearData(username+"_"+seedID);
            }
        }
        return cleared;
    }

    /**
     * 生成动态密码<br>
     *
     * @param username   用户名
     * @param pin        用户PIN
     * @param numMask    掩码
     * @param timeStamp  时间戳
     * @param macAddress mac地址部分
     * @param dynimic    时间部分
     * @param len        数据长度
     */
    public String getOTP(@NonNull String username, @NonNull String pin, @NonNull String numMask, long timeStamp, String macAddress, int dynimic, int len) {
        if (IMSSdk.enableDebugLog) {
            // The pin is masked in this log, but the OTP produced below is logged as it is.
            XLog.d("getOTP" + Arrays.toString(new String[]{username, "***", numMask, String.valueOf(timeStamp), macAddress, String.valueOf(dynimic), String.valueOf(len)}));
        }
        String otp = infosecOTP.getOTPNative(username, pin, numMask, timeStamp, macAddress, dynimic, len);
        if (IMSSdk.enableDebugLog) {
            XLog.d("getOTP " + otp);
        }
        return otp;
    }

    /**
     * 用指定编号的种子生成动态密码<br>
     * @param username   用户名
     * @param seedID     种子编号
     * @param pin        用户PIN
     * @param numMask    掩码
     * @param timeStamp  时间戳
     * @param macAddress mac地址部分
     * @param dynimic    时间部分
     * @param len        数据长度
     */
    public String getOTPWithID(@NonNull String username, @NonNull String seedID, @NonNull String pin, @NonNull String numMask, long timeStamp, String macAddress, int dynimic, int len) {
        if (IMSSdk.enableDebugLog) {
            XLog.d("getOTPWithID" + Arrays.toString(new String[]{username, seedID, "***", numMask, String.valueOf(timeStamp), macAddress, String.valueOf(dynimic), String.valueOf(len)}));
        }
        String otp = infosecOTP.getOTPNative(username + "_" + seedID, pin, numMask, timeStamp, macAddress, dynimic, len);
        if (IMSSdk.enableDebugLog) {
            XLog.d("getOTPWithID " + otp);
        }
        return otp;
    }

    /**
     * 验证PIN<br>
     *
     * @param username 用户名
     * @param pin      用户PIN
     */
    public int verifyPIN(@NonNull String username, @NonNull String pin) {
        // The native int code is returned unchanged.
        return infosecOTP.verifyPINNative(username, pin);
    }

    /**
     * 用指定编号的种子验证PIN<br>
     * @param username 用户名
     * @param seedID   种子编号
     * @param pin      用户PIN
     */
    public int verifyPINWithID(@NonNull String username, @NonNull String seedID, @NonNull String pin) {
        return infosecOTP.verifyPINNative(username + "_" + seedID, pin);
    }

    /**
     * 获取种子编号列表
     *
     * @param username 用户编号
     */
    public Set<String> getSeedIDs(@NonNull String username) {
        // This returns null, not an empty set, when no extra seed was ever written.
        return getUserSP(username).getStringSet("SEED_IDS", null);
    }

    /**
     * 本地生成密钥对获取种子<br>
     *
     * @param username 用户编号
     * @param pin      用户PIN
     */
    public Map<String, String> seedBegin(@NonNull String username, @NonNull String pin) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pin)) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:参数不合法", new String[]{username});
            XLog.d("申请种子失败:参数不合法" + Arrays.toString(new String[]{username}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // A PIN of 256 characters or more is rejected with the same IE1013 code as missing
        // arguments.
        if (pin.length() >= 256) {
            XLog.d("申请种子失败:PIN过长");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // 0: 私钥, 1: 公钥
        SparseArray keyPair = new SM2().genKeyPair(username);
        // seedFinal and writeSeedWithID read this private key to decrypt the seeds, so seedFinal
        // must follow the seedBegin whose public key was sent.
        writeCacheData("OTP_SEED_PROTECT_KEY", keyPair.get(0));
        params.put("sm2pubkey", Base64.encodeToString((byte[]) keyPair.get(1), Base64.NO_WRAP));
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * Stores one extra seed: seedSm4 is Base64 ciphertext for the cached SM2 key, and seedid names
     * the slot. An empty seed or id makes this a no-op, and errors are only logged, so seedFinal
     * carries on either way.
     */
    private void writeSeedWithID(@NonNull String username, @NonNull String pin, String seedSm4, String seedid) {
        try {

            if (!TextUtils.isEmpty(seedSm4) && !TextUtils.isEmpty(seedid)) {
                byte[] priKeyBytes = (byte[]) readCacheData("OTP_SEED_PROTECT_KEY");
                SM2 sm2 = new SM2();
                byte[] seedSm4bytes = Base64.decode(seedSm4,Base64.NO_WRAP);
                byte[] seedBytes = sm2.decryptWithoutASN(seedSm4bytes, priKeyBytes);
                // The plain seed is re-encrypted under the public key that the native store
                // returns for username_seedid before it is written.
                byte[] pubKeyBytes = Base64.decode(infosecOTP.getPubKey(username + "_" + seedid), Base64.NO_WRAP);
                seedSm4 = sm2.encode(pubKeyBytes, seedBytes, false);
                // The id is recorded only when the seed was written.
                if (!infosecOTP.writeSeed(username + "_" + seedid, seedSm4, pin)) {
                    return;
                }
                // A fresh HashSet is filled because the set from getStringSet must not be modified
                // in place. Re-adding an existing id leaves the set unchanged.
                Set<String> seedIDs = getUserSP(username).getStringSet("SEED_IDS", null);
                Set<String> newSeedIDs = new HashSet<>();
                if (seedIDs != null && seedIDs.size() > 0) {
                    newSeedIDs.addAll(seedIDs);
                }

                newSeedIDs.add(seedid);
                getUserSP(username).edit().putStringSet("SEED_IDS", newSeedIDs).apply();
                XLog.d("writeSeedWithID 成功");
            }
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("writeSeedWithID 失败:JSON异常" + e);
        }
    }

    /**
     * 本地生成密钥对获取种子的响应部分<br>
     * @param username 用户编号
     * @param pin      用户PIN
     * @param responseJSON 接口返回数据
     */
    public Result seedFinal(@NonNull String username, @NonNull String pin, JSONObject responseJSON) {
        try {
            Result result = checkResponseData(responseJSON);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("下载种子失败： " + result.getResultID());
                return result;
            }
            // seed is required, and its absence throws into the catch and gives IE1008. seedId is
            // optional, and an empty one makes writeSeedWithID skip this seed.
            String seedSm4 = responseJSON.getString("seed");
            writeSeedWithID(username,pin,seedSm4, responseJSON.optString("seedId"));

            // pcseeds is optional, and each element adds one more extra seed under its own seedId.
            JSONArray pcseeds=responseJSON.optJSONArray("pcseeds");
            if(pcseeds!=null&&pcseeds.length()>0){
                for(int i=0;i<pcseeds.length();i++) {
                    JSONObject jo = pcseeds.getJSONObject(i);
                    String pcSeed = jo.optString("seed");
                    writeSeedWithID(username, pin, pcSeed, jo.optString("seedId"));
                }
            }
            /* 把种子插入到客户端 */
            byte[] priKeyBytes = (byte[]) readCacheData("OTP_SEED_PROTECT_KEY");
            SM2 sm2 = new SM2();
            byte[] seedSm4bytes = Base64.decode(seedSm4,Base64.NO_WRAP);
            byte[] seedBytes = sm2.decryptWithoutASN(seedSm4bytes, priKeyBytes);
            byte[] pubKeyBytes = Base64.decode(infosecOTP.getPubKey(username), Base64.NO_WRAP);
            seedSm4 = sm2.encode(pubKeyBytes, seedBytes, false);

            XLog.d("申请种子成功");
            // A successful write returns the server's resultcode, and a failed native write gives
            // IE1004.
            return new Result(infosecOTP.writeSeed(username, seedSm4, pin) ? responseJSON.getString("resultcode") : "IE1004");
        } catch (JSONException | IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("申请种子失败:JSON异常：" + e);
            // An IOException from the SM2 steps is reported under the same IE1008 code as JSON
            // errors.
            return new Result("IE1008", responseJSON.toString());
        }
    }

    /**
     * 查看状态<br>
     *
     * @param username 用户编号
     */
    public Map<String, String> statusOnLineBegin(@NonNull String username) {
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[]{username});
            XLog.d("获取状态失败:参数不合法" + Arrays.toString(new String[]{username}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 查看状态<br>
     * @param responseJSON 接口返回数据
     */
    public Result statusOnLineFinal(JSONObject responseJSON) {
        try {
            Result result = checkResponseData(responseJSON);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // netpassstate maps 0 to IE1022, 1 to IE1024, 2 to IE1023 and 3 to IE1025. Any other
            // value keeps the success result, and a missing field throws into the catch.
            switch (responseJSON.getInt("netpassstate")) {
                case 0:
                    result = new Result("IE1022");
                    break;
                case 2:
                    result = new Result("IE1023");
                    break;
                case 1:
                    result = new Result("IE1024");
                    break;
                case 3:
                    result = new Result("IE1025");
                    break;
            }
            XLog.d("获取状态成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常" + e);
            return new Result("IE1008", responseJSON.toString());
        }
    }


}

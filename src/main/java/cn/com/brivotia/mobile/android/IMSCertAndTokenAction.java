/*
 * Extends the certificate flow so that each certificate request also provisions OTP seeds. Both
 * Begin methods add the user's SM2 public key from InfosecOTP to the parent's request parameters.
 * Both Final methods run the parent's handling first and import the returned seeds only when that
 * result is "000000". Seeds tagged with a seed id are stored under "userId_seedId", and their ids
 * are recorded in the user's SEED_IDS preference set.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import com.elvishew.xlog.XLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSCertAndTokenAction extends IMSCertAction {

    /**
     * One instance per action; it supplies the public key sent with requests and stores the seeds
     * returned.
     */
    private InfosecOTP infosecOTP;

    public IMSCertAndTokenAction(Context context) {
        super(context);
        infosecOTP = new InfosecOTP();
    }

    /**
     * Adds the key to the map it is given and returns that same map, so the parent's map is
     * changed in place.
     */
    private Map<String, String> reorganizeRequestParams(String userId, Map<String, String> requestData){
        /**
         * 添加新的sm2 Pub
         */
        requestData.put("sm2pubkey", infosecOTP.getPubKey(userId));
        return requestData;
    }

    /**
     * 证书申请请求参数，附加sm2公钥
     */
    @Override
    public Map<String, String> certBegin(@NonNull String userId, @NonNull String userPWD) {
        return reorganizeRequestParams(userId, super.certBegin(userId, userPWD));
    }

    /**
     * 处理证书申请结果并导入种子
     */
    @Override
    public Result certFinal(@NonNull String userId, @NonNull String userPWD, JSONObject responseData) {
        return checkAndImportSeed(userId, userPWD, responseData, super.certFinal(userId, userPWD, responseData));
    }

    /**
     * Any failure result from the parent is returned unchanged; "seed" is read first, so a reply
     * without it gives IE1008 before any seed is written.
     */
    private Result checkAndImportSeed(@NonNull String userId, @NonNull String userPWD, JSONObject responseData, Result result){
        try {
            if (!TextUtils.equals("000000", result.getResultID()))
                return result;
            /**
             * 导入服务端返回的种子
             */
            String userSeed = responseData.getString("seed");
            String seedId = responseData.optString("seedId");
            // seedId 导入种子
            // Each tagged seed is stored as "userId_seedId" and, once written, its id is added to
            // the user's SEED_IDS. The set from getStringSet is copied because SharedPreferences
            // forbids modifying it in place. A repeated id leaves the set unchanged.
            if (!TextUtils.isEmpty(seedId) && infosecOTP.writeSeed(userId.concat("_").concat(seedId), userSeed, userPWD)){
                Set<String> seedIds = getUserSP(userId).getStringSet("SEED_IDS", null);
                Set<String> newSeedIds = new HashSet<>();
                if (seedIds != null && seedIds.size() > 0)
                    newSeedIds.addAll(seedIds);
                newSeedIds.add(seedId);
                getUserSP(userId).edit().putStringSet("SEED_IDS", newSeedIds).apply();
            }
            // oldSeedId 导入种子
            String oldSeed = responseData.optString("oldSeed");
            String oldSeedId = responseData.optString("oldSeedId");
            // The old seed is imported only when both the seed and its id are present, and its id
            // is recorded only once it is written.
            if (!TextUtils.isEmpty(oldSeed) && !TextUtils.isEmpty(oldSeedId)
                    && infosecOTP.writeSeed(userId.concat("_").concat(oldSeedId), oldSeed, userPWD)){
                Set<String> seedIds = getUserSP(userId).getStringSet("SEED_IDS", null);
                Set<String> newSeedIds = new HashSet<>();
                if (seedIds != null && seedIds.size() > 0)
                    newSeedIds.addAll(seedIds);
                newSeedIds.add(oldSeedId);
                getUserSP(userId).edit().putStringSet("SEED_IDS", newSeedIds).apply();
            }
            // 给userId用户导入种子
            result = new Result(infosecOTP.writeSeed(userId, userSeed, userPWD) ? responseData.getString("resultcode") : "IE1004");
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:JSON异常", e);
            XLog.d("申请种子失败:JSON异常" + e);
            return new Result("IE1008", responseData.toString());
        }
        return result;
    }

    /**
     * 协同认证获取证书
     */
    @Override
    public Map<String, String> collaborateCertBegin(@NonNull String userId, @NonNull String userPWD, JSONObject responseData) {
        // A null from the parent means no request should be sent, so it is passed on without
        // adding the public key.
        Map<String, String> requestParams = super.collaborateCertBegin(userId, userPWD, responseData);
        if(requestParams == null)
            return null;
        //重组申请证书请求参数
        return reorganizeRequestParams(userId, requestParams);
    }

    /**
     * 协同认证获取证书
     */
    @Override
    public Result collaborateCertFinal(@NonNull String userId, @NonNull String userPWD, JSONObject responseData) {
        return checkAndImportSeed(userId, userPWD, responseData, super.collaborateCertFinal(userId, userPWD, responseData));
    }
}

/*
 * Keeps user profiles in per-user SharedPreferences and, for each server user operation (register,
 * query, sign code, signup, lock, unlock, online status, profile updates), builds the request
 * parameters and applies the reply. Each operation is a pair. The Begin method checks its
 * arguments and returns a parameter map, or returns null after storing an IE1013 result through
 * setLatestResult. The Final method runs the server JSON through checkResponseData and changes
 * local data only when the result ID is "000000". A JSONException in any Final yields IE1008
 * carrying the raw JSON text. signupFinal and updateEmailFinal read values that their Begin method
 * wrote with writeCacheData, so for these two the Begin call must come before the Final call. The
 * global "REGISTED_USERS" string set lists signed users; signupFinal adds to it and deleteUser
 * removes from it.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关（查询、注册、修改、签约、锁定、解锁等）
 */
public class IMSUserAction extends IMSAction {

    public IMSUserAction(Context ctx) {
        super(ctx);
    }

    /**
     * 删除用户信息
     *
     * @param userName 用户名
     * @return 是否删除成功
     */
    public boolean deleteUser(String userName) {
        // An empty or null name returns false before any preferences are touched.
        if (TextUtils.isEmpty(userName)) return false;
        SharedPreferences sp = getUserSP(userName);
        // The profile is cleared before the registry check, so a name missing from REGISTED_USERS
        // still loses its per-user data even though the method returns false.
        sp.edit().clear().apply();
        Set<String> userSet = getGlobalSP().getStringSet("REGISTED_USERS", null);
        // A missing registry is treated as empty, which makes the next check return false.
        if (null == userSet) userSet = new HashSet<>();
        if (!userSet.contains(userName)) return false;

        // The removal is done on a fresh copy that is then written back, rather than by editing
        // the set returned by getStringSet.
        Set<String> newSet = new HashSet<>(userSet);
        newSet.remove(userName);
        getGlobalSP().edit().putStringSet("REGISTED_USERS", newSet).apply();
        //移除证书、令牌
        new IMSCertAction(context).clearCertData(userName);
        new IMSTokenAction(context).clearTokenData(userName);
        XLog.d("删除用户成功");
        return true;
    }

    /**
     * 获取用户邮箱地址
     */
    public String getEmail(String userName) {
        // Returns null only if nothing was ever stored; after signupFinal a field absent from the
        // reply is stored as "" because of optString.
        return getUserSP(userName).getString("email", null);
    }

    /**
     * 获取用户手机号
     */
    public String getMobileNo(String userName) {
        return getUserSP(userName).getString("mobileNo", null);
    }

    /**
     * 获取用户真实姓名
     */
    public String getRealName(String userName) {
        return getUserSP(userName).getString("realName", null);
    }

    /**
     * 获取用户签约码
     */
    public String getSignCode(String userName) {
        return getUserSP(userName).getString("signCode", null);
    }

    /**
     * 获取所有已签约用户
     */
    public List<String> getSignedUsers() {
        // Always returns a new, possibly empty list, so callers can change it without touching the
        // stored set; the order of names is not defined because the source is a HashSet.
        List<String> users = new ArrayList<>();
        Set<String> registeredUsers = getGlobalSP().getStringSet("REGISTED_USERS", null);
        if (null != registeredUsers && registeredUsers.size() > 0) {
            users.addAll(registeredUsers);
        }
        return users;
    }

    /**
     * 获取用户UID
     */
    public String getUID(String userName) {
        return getUserSP(userName).getString("uid", null);
    }

    /**
     * 用户是否支持证书
     *
     * @return true:是/false:否
     */
    public boolean isCertUser(String userName) {
        // signupFinal stores the server's "iscert" value here through optInt, so an absent field
        // becomes 0; only the exact value 1 counts as true.
        return 1 == getUserSP(userName).getInt("isCertEnable", 0);
    }

    /**
     * 用户是否已经被锁定
     */
    public boolean isLocked(String userName) {
        // Set to true by lockFinal and to false by unLockFinal; a user never locked reads as
        // false.
        return getUserSP(userName).getBoolean("USER_LOCKED", false);
    }

    /**
     * 用户是否支持令牌
     *
     * @return true:是/false:否
     */
    public boolean isTokenUser(String userName) {
        return 1 == getUserSP(userName).getInt("isTokenEnable", 0);
    }

    /**
     * 账户锁定，开始
     */
    public Map<String, String> lockBegin(@NonNull String userName) {
        // On invalid input the caller gets null and must read the latest result to find IE1013.
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "锁定失败:参数不合法", new String[]{userName});
            XLog.d("锁定失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        // The device identifier from Util is sent with the request so the server can tie the lock
        // to this device.
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }

    /**
     * 账户锁定，结束
     */
    public Result lockFinal(String userName, JSONObject data) {
        try {
            // A server failure is returned unchanged and the local lock flag is left alone.
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("锁定用户失败：" + result.getResultID());
                return result;
            }
            SharedPreferences sp = getUserSP(userName);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("USER_LOCKED", true);
            editor.apply();
            XLog.d("锁定用户成功");
            // resultcode is read again after the flag was already applied, so a reply without it
            // yields IE1008 while the user stays marked as locked.
            return new Result(data.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "锁定失败:JSON异常", e);
            XLog.d("锁定失败:JSON异常：" + e);
        }
        // Reached only through the JSONException path; the whole reply text becomes the
        // description.
        return new Result("IE1008", data.toString());
    }

    /**
     * 注册开始
     */
    public Map<String, String> newUserBegin(@NonNull String userName, @NonNull String realName, @NonNull String mobile, @NonNull String email, int flag, int istoken) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(realName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:参数不合法", new String[]{userName, realName, mobile, email, String.valueOf(flag)});
            XLog.d("添加新用户失败：" + "添加新用户失败:参数不合法" + Arrays.toString(new String[]{userName, realName, mobile, email, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The flag decides which contact must be present: 2 needs a mobile number and 1 needs an
        // email. Any other value skips both checks.
        if (2 == flag && TextUtils.isEmpty(mobile)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:指定发送到手机但手机号为空", new String[]{userName, realName, mobile, email, String.valueOf(flag)});
            XLog.d("添加新用户失败：" + "添加新用户失败:指定发送到手机但手机号为空" + Arrays.toString(new String[]{userName, realName, mobile, email, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (1 == flag && TextUtils.isEmpty(email)) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:指定发送到邮箱但地址为空", new String[]{userName, realName, mobile, email, String.valueOf(flag)});
            XLog.d("添加新用户失败：" + "添加新用户失败:指定发送到邮箱但地址为空" + Arrays.toString(new String[]{userName, realName, mobile, email, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("realname", realName);
        // flag and istoken are always sent as decimal strings, so flag 2 becomes "2". mobile and
        // email are added only when they are non-empty.
        params.put("flag", String.valueOf(flag));
        params.put("istoken", String.valueOf(istoken));

        if (!TextUtils.isEmpty(mobile)) params.put("mobile", mobile);
        if (!TextUtils.isEmpty(email)) params.put("email", email);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }

    /**
     * 注册结束
     */
    public Result newUserFinal(String userName, JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("添加新用户失败：" + result.getResultID());
                return result;
            }
            // getString throws when "uid" is absent, giving IE1008. An empty uid keeps any
            // previously cached one.
            String uid = data.getString("uid");
            if (!TextUtils.isEmpty(uid)) {
                getUserSP(userName).edit().putString("uid", uid).apply();
            }
            XLog.d("添加新用户成功");
            // On success the description is the full reply JSON, resultcode included.
            result.setResultDesc(data.toString());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "添加新用户失败:JSON异常", e);
            XLog.d("添加新用户失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 查询用户信息，开始
     */
    public Map<String, String> queryCertBegin(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "查询用户失败:参数不合法", new String[]{userName});
            XLog.d("查询用户失败：" + "查询用户失败:参数不合法" + Arrays.toString(new String[]{userName}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);

        return params;
    }

    /**
     * 查询用户信息，结束
     */
    public Result queryCertFinal(String userName, JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("查询用户失败：" + result.getResultID());
                return result;
            }
            // A missing or empty "data" array is not an error. Entries that are not objects, or
            // that lack a non-empty "device" or "uid", are skipped.
            JSONArray entries = data.optJSONArray("data");
            if (null != entries && entries.length() > 0) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    if (null == entry || !entry.has("device") || !entry.has("uid")) continue;
                    String type = entry.optString("device");
                    String uid = entry.optString("uid");
                    if (TextUtils.isEmpty(type) || TextUtils.isEmpty(uid)) continue;
                    // Only "N1" entries update the cached uid; if several match, the last one in
                    // the array wins.
                    if (TextUtils.equals("N1", type)) {//缓存简化流程中用到的UID
                        getUserSP(userName).edit().putString("uid", uid).apply();
                    }
                }
            }
            XLog.d("查询用户成功");
            result.setResultDesc(data.toString());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "查询用户失败:JSON异常", e);
            XLog.d("查询用户失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 获取签约码，开始
     */
    public Map<String, String> signCodeBegin(@NonNull String userName, @NonNull String uid, int flag) {
        // Only one identifier is needed. A non-empty uid takes precedence and is sent alone, so
        // with uid "7" and any userName, only uid and flag go out. With an empty uid, username and
        // the device identifier are sent instead.
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:参数不合法", new String[]{userName, uid, String.valueOf(flag)});
            XLog.d("获取签约码失败:参数不合法" + Arrays.toString(new String[]{userName, uid, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(uid)) {
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        } else {
            params.put("uid", uid);
        }
        params.put("flag", String.valueOf(flag));
        return params;
    }

    /**
     * 获取签约码，结束
     */
    public Result signCodeFinal(JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // optString never throws, so a missing "code" leaves the description as
            // checkResponseData set it.
            String code = data.optString("code");
            if (!TextUtils.isEmpty(code)) {
                result.setResultDesc(code);
            }
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:JSON异常", e);
            XLog.d("获取签约码失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 签约开始
     */
    public Map<String, String> signupBegin(@NonNull String userName, @NonNull String tattedcode) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(tattedcode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "签约失败:参数不合法", new String[]{userName, tattedcode});
            XLog.d("签约失败:参数不合法" + Arrays.toString(new String[]{userName, tattedcode}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // signupFinal reads both values back from the cache. Another signupBegin before that Final
        // would overwrite them, and the profile would be saved under the later name.
        writeCacheData("USER_NAME", userName);
        writeCacheData("TATTED_CODE", tattedcode);

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("tattedcode", tattedcode);
        if (isCollaborative()) {//协同认证时，如果打开了协同开关，则计算公钥上送
            InfosecOTP otp = new InfosecOTP();
            // This seed ID must stay identical to the one built in signupFinal, because the public
            // key sent here has to match the seed written there.
            String seedID = userName.concat("_").concat("COLLABORATIVE_OTP_SEED");//协同令牌的种子ID
            String pubKey = otp.getPubKey(seedID);
            params.put("sm2pubkey", pubKey);
        }
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }

    /**
     * 签约结束
     */
    public Result signupFinal(JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("签约失败：" + result.getResultID());
                return result;
            }
            // The name and code come from the cache filled by signupBegin, not from the reply.
            String userName = (String) readCacheData("USER_NAME");
            String tattedcode = (String) readCacheData("TATTED_CODE");
            SharedPreferences sp = getUserSP(userName);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userName", userName);
            editor.putString("signCode", tattedcode);
            // opt accessors never throw: missing text fields are saved as "" and missing numbers
            // as 0, so isCertUser and isTokenUser then report false.
            editor.putString("mobileNo", data.optString("mobile"));
            editor.putString("realName", data.optString("realname"));
            editor.putString("email", data.optString("email"));
            editor.putInt("isCertEnable", data.optInt("iscert"));
            editor.putInt("isTokenEnable", data.optInt("istoken"));
            editor.putInt("keyLength", data.optInt("keylength"));
            editor.putString("algorithm", data.optString("algorithm"));
            editor.apply();
            // The collaborative seed is stored only when the collaborative switch is on and the
            // reply actually has a "seed" field; getString cannot throw here after the has check.
            if (isCollaborative() && data.has("seed")) {//协同令牌
                String seedValue = data.getString("seed");//获取到的种子
                InfosecOTP otp = new InfosecOTP();
                String seedID = userName.concat("_").concat("COLLABORATIVE_OTP_SEED");//协同令牌的种子ID
                otp.writeSeed(seedID, seedValue, userName);
            }
            SharedPreferences globalSP = getGlobalSP();
            Set<String> oldSet = globalSP.getStringSet("REGISTED_USERS", null);
            // A fresh set is filled from the old one and written back. Because it is a set,
            // signing the same user again adds no duplicate.
            Set<String> newSet = new HashSet<>();
            if (null != oldSet && oldSet.size() > 0) {
                newSet.addAll(oldSet);
            }
            newSet.add(userName);
            globalSP.edit().putStringSet("REGISTED_USERS", newSet).apply();
            XLog.d("签约成功");
            // A reply missing resultcode lands in IE1008 even though the profile and registry were
            // already written.
            return new Result(data.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "签约失败:JSON异常", e);
            XLog.d("签约失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 获取用户在线状态，开始
     */
    public Map<String, String> statusOnLineBegin(@NonNull String userName) {
        if (TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", userName);
            XLog.d("获取状态失败:参数不合法" + userName);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * 获取用户在线状态，结束
     */
    public Result statusOnLineFinal(JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("获取状态失败：" + result.getResultID());
                return result;
            }
            // The result code is read before removal; the description is the reply without
            // "resultcode".
            Result statusResult = new Result(data.getString("resultcode"));
            // remove changes the caller's JSONObject, so the caller no longer sees resultcode
            // afterwards.
            data.remove("resultcode");
            statusResult.setResultDesc(data.toString());
            XLog.d("获取状态成功");
            return statusResult;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            XLog.d("获取状态失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 账户解锁，开始
     */
    public Map<String, String> unLockBegin(@NonNull String userName, @NonNull String locktrade) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(locktrade)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解锁失败:参数不合法", new String[]{userName, locktrade});
            XLog.d("解锁失败:参数不合法" + Arrays.toString(new String[]{userName, locktrade}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("locktrade", locktrade);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }

    /**
     * 账户解锁，结束
     */
    public Result unLockFinal(String userName, JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("解锁失败：" + result.getResultID());
                return result;
            }
            SharedPreferences sp = getUserSP(userName);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("USER_LOCKED", false);
            editor.apply();
            XLog.d("解锁成功");
            return new Result(data.getString("resultcode"));
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "解锁失败:JSON异常", e);
            XLog.d("解锁失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 修改邮箱，开始
     */
    public Map<String, String> updateEmailBegin(@NonNull String userName, @NonNull String uid, @NonNull String email) {
        // Either identifier suffices, with uid preferred as in signCodeBegin. The email itself is
        // not checked and is sent as given.
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)) {
            IMSSdk.mLogger.log(Level.SEVERE, "邮箱更新失败:参数不合法", new String[]{userName, uid});
            XLog.d("邮箱更新失败:参数不合法" + Arrays.toString(new String[]{userName, uid}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(uid)) {
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        } else {
            params.put("uid", uid);
        }
        params.put("email", email);
        // The new email is cached so that updateEmailFinal can store it; the server reply does not
        // supply it.
        writeCacheData("email", email);

        return params;
    }

    /**
     * 修改邮箱，结束
     */
    public Result updateEmailFinal(@NonNull String userName, JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("更新邮箱失败：" + result.getResultID());
                return result;
            }
            SharedPreferences sp = getUserSP(userName);
            SharedPreferences.Editor editor = sp.edit();
            // The email comes from the cache written by updateEmailBegin. Without that earlier
            // call, the stored email is whatever the cache holds.
            String tmpEmail = (String) readCacheData("email");
            editor.putString("email", tmpEmail);
            editor.apply();
            Result resultStatus = new Result(data.getString("resultcode"));
            // As in statusOnLineFinal, the caller's reply object loses its resultcode entry.
            data.remove("resultcode");
            resultStatus.setResultDesc(data.toString());
            XLog.d("更新邮箱成功");
            return resultStatus;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新邮箱失败:JSON异常", e);
            XLog.d("更新邮箱失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }

    /**
     * 更新用户信息之所有，开始
     */
    public Map<String, String> updateUserForAllBegin(String uid, String userName, @NonNull String realname, String email, String mobile) {
        // Only the real name is required. email and mobile may be null and are still put into the
        // map, which HashMap allows.
        if (TextUtils.isEmpty(realname)) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新用户失败:参数不合法，真实姓名为空");
            XLog.d("更新用户失败:参数不合法，真实姓名为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(uid)) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新用户失败:参数不合法", new String[]{userName, uid});
            XLog.d("更新用户失败:参数不合法" + Arrays.toString(new String[]{userName, uid}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // The identifier rule matches signCodeBegin: uid when present, otherwise username plus the
        // device identifier.
        if (TextUtils.isEmpty(uid)) {
            params.put("username", userName);
            params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        } else {
            params.put("uid", uid);
        }
        params.put("email", email);
        params.put("mobile", mobile);
        params.put("realname", realname);

        return params;
    }

    /**
     * 更新用户信息之所有，结束
     */
    public Result updateUserForAllFinal(String userName, String email, @NonNull String realname, String mobile, JSONObject data) {
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.d("更新信息失败：" + result.getResultID());
                return result;
            }
            SharedPreferences sp = getUserSP(userName);
            SharedPreferences.Editor editor = sp.edit();
            // The stored values are the arguments, not fields from the reply, so callers must pass
            // the same email, mobile and name they gave to updateUserForAllBegin.
            editor.putString("email", email);
            editor.putString("mobileNo", mobile);
            editor.putString("realName", realname);
            editor.apply();
            Result resultStatus = new Result(data.getString("resultcode"));
            // The description is the reply minus resultcode, and the caller's object is changed by
            // this removal.
            data.remove("resultcode");
            resultStatus.setResultDesc(data.toString());
            XLog.d("更新信息成功");
            return resultStatus;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "更新信息失败:JSON异常", e);
            XLog.d("更新信息失败:JSON异常：" + e);
        }
        return new Result("IE1008", data.toString());
    }
}

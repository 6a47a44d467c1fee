/*
 * Runs a client for a group-signature service: it creates, queries and deletes groups, enrolls a
 * member in two server round trips, signs messages locally through SM9 native calls, and asks the
 * server to verify or open signatures. Most public operations pair a private ...Begin method,
 * which validates input and builds the POST parameters, with a ...Final method, which checks the
 * decoded response and stores results. Per-group state lives in a SharedPreferences file named
 * after the group id, and the byte-array fields are buffers reloaded from it. Group info must be
 * stored before publishMember, and publishMember must succeed before groupSignature.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM9;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSignManager {

    /**
     * Used to open the per-group SharedPreferences files; device identifiers come from
     * IMSSdk.mContext instead.
     */
    Context context;
    /**
     * Holds the failure that a ...Begin validator recorded just before returning null. The public
     * caller reads it right after, so it only has meaning between those two calls, and the next
     * failing validation overwrites it.
     */
    private Result latestResult;
    //handle 数组，长度为1
    long[] handleArray=new long[1];
    //服务端发回的发布成员第一次交互响应中的随机数
    String random = "";

    //群参数 groupParam
    byte[] curveA=new byte[32];
    byte[] curveB=new byte[32];
    byte[] curveQ=new byte[32];
    byte[] curveT=new byte[32];
    byte[] curveP=new byte[32];
    byte[] P1_x=new byte[32];
    byte[] P1_y=new byte[32];
    byte[] P2_x=new byte[32];
    byte[] P2_y=new byte[32];

    //群公钥 groupPubKey
    byte[] PK_X_x=new byte[64];//PK_X_x坐标
    byte[] PK_X_y=new byte[64];//PK_X_y坐标
    byte[] PK_Y_x=new byte[64];//PK_Y_x坐标
    byte[] PK_Y_y=new byte[64];//PK_Y_y坐标

    byte[] publish_x=new byte[32];
    byte[] publish_y=new byte[32];

    //群开启密钥 groupOpeningKey
    byte[] opk_Q_x=new byte[32];//Qx
    byte[] opk_Q_y=new byte[32];//Qy
    byte[] opk_V_x=new byte[32];
    byte[] opk_V_y=new byte[32];
    byte[] opk_W_x=new byte[32];
    byte[] opk_W_y=new byte[32];
    byte[] opk_alpha=new byte[32];
    byte[] opk_beta = new byte[32];

    //发布成员第二次交互时生成的数组
    byte[] prikey_f=new byte[32];//签名私钥
    /**
     * F, together with prikey_f, valueV and valueW, keeps its 32-byte allocation when passed to
     * groupGenFvwf, and publishMemberEndBegin persists the contents after that call succeeds.
     */
    byte[] F_x=new byte[32];//发布成员时生成的F的x坐标
    byte[] F_y=new byte[32];//发布成员时生成的F的y坐标
    byte[] valueV = new byte[32];//发布成员时生成的v
    byte[] valueW = new byte[32];//发布成员时生成的w
    //发布成员返回的签名证书
    byte[] A_x=new byte[32];
    /**
     * Certificate coordinates A to D are replaced by decoded server values in
     * publishMemberEndFinal and reloaded from storage in groupSignature, so until then the initial
     * arrays are only placeholders.
     */
    byte[] A_y=new byte[32];
    byte[] B_x=new byte[32];
    byte[] B_y=new byte[32];
    byte[] C_x=new byte[32];
    byte[] C_y=new byte[32];
    byte[] D_x=new byte[32];
    byte[] D_y=new byte[32];

    byte[] signC=new byte[32];
    byte[] signS=new byte[32];

    /**
     * J, K, signC1 and signS1 receive the outputs of groupSignGenJ and groupSignGenKc1s1. Because
     * they are instance fields, a second groupSignature call on the same instance overwrites the
     * values from the first.
     */
    byte[] J_x=new byte[32];//groupSignGenJ x
    byte[] J_y=new byte[32];//groupSignGenJ y
    byte[] K_x=new byte[32];//groupSignGenKc1s1
    byte[] K_y=new byte[32];//groupSignGenKc1s1
    byte[] signC1=new byte[32];//签名c1
    byte[] signS1=new byte[32];//签名s1

    /**
     * C1 to C3 and the A_out to D_out arrays below receive the outputs of groupSignGenFinal, and
     * each is Base64-encoded into the signature JSON.
     */
    byte[] C1_x=new byte[32];//群签名的C1信息的x坐标
    byte[] C1_y=new byte[32];//群签名的C1信息的y坐标
    byte[] C2_x=new byte[32];//群签名的C2信息x坐标
    byte[] C2_y=new byte[32];//群签名的C2信息y坐标
    byte[] C3_x=new byte[32];
    byte[] C3_y=new byte[32];

    byte[] A_out_x=new byte[32];//群签名的A_out信息的x坐标
    byte[] A_out_y=new byte[32];//群签名的A_out信息的y坐标
    byte[] B_out_x=new byte[32];
    byte[] B_out_y=new byte[32];
    byte[] C_out_x=new byte[32];
    byte[] C_out_y=new byte[32];
    byte[] D_out_x=new byte[32];
    byte[] D_out_y=new byte[32];

    /**
     * Only keeps the context for storage access; no group state is loaded here, and each operation
     * reads what it needs from the group's preferences.
     */
    public GroupSignManager(Context context) {
        this.context = context;
    }

    /**
     * 发布成员第一次交互
     */
    private Map<String, String> publishMemberStartBegin(String groupId, String username, String pin) {

        //判空
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            // Empty ids and ids longer than 64 characters are both rejected. A 64-character id
            // passes, while a 65-character one sets IE1013 and returns null, which publishMember
            // then returns as its own result.
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("publishMemberStart 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The pin is only checked for presence here and is not sent in this request; it is stored
        // locally only after the second round trip succeeds.
        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:username 为空");
            XLog.d("publishMemberStart 失败:username 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (TextUtils.isEmpty(pin)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:PIN 为空");
            XLog.d("publishMemberStart 失败:PIN 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // The first request carries only the group id, the username and a device identifier from
        // Util.getIdentifier.
        Map<String, String> params = new HashMap();
        params.put("groupId", groupId);
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));

        return params;
    }


    /**
     * 发布成员第一次交互，第一次响应
     */
    private Result publishMemberStartFinal(String groupId, JSONObject data) {

        //检测返回结果
        try {
            // checkResponseData throws JSONException when resultcode is absent, which lands in the
            // catch and yields IE1008 with the raw response text as the description.
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            //解析返回的data
            random = data.optString("random");
            // The server random is kept both in the field and, through the string overload, as
            // text under key random, because publishMemberEndBegin reads it back from storage
            // rather than from the field. An absent random comes from optString as an empty
            // string.
            XLog.d("publishMemberStart 成功：" + result.getResultID());
            //保存 发布  随机数
            storeByteArray(context, groupId + "", "random", random);


            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberStart 失败:JSON异常", e);
            XLog.d("publishMemberStart 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }

    }

    /**
     * 发布成员第二次交互
     */
    private Map<String, String> publishMemberEndBegin(String groupId, String username) {
        //判空
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            // Applies the same 1 to 64 character rule as the first step, but a failure here comes
            // after publishMemberStart has already succeeded on the server.
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("publishMemberEnd 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        if (TextUtils.isEmpty(username)) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:username 为空");
            XLog.d("publishMemberEnd 失败:username 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        //从存储中获取GroupParam
        curveA = retrieveByteArray(context, groupId, "a");
        // The curve values a, b, q, t, p and the points P1 and P2 are the ones parseGroupInfo
        // stored, so createGroup or getGroupInfo must have run for this group first. A missing key
        // makes retrieveByteArray return null, and that null goes into the native call.
        curveB = retrieveByteArray(context, groupId, "b");
        curveQ = retrieveByteArray(context, groupId, "q");
        curveT = retrieveByteArray(context, groupId, "t");
        curveP = retrieveByteArray(context, groupId, "p");
        P1_x = retrieveByteArray(context, groupId, "P1_x");
        P1_y = retrieveByteArray(context, groupId, "P1_y");
        P2_x = retrieveByteArray(context, groupId,  "P2_x");
        P2_y = retrieveByteArray(context, groupId, "P2_y");

        //初始化群参数
        SM9 sm9 = new SM9();

        // groupInitParaHandle writes a handle into handleArray[0], a one-element array used as an
        // output parameter. A nonzero return stops here with IE1013 before anything is stored.
        int retCode=sm9.groupInitParaHandle(curveA, curveB, curveQ,curveT, curveP,P1_x,P1_y,P2_x,P2_y,handleArray);
        //0表示成功
        if (retCode != 0) {
            XLog.e("groupInitParaHandle 失败：" + retCode);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        //将handle array[0] 存入 存储
        storeLong(context, groupId, "handleArray", handleArray[0]);

        //用第一次交互得到的随机数生成发布成员参数 F、v、w
        random = retrieveString(context,groupId,"random");
        //从存储中获取 PK
        PK_X_x = retrieveByteArray(context, groupId, "PK_X_x");
        // The handle is saved as a long so groupSignature can reuse it without initializing again.
        // The PK_X and PK_Y coordinates come from parseGroupInfo's storage. random is
        // Base64-decoded for the native call but sent back below in its stored text form.
        PK_X_y = retrieveByteArray(context, groupId,"PK_X_y");
        PK_Y_x=  retrieveByteArray(context, groupId, "PK_Y_x");
        PK_Y_y = retrieveByteArray(context, groupId,"PK_Y_y");

        // groupGenFvwf fills prikey_f, F, v and w in place. They are persisted only on a zero
        // return, so a failed call leaves the previously stored values as they were.
        int retCodeFvwf = sm9.groupGenFvwf(handleArray[0],Base64.decode(random,Base64.NO_WRAP),PK_X_x,PK_X_y,
                PK_Y_x,PK_Y_y,prikey_f,F_x,F_y,valueV,valueW);
        if (retCodeFvwf != 0) {
            XLog.e("groupGenFvwf 失败：" + retCodeFvwf);
            setLatestResult(new Result("IE1013"));
            return null;
        }

        //成功调用后 store prikey_f,F_x,F_y,valueV,valueW,
        storeByteArray(context, groupId, "prikey_f", prikey_f);
        // Each array is saved as NO_WRAP Base64. For example, a 32-byte F_x becomes a 44-character
        // string, and retrieveByteArray decodes it back to 32 bytes.
        storeByteArray(context, groupId, "F_x", F_x);
        storeByteArray(context, groupId, "F_y", F_y);
        storeByteArray(context, groupId, "v", valueV);
        storeByteArray(context, groupId, "w", valueW);

        //将 byte 字节类型的参数 F_x, F_y, valueV, valueW, 转为 base64 String
        String mediaF_x =  new String(Base64.encode(F_x, Base64.NO_WRAP));
        String mediaF_y = new String(Base64.encode(F_y, Base64.NO_WRAP));
        String mediaV = new String(Base64.encode(valueV, Base64.NO_WRAP));
        String mediaW = new String(Base64.encode(valueW, Base64.NO_WRAP));

        //创建JSON对象
        JSONObject medianValue = new JSONObject();
        // medianValue holds F_x, F_y, v, w and the echoed random, each as Base64 text. prikey_f is
        // stored locally but is never added to it.
        try {
            // 添加字段
            medianValue.put("F_x", mediaF_x);
            medianValue.put("F_y",mediaF_y);
            medianValue.put("v",mediaV);
            medianValue.put("w",mediaW);
            medianValue.put("random",random);
        } catch (JSONException e) {
            // A JSON failure while building the request is rethrown as an unchecked exception
            // instead of being reported as a Result.
            throw new RuntimeException(e);
        }

        // 获取 JSON 字符串
        String medianValueStr = medianValue.toString();


        // The second request repeats the group id, username and device identifier, and adds the
        // whole medianValue JSON Base64-encoded again. The server therefore receives Base64 of a
        // JSON object whose values are themselves Base64.
        Map<String, String> params = new HashMap();
        params.put("groupId", groupId);
        params.put("username", username);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        //将medianValueStr 转为base64
        String mediaBase64 = Base64.encodeToString(medianValueStr.getBytes(), Base64.NO_WRAP);
        //把 base64 存入 params map中
        params.put("medianValue", mediaBase64);
        return params;
    }

    /**
     * 发布成员第二次交互，第二次响应
     */
    private Result publishMemberEndFinal(JSONObject data) {
        //检测返回结果
        try {
            // A non-success code from the server is returned as it is, before any certificate or
            // key field is touched.
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            //解析返回的data
            String signCertificate = data.optString("signCertificate");
            // signCertificate and groupOpeningKey each arrive as Base64 of a JSON object. Each is
            // decoded to bytes, turned into a String and parsed. A malformed inner object raises
            // JSONException, and the method then returns IE1008.
            String groupOpeningKey = data.optString("groupOpeningKey");
            //取出 返回的指定 groupId管理群组 信息
            String groupId = data.optString("groupId");
            data.optString("random");
            data.optString("random");

            //拆分 signCertificate
            // 将Base64编码的字符串解码为byte[]
            byte[] decodeSignCertificate = Base64.decode(signCertificate, Base64.NO_WRAP);
            // 使用解码后的byte[]创建新的String对象
            String decodedSignCertificate = new String(decodeSignCertificate);
            // 创建JSONObject对象
            JSONObject signCertificateJson = new JSONObject(decodedSignCertificate);
            // 保存签名证书的特定字段

            A_x= Base64.decode(signCertificateJson.optString("A_x"), Base64.NO_WRAP);
            A_y= Base64.decode(signCertificateJson.optString("A_y"), Base64.NO_WRAP);

            B_x=Base64.decode(signCertificateJson.optString("B_x"), Base64.NO_WRAP);
            B_y=Base64.decode(signCertificateJson.optString("B_y"), Base64.NO_WRAP);

            C_x=Base64.decode(signCertificateJson.optString("C_x"), Base64.NO_WRAP);
            C_y=Base64.decode(signCertificateJson.optString("C_y"), Base64.NO_WRAP);

            D_x=Base64.decode(signCertificateJson.optString("D_x"), Base64.NO_WRAP);
            D_y=Base64.decode(signCertificateJson.optString("D_y"), Base64.NO_WRAP);

            //成功调用后 store A_x, A_Y, B_x, B_Y, C_x, C_y, D_x, D_y

            storeByteArray(context, groupId, "A_x", signCertificateJson.optString("A_x"));
            // The store keys use the groupId taken from the response body, not the caller's. The
            // original Base64 text is written through the string overload, which is the form
            // retrieveByteArray decodes in groupSignature.
            storeByteArray(context, groupId, "A_y", signCertificateJson.optString("A_y"));
            storeByteArray(context, groupId, "B_x", signCertificateJson.optString("B_x"));
            storeByteArray(context, groupId, "B_y", signCertificateJson.optString("B_y"));
            storeByteArray(context, groupId, "C_x", signCertificateJson.optString("C_x"));
            storeByteArray(context, groupId, "C_y", signCertificateJson.optString("C_y"));
            storeByteArray(context, groupId, "D_x", signCertificateJson.optString("D_x"));
            storeByteArray(context, groupId, "D_y", signCertificateJson.optString("D_y"));


            //拆分 groupOpeningKey
            // 将Base64编码的字符串解码为byte[]
            byte[] decodeGroupOpeningKey = Base64.decode(groupOpeningKey, Base64.NO_WRAP);
            // 使用解码后的byte[]创建新的String对象
            String decodedGroupOpeningKey = new String(decodeGroupOpeningKey);
            // 创建JSONObject对象
            JSONObject groupOpeningKeyJson = new JSONObject(decodedGroupOpeningKey);

            // The opening-key points Q, V and W are handled the same way, and groupSignature later
            // feeds them to groupSignGenFinal.
            opk_Q_x=Base64.decode(groupOpeningKeyJson.optString("opk_Q_x"), Base64.NO_WRAP);
            opk_Q_y=Base64.decode(groupOpeningKeyJson.optString("opk_Q_y"), Base64.NO_WRAP);

            opk_V_x=Base64.decode(groupOpeningKeyJson.optString("opk_V_x"), Base64.NO_WRAP);
            opk_V_y=Base64.decode(groupOpeningKeyJson.optString("opk_V_y"), Base64.NO_WRAP);

            opk_W_x=Base64.decode(groupOpeningKeyJson.optString("opk_W_x"), Base64.NO_WRAP);
            opk_W_y=Base64.decode(groupOpeningKeyJson.optString("opk_W_y"), Base64.NO_WRAP);

            //成功调用后 store opk_Q_x, opk_Q_Y, opk_V_x, opk_V_Y, opk_W_x, opk_W_y
            storeByteArray(context, groupId, "opk_Q_x", groupOpeningKeyJson.optString("opk_Q_x"));
            storeByteArray(context, groupId, "opk_Q_y", groupOpeningKeyJson.optString("opk_Q_y"));
            storeByteArray(context, groupId, "opk_V_x", groupOpeningKeyJson.optString("opk_V_x"));
            storeByteArray(context, groupId, "opk_V_y", groupOpeningKeyJson.optString("opk_V_y"));
            storeByteArray(context, groupId, "opk_W_x", groupOpeningKeyJson.optString("opk_W_x"));
            storeByteArray(context, groupId, "opk_W_y", groupOpeningKeyJson.optString("opk_W_y"));

            XLog.d("publishMemberEnd 成功：" + result.getResultID());

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "publishMemberEnd 失败:JSON异常", e);
            XLog.d("publishMemberEnd 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }

    }

    /**
     * 删除管理群组
     */
    private Map<String, String> deleteGroupBegin(String groupId) {


        //判空
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            // Only the group id is validated and sent. No stored data changes until the server
            // answers with success.
            IMSSdk.mLogger.log(Level.SEVERE, "deleteGroupBegin 失败:参数不合法", new String[]{groupId});
            XLog.d("deleteGroupBegin 失败:参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap();
        params.put("groupId", groupId);
        return params;
    }

    /**
     * On success, clears only the groupId entry in the group's preferences by writing an empty
     * string to it. Curve parameters, keys, certificate, handle and PIN stay stored under that
     * file name.
     */
    private Result deleteGroupFinal(String groupId, JSONObject data) {
        //检测返回结果
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("deleteGroup 成功");
            //clear groupId info
            storeByteArray(context, groupId, "groupId", "");

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "deleteGroupFinal 失败:JSON异常", e);
            XLog.d("deleteGroupFinal 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * 查询管理群组所有信息
     */
    private Map<String, String> getGroupInfoBegin(String groupId, String groupIdentify) {

        //判空
        if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(groupIdentify)) {
            // Either identifier is enough. Both empty fails with IE1013. An empty groupId with
            // groupIdentify set passes, and the map below then holds only groupIdentify. This
            // branch logs only through XLog.
            XLog.d("getGroupInfoBegin 失败:groupId 参数不合法，groupId、groupIdentify 都为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The 64-character cap applies only to an identifier that is actually present.
        if (!TextUtils.isEmpty(groupId) && groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfoBegin 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("getGroupInfoBegin 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        if (!TextUtils.isEmpty(groupIdentify) && groupIdentify.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfoBegin 失败:groupIdentify 参数不合法", new String[]{groupIdentify});
            XLog.d("getGroupInfoBegin 失败:groupIdentify 参数不合法" + Arrays.toString(new String[]{groupIdentify}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap();
        if (!TextUtils.isEmpty(groupId))
            params.put("groupId", groupId);
        if (!TextUtils.isEmpty(groupIdentify))
            params.put("groupIdentify", groupIdentify);

        return params;
    }

    /**
     * On success, stores the group's parameters through parseGroupInfo and returns the whole
     * decoded response as the result description. A parse error in a later nested blob still
     * returns IE1008, but by then the keys from the earlier blobs have already been written.
     */
    private Result getGroupInfoFinal(JSONObject data) {
        //检测返回结果
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            // store group info
            parseGroupInfo(data);
            result.setResultDesc(data.toString());
            XLog.d("getGroupInfo 成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfo 失败:JSON异常", e);
            XLog.d("getGroupInfo 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * Unpacks three nested blobs from a create or query response, each Base64 of a JSON object:
     * groupOpeningKey, groupPubKey and groupParam, in that order. Each coordinate is decoded into
     * its field, and its Base64 text is stored under a fixed key in the preferences file named by
     * the response's groupId. publishMemberEndBegin later reads a, b, q, t, p, P1, P2 and PK from
     * those keys. A missing blob or field comes from optString as an empty string.
     */
    private void parseGroupInfo(JSONObject data) throws JSONException {
        String groupOpeningKey = data.optString("groupOpeningKey");
        String groupId = data.optString("groupId");
        data.optString("groupIssuingKey");
        String groupPubKey = data.optString("groupPubKey");
        String groupParam = data.optString("groupParam");

        // 将Base64编码的字符串解码为byte[]
        byte[] decodeGroupOpeningKey = Base64.decode(groupOpeningKey, Base64.NO_WRAP);

        // 使用解码后的byte[]创建新的String对象
        String decodedGroupOpeningKey = new String(decodeGroupOpeningKey);


        // 创建JSONObject对象
        JSONObject groupOpeningKeyJson = new JSONObject(decodedGroupOpeningKey);
        opk_Q_x=Base64.decode(groupOpeningKeyJson.optString("opk_Q_x"), Base64.NO_WRAP);
        opk_Q_y=Base64.decode(groupOpeningKeyJson.optString("opk_Q_y"), Base64.NO_WRAP);

        opk_V_x=Base64.decode(groupOpeningKeyJson.optString("opk_V_x"), Base64.NO_WRAP);
        opk_V_y=Base64.decode(groupOpeningKeyJson.optString("opk_V_y"), Base64.NO_WRAP);

        opk_W_x=Base64.decode(groupOpeningKeyJson.optString("opk_W_x"), Base64.NO_WRAP);
        opk_W_y=Base64.decode(groupOpeningKeyJson.optString("opk_W_y"), Base64.NO_WRAP);


        //成功调用后 store opk_Q_x, opk_Q_Y, opk_V_x, opk_V_Y, opk_W_x, opk_W_y
        storeByteArray(context, groupId, "opk_Q_x", groupOpeningKeyJson.optString("opk_Q_x"));
        storeByteArray(context, groupId, "opk_Q_y", groupOpeningKeyJson.optString("opk_Q_y"));
        storeByteArray(context, groupId, "opk_V_x", groupOpeningKeyJson.optString("opk_V_x"));
        storeByteArray(context, groupId, "opk_V_y", groupOpeningKeyJson.optString("opk_V_y"));
        storeByteArray(context, groupId, "opk_W_x", groupOpeningKeyJson.optString("opk_W_x"));
        storeByteArray(context, groupId, "opk_W_y", groupOpeningKeyJson.optString("opk_W_y"));


        // 将Base64编码的字符串解码为byte[]
        byte[] decodePK = Base64.decode(groupPubKey, Base64.NO_WRAP);

        // 使用解码后的byte[]创建新的String对象
        String decodedPK = new String(decodePK);

        // 创建JSONObject对象
        JSONObject groupPubKeyValueJson = new JSONObject(decodedPK);

        // These are the public key coordinates that groupGenFvwf needs when a member is published.
        PK_X_x=Base64.decode(groupPubKeyValueJson.optString("PK_X_x"), Base64.NO_WRAP);
        PK_X_y=Base64.decode(groupPubKeyValueJson.optString("PK_X_y"), Base64.NO_WRAP);
        PK_Y_x=Base64.decode(groupPubKeyValueJson.optString("PK_Y_x"), Base64.NO_WRAP);
        PK_Y_y=Base64.decode(groupPubKeyValueJson.optString("PK_Y_y"), Base64.NO_WRAP);

        //成功调用后  存储 PKValue 的 x 和 y 四个参数
        storeByteArray(context, groupId, "PK_X_x", groupPubKeyValueJson.optString("PK_X_x"));
        storeByteArray(context, groupId, "PK_X_y", groupPubKeyValueJson.optString("PK_X_y"));
        storeByteArray(context, groupId, "PK_Y_x", groupPubKeyValueJson.optString("PK_Y_x"));
        storeByteArray(context, groupId, "PK_Y_y", groupPubKeyValueJson.optString("PK_Y_y"));



        // 将Base64编码的字符串解码为byte[]
        byte[] decodeGroupParam = Base64.decode(groupParam, Base64.NO_WRAP);

        // 使用解码后的byte[]创建新的String对象
        String decodedGroupParam = new String(decodeGroupParam);


        // 创建JSONObject对象
        JSONObject groupParamJson = new JSONObject(decodedGroupParam);
        // The keys a, b, q, t and p fill curveA to curveP. publishMemberEndBegin reads them back
        // with exactly these keys, so renaming one here stops member publishing from finding it.
        curveA=Base64.decode(groupParamJson.optString("a"), Base64.NO_WRAP);
        curveB=Base64.decode(groupParamJson.optString("b"), Base64.NO_WRAP);
        curveQ=Base64.decode(groupParamJson.optString("q"), Base64.NO_WRAP);
        curveT=Base64.decode(groupParamJson.optString("t"), Base64.NO_WRAP);
        curveP=Base64.decode(groupParamJson.optString("p"), Base64.NO_WRAP);

        P1_x=Base64.decode(groupParamJson.optString("P1_x"), Base64.NO_WRAP);
        P1_y=Base64.decode(groupParamJson.optString("P1_y"), Base64.NO_WRAP);
        P2_x=Base64.decode(groupParamJson.optString("P2_x"), Base64.NO_WRAP);
        P2_y=Base64.decode(groupParamJson.optString("P2_y"), Base64.NO_WRAP);


        //成功调用后 store groupParam 的参数
        storeByteArray(context, groupId, "a", groupParamJson.optString("a"));
        storeByteArray(context, groupId, "b", groupParamJson.optString("b"));
        storeByteArray(context, groupId, "q", groupParamJson.optString("q"));
        storeByteArray(context, groupId, "t", groupParamJson.optString("t"));
        storeByteArray(context, groupId, "p", groupParamJson.optString("p"));
        storeByteArray(context, groupId, "P1_x", groupParamJson.optString("P1_x"));
        storeByteArray(context, groupId, "P1_y", groupParamJson.optString("P1_y"));
        storeByteArray(context, groupId, "P2_x", groupParamJson.optString("P2_x"));
        storeByteArray(context, groupId, "P2_y", groupParamJson.optString("P2_y"));

    }

    /**
     * 群签名
     */
    public void groupSignature(@NonNull String groupId, byte[] msg, byte[] nv, byte[] bsn, @NonNull String username,
                               @NonNull String pin, @NonNull Result.ResultListener listener) {

        // Unlike the other operations, validation failures go straight to the listener with a
        // description instead of through latestResult, and all signing work runs synchronously on
        // the caller's thread.
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("groupSignature 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            listener.handleResult(new Result("IE1013", "groupId 参数不合法：" + groupId));
            return;
        }

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pin)) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:username或者PIN 参数不合法", new String[]{groupId});
            XLog.d("groupSignature 失败:username或者PIN 参数不合法" + Arrays.toString(new String[]{groupId}));
            listener.handleResult(new Result("IE1013", "username或者PIN 参数不合法：" + groupId));
            return;
        }
        // The PIN is compared with the one publishMember stored under username_PIN, for example
        // user1_PIN. If nothing was stored, retrieveString returns null, which never equals a
        // non-empty pin, so a user who was never published is refused.
        if (!TextUtils.equals(retrieveString(context, groupId, username + "_" + "PIN"), pin)) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:PIN 验证失败", new String[]{groupId});
            XLog.d("groupSignature 失败:PIN 验证失败" + Arrays.toString(new String[]{groupId}));
            listener.handleResult(new Result("IE1013", "PIN 验证失败：" + groupId));
            return;
        }
        // msg, nv and bsn must each be non-null and non-empty. Their lengths are passed to the
        // native calls and are also written into the output.
        if (msg == null || msg.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:plain 参数不合法", new String[]{Arrays.toString(msg)});
            XLog.d("groupSignature 失败:plain 参数不合法" + Arrays.toString(msg));
            listener.handleResult(new Result("IE1013", "plain 参数不合法：" + Arrays.toString(msg)));
            return;
        }
        if (nv == null || nv.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:nv 参数不合法", new String[]{Arrays.toString(nv)});
            XLog.d("groupSignature 失败:nv 参数不合法" + Arrays.toString(nv));
            listener.handleResult(new Result("IE1013", "nv 参数不合法：" + Arrays.toString(nv)));
            return;
        }
        if (bsn == null || bsn.length == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "groupSignature 失败:bsn 参数不合法", new String[]{Arrays.toString(bsn)});
            XLog.d("groupSignature 失败:bsn 参数不合法" + Arrays.toString(bsn));
            listener.handleResult(new Result("IE1013", "bsn 参数不合法：" + Arrays.toString(bsn)));
            return;
        }

        // Reuses the handle saved by publishMemberEndBegin. If none was stored, retrieveLong
        // yields 0, and that value is passed to groupSignGenJ.
        handleArray[0] = retrieveLong(context, groupId, "handleArray");

        //生成群签名中的参数J_x J_y
        SM9 sm9 = new SM9();
        // Each native step returns 0 on success and writes into the arrays it is given. Any
        // nonzero code stops the chain and is reported as IE1013 with that code in the
        // description. J_x and J_y from this step are inputs to the next one.
        int retCodeGenJ = sm9.groupSignGenJ(handleArray[0], bsn, bsn.length, J_x, J_y);
        if (retCodeGenJ != 0) {
            XLog.e("groupSignGenJ 失败：" + retCodeGenJ);
            listener.handleResult(new Result("IE1013", "groupSignGenJ 失败：" + retCodeGenJ));
            return;
        }

        //调用 SM9算法生成群签名参数K c1 及s1
        //从存储中获取 prikey_f，F_x，F_y
        prikey_f = retrieveByteArray(context, groupId, "prikey_f");
        // prikey_f and F are read from storage rather than from the fields, so signing works in a
        // fresh instance even when publishMember ran in another one.
        F_x = retrieveByteArray(context, groupId, "F_x");
        F_y = retrieveByteArray(context, groupId, "F_y");

        // groupSignGenKc1s1 takes the private value, F, bsn, nv and msg with their lengths, plus
        // J, and fills signC1, signS1 and K.
        int retCodeGenC1S1 = sm9.groupSignGenKc1s1(handleArray[0], prikey_f, F_x, F_y, bsn, bsn.length, nv, nv.length,msg,msg.length, J_x,J_y,signC1,signS1,K_x,K_y);
        if (retCodeGenC1S1 != 0) {
            XLog.e("groupSignGenKc1s1 失败：" + retCodeGenC1S1);
            listener.handleResult(new Result("IE1013", "groupSignGenKc1s1 失败：" + retCodeGenC1S1));
            return;
        }

        //调用 SM9算法获取本次签名所使用的A_out B_out C_out D_out
        //从存储中获取  开启密钥
        opk_Q_x = retrieveByteArray(context, groupId, "opk_Q_x");
        // The opening key and the certificate below are the Base64 texts stored by
        // publishMemberEndFinal (the opening key also by parseGroupInfo), decoded back into bytes.
        opk_Q_y = retrieveByteArray(context, groupId, "opk_Q_y");
        opk_V_x = retrieveByteArray(context, groupId, "opk_V_x");
        opk_V_y = retrieveByteArray(context, groupId, "opk_V_y");
        opk_W_x = retrieveByteArray(context, groupId, "opk_W_x");
        opk_W_y = retrieveByteArray(context, groupId, "opk_W_y");

        //从存储中获取签名证书
        A_x = retrieveByteArray(context, groupId, "A_x");
        A_y = retrieveByteArray(context, groupId, "A_y");

        B_x = retrieveByteArray(context, groupId, "B_x");
        B_y = retrieveByteArray(context, groupId, "B_y");

        C_x = retrieveByteArray(context, groupId, "C_x");
        C_y = retrieveByteArray(context, groupId, "C_y");

        D_x = retrieveByteArray(context, groupId, "D_x");
        D_y = retrieveByteArray(context, groupId, "D_y");

        //生成签名所用的C1 C2 C3 以及各个A_out B_out C_out D_out
        int retCodeGenFinal = sm9.groupSignGenFinal(handleArray[0],opk_Q_x,opk_Q_y,opk_V_x,opk_V_y,opk_W_x,opk_W_y,F_x,F_y,
                A_x, A_y, B_x, B_y, C_x, C_y, D_x, D_y,A_out_x,A_out_y, B_out_x,B_out_y, C_out_x,C_out_y, D_out_x,D_out_y,C1_x, C1_y, C2_x, C2_y, C3_x, C3_y);
        // groupSignGenFinal combines the opening key, F and the certificate into the A_out to
        // D_out points and C1 to C3. If it fails, nothing is stored or returned as a signature.
        if (retCodeGenFinal != 0) {
            XLog.e("groupSignGenFinal 失败：" + retCodeGenFinal);
            listener.handleResult(new Result("IE1013", "groupSignGenFinal 失败：" + retCodeGenFinal));
            return;
        }
        //将byte 字节类型的参数 A_out_x A_out_y, B_out_x, B_out_y, C_out_x, C_out_y, D_out_x, D_out_y, k_x k_y  ,J_x ,  J_y,C1_x,C1_y,C2_x C2_y C3_x C3_y
        //转为 Base64 编码后的String
        String mA_out_x =  new String(Base64.encode(A_out_x, Base64.NO_WRAP));
        // Each output buffer is NO_WRAP Base64-encoded. The local variable names differ in case
        // from the JSON keys, so the keys set below are what the receiver sees.
        String mA_Out_y =  new String(Base64.encode(A_out_y, Base64.NO_WRAP));

        String mB_out_x = new String(Base64.encode(B_out_x, Base64.NO_WRAP));
        String mB_Out_y = new String(Base64.encode(B_out_y, Base64.NO_WRAP));

        String mC_out_x = new String(Base64.encode(C_out_x, Base64.NO_WRAP));
        String mC_Out_y = new String(Base64.encode(C_out_y, Base64.NO_WRAP));

        String mD_out_x = new String(Base64.encode(D_out_x, Base64.NO_WRAP));
        String mD_Out_y = new String(Base64.encode(D_out_y, Base64.NO_WRAP));

        String mKx = new String(Base64.encode(K_x, Base64.NO_WRAP));
        String mKy = new String(Base64.encode(K_y, Base64.NO_WRAP));


        String mJx = new String(Base64.encode(J_x, Base64.NO_WRAP));
        String mJy = new String(Base64.encode(J_y, Base64.NO_WRAP));

        String mC1x =  new String(Base64.encode(C1_x, Base64.NO_WRAP));
        String mC1_y = new String(Base64.encode(C1_y, Base64.NO_WRAP));

        String mC2x = new String(Base64.encode(C2_x, Base64.NO_WRAP));
        String mC2_y = new String(Base64.encode(C2_y, Base64.NO_WRAP));

        String mC3x = new String(Base64.encode(C3_x, Base64.NO_WRAP));
        String mC3_y = new String(Base64.encode(C3_y, Base64.NO_WRAP));

        String mSignC1 = new String(Base64.encode(signC1, Base64.NO_WRAP));
        String mSignS1 = new String(Base64.encode(signS1, Base64.NO_WRAP));

        // The inputs are echoed as well, with their lengths as decimal strings. For example, a
        // 5-byte msg gives m as 8 Base64 characters and m_len as "5".
        String nvBase64 = new String(Base64.encode(nv, Base64.NO_WRAP));
        String nv_len = String.valueOf(nv.length);
        String bsnBase64 = new String(Base64.encode(bsn, Base64.NO_WRAP));
        String bsn_len = String.valueOf(bsn.length);
        String m = new String(Base64.encode(msg, Base64.NO_WRAP));
        String m_len = String.valueOf(msg.length);
        //创建JSON对象
        JSONObject paramObject = new JSONObject();
        // The signature object has 26 entries: the eight A_out to D_out coordinates, the K, J, C1,
        // C2 and C3 coordinates, c1 and s1, and nv, bsn and m each paired with its length.
        try {
            // 添加字段
            paramObject.put("A_out_x", mA_out_x);
            paramObject.put("A_out_y",mA_Out_y);
            paramObject.put("B_out_x", mB_out_x);
            paramObject.put("B_out_y",mB_Out_y);
            paramObject.put("C_out_x", mC_out_x);
            paramObject.put("C_out_y",mC_Out_y);
            paramObject.put("D_out_x", mD_out_x);
            paramObject.put("D_out_y",mD_Out_y);
            paramObject.put("K_x", mKx);
            paramObject.put("K_y",mKy);
            paramObject.put("J_x", mJx);
            paramObject.put("J_y",mJy);
            paramObject.put("C1_x", mC1x);
            paramObject.put("C1_y",mC1_y);
            paramObject.put("C2_x", mC2x);
            paramObject.put("C2_y",mC2_y);
            paramObject.put("C3_x", mC3x);
            paramObject.put("C3_y",mC3_y);
            paramObject.put("c1", mSignC1);
            paramObject.put("s1",mSignS1);
            paramObject.put("nv", nvBase64);
            paramObject.put("nv_len",nv_len);
            paramObject.put("bsn", bsnBase64);
            paramObject.put("bsn_len",bsn_len);
            paramObject.put("m", m);
            paramObject.put("m_len",m_len);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // 获取 JSON 字符串
        String paramObjectStr = paramObject.toString();
        //保存 plain 和 bsn 到存储中
        storeByteArray(context, groupId, "plain", Base64.encodeToString(msg, Base64.NO_WRAP));
        // The plain message and bsn are kept under keys plain and bsn, and each call replaces the
        // previous pair.
        storeByteArray(context, groupId, "bsn", Base64.encodeToString(bsn, Base64.NO_WRAP));

        // The signature is returned only through the listener, as Base64 of the JSON text in the
        // description of a 000000 result; the signature itself is not stored.
        String mediaBase64 = Base64.encodeToString(paramObjectStr.getBytes(), Base64.NO_WRAP);

        Result result = new Result("000000", mediaBase64 );
        listener.handleResult(result);
        XLog.d("groupSignature 成功");
    }




    /**
     * 群签名验证
     */
    private Map<String, String> verifyGroupSignatureBegin(String groupId,
                                                          String groupM, byte[] nv, byte[] bsn) {
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {

            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureBegin 失败:groupId 参数不合法", new String[]{groupId});
            XLog.d("verifyGroupSignatureBegin 失败:groupId 参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // groupM has no length cap here, unlike openGroupSignatureBegin, which limits it to 4096
        // characters.
        if (TextUtils.isEmpty(groupM)) {
            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureBegin 失败:signValue 为空");
            XLog.d("verifyGroupSignatureBegin 失败:signValue 为空");
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap();
        params.put("groupId", groupId);
        // nv is sent under the key text and bsn under bsn, both as NO_WRAP Base64, while groupM
        // goes unchanged as signValue.
        params.put("text", Base64.encodeToString(nv, Base64.NO_WRAP));
        params.put("bsn", Base64.encodeToString(bsn, Base64.NO_WRAP));
        params.put("signValue", groupM);
        return params;
    }

    /**
     * The verification outcome is carried entirely by the server's resultcode and resultmsg.
     * Nothing else is parsed from the body or stored locally.
     */
    private Result verifyGroupSignatureFinal(JSONObject data) {

        //检测返回结果
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("verifyGroupSignature 成功");
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignatureFinal 失败:JSON异常", e);
            XLog.d("verifyGroupSignatureFinal 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * 开始管理群组签名
     */
    private Map<String, String> openGroupSignatureBegin(String groupId, String groupM) {

        //判空
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:参数不合法", new String[]{groupId});
            XLog.d("openGroupSignature 失败:参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        // groupM must be 1 to 4096 characters long. A 4096-character value passes, and a
        // 4097-character one fails with IE1013.
        if (TextUtils.isEmpty(groupM) || groupM.length() > 4096) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:参数不合法", new String[]{groupM});
            XLog.d("openGroupSignature 失败:参数不合法" + Arrays.toString(new String[]{groupM}));
            setLatestResult(new Result("IE1013"));
            return null;
        }

        Map<String, String> params = new HashMap();
        params.put("groupId", groupId);
        params.put("signValue", groupM);
        return params;
    }

    /**
     * As with verification, only the result code and message matter, and the response body is not
     * parsed further.
     */
    private Result openGroupSignatureFinal(JSONObject data) {

        //检测返回结果
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            XLog.d("openGroupSignature 成功");

            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:JSON异常", e);
            XLog.d("openGroupSignature 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }
    }

    /**
     * 检测返回结果
     */
    protected Result checkResponseData(JSONObject data) throws JSONException {
        // A null or empty response yields IE1048 without throwing. Otherwise getString requires
        // resultcode and throws JSONException when it is absent, which each caller turns into
        // IE1008.
        if (data == null || data.length() <= 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", data);
            XLog.d("请求失败 responseData is null");
            return new Result("IE1048", "responseData is null");
        }

        // The server's resultcode becomes the Result id unchanged, and every caller here treats
        // 000000 as success.
        Result result = new Result(data.getString("resultcode"));
        if (!TextUtils.equals(result.getResultID(), "000000")) {

            // On failure, resultmsg becomes the description when present; without it, no
            // description is set here.
            XLog.d("请求失败 " + "resultID = " + result.getResultID());
            //错误描述
            if (data.has("resultmsg"))
                result.setResultDesc(data.getString("resultmsg"));

        } else {
            XLog.d("请求成功");
        }

        return result;
    }


    /**
     * Validates through createGroupBegin, then posts asynchronously. A network failure reaches
     * resultListener as IE1007, and a response reaches it after decodeFilter and createGroupFinal.
     * Each path calls the listener once.
     */
    public void createGroup(@NonNull String groupId, @NonNull Result.ResultListener resultListener) {
        Map<String, String> params = createGroupBegin(groupId);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
        } else {
            // The path is built from IMSSdk.APP_NAME followed by /group/createGroup, and the same
            // pattern is used for each group endpoint below.
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/createGroup", params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String errorDesc) {
                            Result result = new Result("IE1007", errorDesc);
                            resultListener.handleResult(result);

                            IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:" + errorDesc);
                            XLog.d("createGroup 失败:" + errorDesc);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject responseData) {
                            //对返回的数据进行解码
                            JSONObject data = super.decodeFilter(responseData);

                            resultListener.handleResult(createGroupFinal(data));
                        }
                    });
        }
    }


    /**
     * Uses the same asynchronous pattern as createGroup. groupId and groupIdentify may each be
     * null or empty, as long as at least one is set.
     */
    public void getGroupInfo(String groupId, String groupIdentify, @NonNull Result.ResultListener resultListener) {

        Map<String, String> params = getGroupInfoBegin(groupId, groupIdentify);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/getGroupInfo", params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String errorDesc) {
                            Result result = new Result("IE1007", errorDesc);

                            resultListener.handleResult(result);

                            IMSSdk.mLogger.log(Level.SEVERE, "getGroupInfo 失败:" + errorDesc);
                            XLog.d("getGroupInfo 失败:" + errorDesc);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject responseData) {
                            //对返回的数据进行解码
                            JSONObject data = super.decodeFilter(responseData);

                            resultListener.handleResult(getGroupInfoFinal(data));
                        }
                    });
        }
    }


    /**
     * Asks the server to verify a signature string. A validation failure is reported from
     * latestResult before any request is made, and network errors arrive as IE1007.
     */
    public void verifyGroupSignature(@NonNull String groupId, @NonNull String groupM, byte[] nv, byte[] bsn,
                                     @NonNull Result.ResultListener resultListener) {
        Map<String, String> params = verifyGroupSignatureBegin(groupId, groupM, nv, bsn);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/verifyGroupSignature", params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String errorDesc) {
                            Result result = new Result("IE1007", errorDesc);

                            resultListener.handleResult(result);

                            IMSSdk.mLogger.log(Level.SEVERE, "verifyGroupSignature 失败:" + errorDesc);
                            XLog.d("verifyGroupSignature 失败:" + errorDesc);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject responseData) {
                            //对返回的数据进行解码
                            JSONObject data = super.decodeFilter(responseData);

                            resultListener.handleResult(verifyGroupSignatureFinal(data));
                        }
                    });
        }
    }


    /**
     * Posts groupId, with the signature as signValue, to the open endpoint and hands the checked
     * response to the listener.
     */
    public void openGroupSignature(@NonNull String groupId, @NonNull String groupM, @NonNull String c, @NonNull String s,
                                   @NonNull Result.ResultListener resultListener) {
        Map<String, String> params = openGroupSignatureBegin(groupId, groupM);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/openGroupSignature", params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String errorDesc) {
                            Result result = new Result("IE1007", errorDesc);
                            resultListener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "openGroupSignature 失败:" + errorDesc);
                            XLog.d("openGroupSignature 失败:" + errorDesc);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject responseData) {
                            //对返回的数据进行解码
                            JSONObject data = super.decodeFilter(responseData);

                            resultListener.handleResult(openGroupSignatureFinal(data));
                        }
                    });
        }
    }

    /**
     * deleteGroupFinal clears the preferences file of the groupId captured by this callback, not
     * one taken from the response.
     */
    public void deleteGroup(@NonNull String groupId, @NonNull Result.ResultListener resultListener) {

        Map<String, String> params = deleteGroupBegin(groupId);
        if (params == null) {
            resultListener.handleResult(getLatestResult());
        } else {
            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/deleteGroup", params,
                    new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onFailed(@NonNull String errorDesc) {
                            Result result = new Result("IE1007", errorDesc);
                            resultListener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "deleteGroup 失败:" + errorDesc);
                            XLog.d("deleteGroup 失败:" + errorDesc);
                        }

                        @Override
                        public void onSucceed(@NonNull JSONObject responseData) {
                            //对返回的数据进行解码
                            JSONObject data = super.decodeFilter(responseData);

                            resultListener.handleResult(deleteGroupFinal(groupId, data));
                        }
                    });
        }
    }

    /**
     * Applies the same 1 to 64 character rule as elsewhere and sends the value under
     * groupIdentify. The groupId that parseGroupInfo uses as the storage name comes from the
     * server's response.
     */
    private Map<String, String> createGroupBegin(String groupId) {
        //判空
        if (TextUtils.isEmpty(groupId) || groupId.length() > 64) {
            IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:参数不合法", new String[]{groupId});
            XLog.d("createGroup 失败:参数不合法" + Arrays.toString(new String[]{groupId}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap();
        params.put("groupIdentify", groupId);

        return params;
    }


    /**
     * Mirrors getGroupInfoFinal: it parses and stores the returned group parameters, public key
     * and opening key, and returns the full response text as the description.
     */
    private Result createGroupFinal(JSONObject data) {
        //检测返回结果
        try {
            Result result = checkResponseData(data);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            // store group info
            parseGroupInfo(data);

            result.setResultDesc(data.toString());
            XLog.d("createGroup 成功：" + result.getResultID());
            return result;
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "createGroup 失败:JSON异常", e);
            XLog.d("createGroup 失败:JSON异常" + e);
            return new Result("IE1008", data.toString());
        }
    }


    /**
     * Enrolls username in the group through two blocking round trips and returns the final Result
     * directly, unlike the listener-based operations. The order matters: publishMemberStart stores
     * the server random, publishMemberEndBegin reads it together with the stored group parameters
     * to run the native steps, and publishMemberEndFinal stores the certificate and opening key.
     * Username, groupId and PIN are saved only after the second step succeeds, so a failed first
     * enrollment leaves no PIN and groupSignature refuses that user.
     */
    public Result publishMember(@NonNull String groupId, @NonNull String username, @NonNull String pin, @NonNull String authCode) {

        Map<String, String> param = publishMemberStartBegin(groupId, username, pin);
        if (param == null) {
            return getLatestResult();
        } else {
            //发布第一次交互
            JSONObject startData = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/publishMemberStart", param);

            //发布第一次交互过程中，数据的返回空否？
            if (startData == null) {
                // A null response from the blocking post is reported as IE1015, which is distinct
                // from the IE1048 that checkResponseData gives for an empty object.
                XLog.d("publishMemberStart 失败，responseData == null");
                return new Result("IE1015", "publishMemberStart 失败，responseData == null");
            }

            //对返回的数据进行解码
            IMSSdk.networkInterface.decodeFilter(startData);

            //处理第一次交互的最终返回的结果
            Result result = publishMemberStartFinal(groupId, startData);
            // Any non-success code from the first step stops here, before the native setup or the
            // second request.
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.e("publishMemberStart 失败：result " + result.getResultID());
                return result;
            }

            //重新赋值 param ，map集合
            param = publishMemberEndBegin(groupId, username);
            // A null map means publishMemberEndBegin has already set latestResult, either for a
            // bad argument or for a nonzero native return code.
            if (param == null) {
                return getLatestResult();
            }

            //发布第二次交互
            JSONObject endData = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/group/publishMemberEnd", param);

            //发布第二次交互过程中，数据的返回空否？
            if (endData == null) {
                XLog.d("publishMemberEnd 失败，responseData == null");
                return new Result("IE1015", "publishMemberEnd 失败，responseData == null");
            }

            //对返回的数据进行解码
            IMSSdk.networkInterface.decodeFilter(endData);

            //返回结果
            result = publishMemberEndFinal(endData);
            // On failure the result is only logged and returned, and nothing about the user is
            // stored.
            if (!TextUtils.equals("000000", result.getResultID())) {
                XLog.e("publishMemberEnd 失败：result " + result.getResultID());
            } else {
                //将当前用户的username、管理群组group_id 存储到现有的存储中
                storeByteArray(context, groupId, "username", username);
                // These go into the file named by the caller's groupId, while the certificate and
                // opening key were stored under the groupId from the response. Signing needs both
                // to be the same id.
                storeByteArray(context, groupId, "groupId", groupId);
                //该 用户 PIN 存放在用户名对应的键下
                storeByteArray(context,groupId,username + "_" + "PIN",pin);


            }
            return result;
        }
    }


    /**
     * Replaces the stored PIN for username in the group after checking the old one. Returns false
     * without changing anything when any argument is empty or when oldPIN does not match,
     * including when no PIN was ever stored. The new PIN is stored as plain text under the same
     * username_PIN key that groupSignature checks.
     */
    public boolean changePIN(@NonNull String groupId, @NonNull String username, @NonNull String oldPIN, @NonNull String newPIN){
        if (TextUtils.isEmpty(groupId)||TextUtils.isEmpty(username)||TextUtils.isEmpty(oldPIN)
        ||TextUtils.isEmpty(newPIN)) {
            IMSSdk.mLogger.log(Level.SEVERE,"changePIN 失败:"+"参数为空");
            XLog.d("changePIN 失败:"+"参数为空");
            return false;
        }
        //在本地存储中验证原 PIN
        if(!TextUtils.equals(retrieveString(context,groupId,username + "_" + "PIN"),oldPIN)){
            IMSSdk.mLogger.log(Level.SEVERE,"changePIN 失败:"+"PIN验证失败");
            XLog.d("changePIN 失败:"+"PIN验证失败");
            return false;
        }

        // apply updates the in-memory preferences at once, so a groupSignature call made
        // immediately afterwards already sees the new PIN.
        storeByteArray(context,groupId,username + "_" + "PIN",newPIN);

        return true;
    }




    /**
     * 以 Base64 字符串存储字节数组
     */
    private void storeByteArray(Context mContext, String groupId, String key, byte[] array) {
        // Each groupId names its own private preferences file. NO_WRAP Base64 keeps the value on
        // one line, and a later retrieveByteArray with the same groupId and key returns the same
        // bytes.
        SharedPreferences prefs = mContext.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // 转换为Base64字符串
        String base64 = Base64.encodeToString(array, Base64.NO_WRAP);
        ed.putString(key, base64);
        //提交数据
        ed.apply();
    }

    // 存储 参数
    private void storeByteArray(Context mContext, String groupId, String key, String value) {
        // Stores the value verbatim. Keys later read by retrieveByteArray must hold Base64 text,
        // while keys read by retrieveString, such as random and the PIN, hold ordinary text.
        SharedPreferences prefs = mContext.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);

        // apply updates memory immediately and writes to disk in the background, so reads within
        // this process see the value at once.
        editor.apply();
    }

    // 存储long的方法
    private void storeLong(Context mContext, String groupId, String key, long value) {
        SharedPreferences prefs = mContext.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply(); // 异步保存，无需等待结果
    }

    /**
     * 读取以 Base64 存储的字节数组
     */
    private byte[] retrieveByteArray(Context context, String groupId, String key) {
        // Returns null for a key that was never written; otherwise it decodes the stored Base64
        // text.
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        String base64 = prefs.getString(key, null);
        if (base64 != null) {
            return Base64.decode(base64, Base64.NO_WRAP);
        } else {
            return null;
        }
    }

    // 读取long的方法
    private long retrieveLong(Context context, String groupId,String key) {
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        // 0 is the default for a missing handle, so callers cannot tell a handle that was never
        // stored from a stored 0.
        return prefs.getLong(key, 0L); // 第二个参数是如果找不到 key 时的默认值
    }

    // 读取 string的方法
    private String retrieveString(Context context,String groupId,String key){
        SharedPreferences prefs = context.getSharedPreferences(groupId, Context.MODE_PRIVATE);
        // Returns null when the key is absent. TextUtils.equals treats null as unequal to any
        // non-null string, and the PIN checks rely on that.
        return prefs.getString(key, null);
    }

    /**
     * Only meaningful right after a ...Begin method returned null; it is null if no validation has
     * failed on this instance yet.
     */
    public Result getLatestResult() {
        return latestResult;
    }

    public void setLatestResult(Result latestResult) {
        this.latestResult = latestResult;
    }


}

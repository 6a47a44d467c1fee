/*
 * Parses pipe-separated QR code text and builds the QR login request from its parts and a
 * signature, then hands the response to the shared commonFinal handling. parseQRData is meant to
 * run first; its array goes into qrLoginBegin, which rejects anything but exactly three parts.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;
import com.elvishew.xlog.XLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMSQRAction extends IMSAction {

    public IMSQRAction(Context context) {
        super(context);
    }

    public String[] parseQRData(String qrData) {
        if (TextUtils.isEmpty(qrData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:参数不合法 qrData = " + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        // The pipe is escaped because split takes a regular expression; trailing empty parts are
        // dropped, so "a|b|" gives two elements and is rejected.
        String[] split = qrData.split("\\|");
        // Three or more parts pass here, but qrLoginBegin accepts exactly three, so "a|b|c|d"
        // parses yet fails there.
        if (split.length < 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{qrData});
            XLog.d("解析二维码数据失败:二维码不合法 qrData = " + qrData);
            setLatestResult(new Result("IE1013"));
            return null;
        }
        return split;
    }

    public Map<String, String> qrLoginBegin(@NonNull String userName, @NonNull String[] split, @NonNull String signedData, int flag) {
        // flag must lie from 0 to 3 inclusive; for example flag 4 or -1 gives IE1013 and a null
        // map.
        if(TextUtils.isEmpty(userName) || 3 != split.length || TextUtils.isEmpty(signedData) || flag<0 || flag>3){
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:参数不合法", new String[]{userName, signedData, String.valueOf(flag)});
            XLog.d("二维码登录失败:参数不合法" + Arrays.toString(new String[]{userName, signedData, String.valueOf(flag)}));
            setLatestResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> requestParam = new HashMap<>();

        // Part order is fixed: business, then random, then time, as in "biz|r123|1700".
        requestParam.put("business", split[0]);
        requestParam.put("random", split[1]);
        requestParam.put("time", split[2]);
        requestParam.put("signeddata", signedData);
        requestParam.put("username", userName);
        requestParam.put("imei", Util.getIdentifier(IMSSdk.mContext));
        requestParam.put("flag", String.valueOf(flag));
        return requestParam;
    }

    public Result qrLoginFinal(JSONObject jsonResult) {
        return commonFinal(jsonResult);
    }

}

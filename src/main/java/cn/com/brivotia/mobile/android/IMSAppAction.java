/*
 * Checks whether the host app has a newer build: checkIntegratorVersionBegin sends the package
 * name with apptype "2", and checkIntegratorVersionFinal compares the server's "version" with the
 * installed versionCode. A higher server version returns "000000" with the download URL, built
 * from the exact host plus "appurl". Otherwise it returns IE1017, and failure codes pass through
 * unchanged.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;
import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAppAction extends IMSAction {

    public IMSAppAction(Context context) {
        super(context);
    }

    /**
     * 检查集成方APP版本的请求参数
     */
    public Map<String, String> checkIntegratorVersionBegin() {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("apppack", IMSSdk.mContext.getPackageName());
        requestData.put("apptype", "2");
        return requestData;
    }

    public Result checkIntegratorVersionFinal(JSONObject responseData) {
        Result result;
        try {
            result = checkResponseData(responseData);
            if (TextUtils.equals("000000", result.getResultID())) {
                // A missing "version" or "appurl" throws JSONException, which becomes IE1008 with
                // the raw reply.
                int version = responseData.getInt("version");
                PackageInfo pkgInfo = null;
                try {
                    pkgInfo = IMSSdk.mContext.getPackageManager().getPackageInfo(IMSSdk.mContext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Only a strictly greater version counts as newer, so equal versions return
                // IE1017.
                if (version > pkgInfo.versionCode) {
                    result = new Result("000000", IMSSdk.networkInterface.getExactHost().concat(responseData.getString("appurl")));
                } else {
                    result = new Result("IE1017");
                }
            }
        } catch (JSONException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:JSON异常", e);
            XLog.d("检查APP版本失败:JSON异常" + e);
            result = new Result("IE1008", responseData.toString());
        }
        return result;
    }
}

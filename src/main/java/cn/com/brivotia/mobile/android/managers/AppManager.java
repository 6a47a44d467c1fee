/*
 * Checks that the integrating app and this SDK are compatible versions, in a callback form and a
 * blocking form. Both forms ask IMSAppAction for request parameters, post them to the
 * getSysAppVersion endpoint under IMSSdk.APP_NAME, and hand the response back to the same
 * IMSAppAction to build the Result. A null parameter map means the action has already failed, so
 * its stored latest result is returned without calling the server.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSAppAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import com.elvishew.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 描述：APP管理类
 */
@Keep
public class AppManager {
    private IMSAppAction imsAppAction;

    public AppManager(Context context) {
        imsAppAction = new IMSAppAction(context);
    }

    /**
     * 检查集成商和IMS MOBILE版本是否匹配
     *
     * @param resultListener Result.ResultListener
     */
    public void checkIntegratorVersion(@NonNull final Result.ResultListener resultListener) {
        final Map<String, String> parameters = imsAppAction.checkIntegratorVersionBegin();
        if (parameters == null) {
            resultListener.handleResult(imsAppAction.getLatestResult());
            return;
        }
        // On success the listener gets the result of the final version check; on failure it gets
        // IE1041 carrying the network error message, which is also logged to both loggers.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobile/getSysAppVersion", parameters, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(@NonNull JSONObject object) {
                // The response passes through the callback's decodeFilter before
                // checkIntegratorVersionFinal reads it.
                object = super.decodeFilter(object);
                resultListener.handleResult(imsAppAction.checkIntegratorVersionFinal(object));
            }

            @Override
            public void onFailed(@NonNull String errMsg) {
                Result result = new Result("IE1041", errMsg);
                resultListener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:" + errMsg);
                XLog.d("检查APP版本失败:" + errMsg);
            }
        });
    }

    /**
     * 检查集成商和IMS MOBILE版本是否匹配
     *
     * @return Result
     */
    public Result checkIntegratorVersion() {
        // Any exception from the post or from the check becomes an IE1015 Result, so this form
        // does not throw.
        try {
            Map<String, String> parameters = imsAppAction.checkIntegratorVersionBegin();
            if (parameters == null) {
                return imsAppAction.getLatestResult();
            }
            JSONObject respose = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/mobile/getSysAppVersion", parameters);
            return imsAppAction.checkIntegratorVersionFinal(respose);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}

/*
 * Exposes the SDK's user operations as thin wrappers over one IMSUserAction instance. Simple
 * getters and flag checks are forwarded unchanged. Server operations share one pattern: a Begin
 * method on imsUserAction builds the request map or returns null, in which case
 * imsUserAction.getLatestResult() is handed back instead. Otherwise the map is posted to a path
 * under IMSSdk.APP_NAME through IMSSdk.networkInterface, and the JSON response goes to the
 * matching Final method, whose Result is the outcome. Most server operations come in two forms:
 * one reports through a Result.ResultListener, the other uses the httpPost overload that returns
 * the JSONObject and maps any exception to code IE1015.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import com.elvishew.xlog.XLog;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class UserManager {
    /**
     * Created once in the constructor and used by every method. Each Begin/getLatestResult pair
     * reads the latest result straight after the Begin call on this same instance, with no other
     * imsUserAction call in between.
     */
    private IMSUserAction imsUserAction;

    /**
     * The Context is passed only to IMSUserAction; the manager keeps no reference to it.
     */
    public UserManager(Context context) {
        imsUserAction = new IMSUserAction(context);
    }

    /**
     * 删除用户
     *
     * @param username 用户名
     * @return false: 删除失败
     */
    public boolean deleteUser(String username) {
        // No request is sent from this class; the boolean is whatever imsUserAction returns.
        return imsUserAction.deleteUser(username);
    }

    /**
     * 获取用户邮箱
     *
     * @param username 用户名
     */
    public String getEmail(String username) {
        // Like the other getters here, this returns imsUserAction's value unchanged. What comes
        // back for an unknown username is decided there.
        return imsUserAction.getEmail(username);
    }

    /**
     * 获取用户手机号
     *
     * @param username 用户名
     */
    public String getMobileNo(String username) {
        return imsUserAction.getMobileNo(username);
    }

    /**
     * 获取真实姓名
     *
     * @param username 用户名
     */
    public String getRealName(String username) {
        return imsUserAction.getRealName(username);
    }

    /**
     * 获取签约码
     *
     * @param username       用户名
     * @param resultListener 取码结果回调
     */
    public void getSignCode(@NonNull String username, @NonNull String signNum, int eventType, @NonNull Result.ResultListener resultListener) {
        // Begin builds the request from username, signNum and eventType. A null map means nothing
        // is posted, and the listener gets the latest stored result synchronously, inside this
        // call.
        final Map<String, String> param = imsUserAction.signCodeBegin(username, signNum, eventType);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        // The outcome reaches resultListener through onFailed or onSucceed of this callback, never
        // through a return value.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/refreshCode", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // A failed post becomes a Result with code IE1007 and the error text. It
                        // goes to the listener first and is then logged, at SEVERE to
                        // IMSSdk.mLogger and at debug level to XLog.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:" + errorMsg);
                        XLog.d("获取签约码失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        // The response passes through the callback's inherited decodeFilter before
                        // signCodeFinal reads it. The synchronous getSignCode skips this step and
                        // hands the raw response to signCodeFinal.
                        jsonObject = super.decodeFilter(jsonObject);
                        Result result = imsUserAction.signCodeFinal(jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * Returns imsUserAction's list as it is; no copy is made here.
     */
    public List<String> getSignedUsers() {
        return imsUserAction.getSignedUsers();
    }

    /**
     * 获取用户在线状态
     *
     * @param username 用户名
     * @param resultListener 获取结果的回调
     */
    public void getStatusOnLine(@NonNull String username, @NonNull Result.ResultListener resultListener) {
        // Only the username is needed to build the state request. The same null shortcut as
        // getSignCode applies.
        final Map<String, String> param = imsUserAction.statusOnLineBegin(username);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // IE1049 is the failure code here, and unLockUser and both update methods
                        // use it too.
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户状态获取失败:" + errorMsg);
                        XLog.d("用户状态获取失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // statusOnLineFinal gets only the decoded response, not the username.
                        Result result = imsUserAction.statusOnLineFinal(jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 获取用户UID
     *
     * @param username 用户名
     */
    public String getUID(String username) {
        // Both updateUserEmail overloads and updateUserForAll also call this, to fill the uid
        // argument of their Begin step.
        return imsUserAction.getUID(username);
    }

    /**
     * 查询是否为证书用户
     *
     * @param username username
     * @return true:是证书用户
     */
    public boolean isCertUser(String username) {
        // isCertUser, isLocked and isTokenUser each answer straight from imsUserAction, without a
        // request from this class.
        return imsUserAction.isCertUser(username);
    }

    /**
     * 查询用户锁定状态
     *
     * @param username username
     * @return true:已锁定  false:未锁定
     */
    public boolean isLocked(String username) {
        return imsUserAction.isLocked(username);
    }

    /**
     * 查询是否为口令用户
     *
     * @param username 用户名
     * @return true:是口令用户
     */
    public boolean isTokenUser(String username) {
        return imsUserAction.isTokenUser(username);
    }

    /**
     * 锁定用户
     *
     * @param username       用户名
     * @param resultListener 锁定用户结果的回调
     */
    public void lockUser(@NonNull String username, @NonNull Result.ResultListener resultListener) {
        // lockBegin needs only the username. On null the listener gets the latest result and no
        // request is made.
        final Map<String, String> param = imsUserAction.lockBegin(username);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/lockUser", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // A failed lock post is reported as IE1027.
                        Result result = new Result("IE1027", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户锁定失败:" + errorMsg);
                        XLog.d("用户锁定失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // lockFinal, unlike signCodeFinal, also receives the username captured
                        // from the enclosing call.
                        Result result = imsUserAction.lockFinal(username, jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 添加新用户
     *
     * @param username         username 用户名
     * @param password         password 口令
     * @param email            email 邮箱
     * @param mobileNo         mobileNo 联系电话
     * @param resultListener   添加新用户结果的回调
     */
    public void newUser(@NonNull String username, @NonNull String password, @NonNull String email, @NonNull String mobileNo,
                        int clientUserFuncType, int optVal, @NonNull Result.ResultListener resultListener) {
        // newUserBegin takes mobileNo before email, the reverse of this method's own parameter
        // order. Swapping them here would pass each value in the other's position.
        final Map<String, String> param = imsUserAction.newUserBegin(username, password, mobileNo, email, clientUserFuncType, optVal);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/newUser", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // Failure is reported as IE1007, the same code as getSignCode's failure.
                        // This callback logs to XLog before mLogger, and its two messages differ.
                        Result result = new Result("IE1007", errorMsg);
                        resultListener.handleResult(result);
                        XLog.d("添加新用户失败：" + errorMsg);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户添加失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        Result result = imsUserAction.newUserFinal(username, jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 查询证书
     */
    public Result queryCert(@NonNull String signNum) {
        // This is the only operation with just a synchronous form. Any Exception from
        // queryCertBegin, the post or queryCertFinal is printed and turned into an IE1015 Result,
        // so such exceptions never leave the method.
        try {
            final Map<String, String> param = imsUserAction.queryCertBegin(signNum);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            // The response goes to queryCertFinal together with signNum, with no decodeFilter
            // step.
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/queryUser", param);
            return imsUserAction.queryCertFinal(signNum, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 用户签约
     *
     * @param username       username
     * @param password       password
     * @param resultListener 用户签约结果的回调
     */
    public void signUp(@NonNull String username, @NonNull String password, @NonNull Result.ResultListener resultListener) {
        // signupBegin gets the username and password, and the request goes to /user/getUserInfo.
        // signupFinal reads only the decoded response.
        final Map<String, String> param = imsUserAction.signupBegin(username, password);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserInfo", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        // A failed post in this call is reported as IE1026.
                        Result result = new Result("IE1026", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户签约失败:" + errorMsg);
                        XLog.d("用户签约失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        Result result = imsUserAction.signupFinal(jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 解锁用户
     *
     * @param username       用户名
     * @param password       密码
     * @param resultListener 解锁用户结果的回调
     */
    public void unLockUser(@NonNull String username, @NonNull String password, @NonNull Result.ResultListener resultListener) {
        // The password goes to unLockBegin as its second value. The synchronous overload names the
        // same position OTP.
        final Map<String, String> param = imsUserAction.unLockBegin(username, password);
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/unlockUser", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户解锁失败:" + errorMsg);
                        XLog.d("用户解锁失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // unLockFinal, like lockFinal, gets the username along with the decoded
                        // response.
                        Result result = imsUserAction.unLockFinal(username, jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 更新用户邮箱
     *
     * @param username       用户名
     * @param password       密码
     * @param email          邮箱
     * @param resultListener 更新用户邮箱结果的回调
     */
    public void updateUserEmail(@NonNull String username, @NonNull String password, @NonNull String email,
                                @NonNull Result.ResultListener resultListener) {
        // The Begin step receives the user's cached uid (the password has no field in the
        // request). The Final step receives only the username and the response.
        final Map<String, String> param = imsUserAction.updateEmailBegin(username, imsUserAction.getUID(username), email);
        // This check runs after getUID has already been called, so the uid lookup happens even
        // when Begin then returns null.
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        // The path is /user/updateUser, not the /user/updateUserForAll path that updateUserForAll
        // posts to.
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/updateUser", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:" + errorMsg);
                        XLog.d("用户信息更新失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // updateEmailFinal gets the username but not the new email. Only
                        // updateUserForAllFinal is handed the submitted values again.
                        Result result = imsUserAction.updateEmailFinal(username, jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 修改用户信息
     */
    public void updateUserForAll(String username, String password, String email, @NonNull String realname,
                                 String mobilePhone, @NonNull Result.ResultListener resultListener) {
        // updateUserForAllBegin takes the uid first and the username second; the user's cached uid
        // goes there (the password has no field in the request).
        Map<String, String> param = imsUserAction.updateUserForAllBegin(imsUserAction.getUID(username), username, realname, email, mobilePhone);
        // username, password, email and mobilePhone carry no @NonNull, unlike realname and the
        // listener, so this method itself does nothing for nulls in them.
        if (param == null) {
            resultListener.handleResult(imsUserAction.getLatestResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/updateUserForAll", param,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onFailed(@NonNull String errorMsg) {
                        Result result = new Result("IE1049", errorMsg);
                        resultListener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:" + errorMsg);
                        XLog.d("用户信息更新失败:" + errorMsg);
                    }

                    @Override
                    public void onSucceed(@NonNull JSONObject jsonObject) {
                        jsonObject = super.decodeFilter(jsonObject);
                        // The Final step receives the same email, realname and mobilePhone that
                        // were sent, but in a different order. Here email comes before realname;
                        // in the Begin call realname comes before email.
                        Result result = imsUserAction.updateUserForAllFinal(username, email, realname, mobilePhone, jsonObject);
                        resultListener.handleResult(result);
                    }
                });
    }

    /**
     * 获取签约码
     */
    public Result getSignCode(@NonNull String username, @NonNull String signNum, int eventType) {
        // This overload uses the same Begin and Final steps as the listener version but returns
        // the Result. Any exception yields IE1015 here, while the listener form reports failed
        // posts as IE1007.
        try {
            Map<String, String> param = imsUserAction.signCodeBegin(username, signNum, eventType);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/refreshCode", param);
            return imsUserAction.signCodeFinal(jsonObject);
        } catch (Exception e) {
            // printStackTrace writes only to standard error. The synchronous methods send nothing
            // to IMSSdk.mLogger or XLog.
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 获取用户状态
     *
     * @param username 用户名
     */
    public Result getStatusOnLine(@NonNull String username) {
        try {
            // The request is the same as the listener version's, but there is no decodeFilter step
            // and no logging.
            Map<String, String> param = imsUserAction.statusOnLineBegin(username);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserState", param);
            return imsUserAction.statusOnLineFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 锁定用户
     *
     * @param userName 用户名
     */
    public Result lockUser(@NonNull String userName) {
        try {
            // The same userName value goes to both lockBegin and lockFinal.
            Map<String, String> param = imsUserAction.lockBegin(userName);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/lockUser", param);
            return imsUserAction.lockFinal(userName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 添加新用户
     *
     * @param username 用户名
     * @param password 密码
     * @param email    邮件地址
     * @param mobileNo 手机号
     */
    public Result newUser(@NonNull String username, @NonNull String password, @NonNull String email, @NonNull String mobileNo,
                          int clientUserFuncType, int optVal) {
        try {
            // The order is mobileNo before email, as in the listener version.
            Map<String, String> param = imsUserAction.newUserBegin(username, password, mobileNo, email, clientUserFuncType, optVal);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/newUser", param);
            return imsUserAction.newUserFinal(username, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 用户签约
     *
     * @param username 用户名
     * @param password 密码
     */
    public Result signUp(@NonNull String username, @NonNull String password) {
        try {
            // The path is the same /user/getUserInfo request as the listener signUp. signupFinal
            // gets the undecoded response.
            Map<String, String> param = imsUserAction.signupBegin(username, password);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/getUserInfo", param);
            return imsUserAction.signupFinal(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 解锁用户
     *
     * @param userName 用户名
     * @param OTP      密码
     */
    public Result unLockUser(@NonNull String userName, @NonNull String OTP) {
        try {
            // OTP goes where the listener version passes its password.
            Map<String, String> param = imsUserAction.unLockBegin(userName, OTP);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/unlockUser", param);
            return imsUserAction.unLockFinal(userName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }

    /**
     * 更新用户邮箱
     *
     * @param username 用户名
     * @param password password
     * @param email    邮箱地址
     */
    public Result updateUserEmail(@NonNull String username, @NonNull String password, @NonNull String email) {
        try {
            // The username and its cached uid go to updateEmailBegin. The same username is passed on
            // to updateEmailFinal.
            Map<String, String> param = imsUserAction.updateEmailBegin(username, imsUserAction.getUID(username), email);
            if (param == null) {
                return imsUserAction.getLatestResult();
            }
            JSONObject jsonObject = IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/user/updateUser", param);
            // The username, not the email, goes to the Final step, as in the listener version.
            return imsUserAction.updateEmailFinal(username, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}

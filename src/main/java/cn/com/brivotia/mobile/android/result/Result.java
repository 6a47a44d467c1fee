/*
 * Carries an operation outcome as a result code plus a description. The description is looked up
 * by code in a fixed static table, and a Throwable can be appended to it. MESSAGES is filled once
 * in the static initializer and only read after that, so a given code always maps to the same
 * text. Codes not in the table, "000000" among them, start with an empty description that callers
 * can replace through setResultDesc.
 */
package cn.com.brivotia.mobile.android.result;

import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作结果：结果码与描述。"000000" 表示成功（描述为空）；SDK 自身的错误码（IE…）带有下表中的描述，
 * 服务端返回的其他结果码描述为空，由调用方按需设置（如服务端的 resultmsg）。
 */
@Keep
public class Result {

    /**
     * Maps each SDK error code to its Chinese description.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("IE1002", "生成P10失败");
        MESSAGES.put("IE1003", "导入证书失败");
        MESSAGES.put("IE1004", "写入种子失败");
        MESSAGES.put("IE1005", "证书不存在或PIN过长");
        MESSAGES.put("IE1006", "钥匙串不可用，数据不属于本设备");
        MESSAGES.put("IE1007", "签名失败");
        MESSAGES.put("IE1008", "响应数据解析失败");
        MESSAGES.put("IE1010", "PIN码错误");
        MESSAGES.put("IE1012", "修改PIN失败");
        MESSAGES.put("IE1013", "参数不合法");
        MESSAGES.put("IE1015", "网络请求或处理异常");
        MESSAGES.put("IE1016", "文件下载失败");
        MESSAGES.put("IE1017", "已是最新版本");
        MESSAGES.put("IE1020", "解密信封失败");
        MESSAGES.put("IE1021", "制作信封失败");
        MESSAGES.put("IE1022", "令牌未开通");
        MESSAGES.put("IE1023", "令牌状态正常");
        MESSAGES.put("IE1024", "令牌未激活");
        MESSAGES.put("IE1025", "令牌已冻结");
        MESSAGES.put("IE1026", "用户签约失败");
        MESSAGES.put("IE1027", "用户锁定失败");
        MESSAGES.put("IE1028", "证书申请失败");
        MESSAGES.put("IE1029", "获取状态或注册码失败");
        MESSAGES.put("IE1030", "申请种子失败");
        MESSAGES.put("IE1032", "签章图片解析失败");
        MESSAGES.put("IE1037", "绑定PC失败");
        MESSAGES.put("IE1039", "获取PushID失败");
        MESSAGES.put("IE1040", "获取PC列表失败");
        MESSAGES.put("IE1041", "检查APP版本失败");
        MESSAGES.put("IE1042", "验签失败");
        MESSAGES.put("IE1043", "设备注册或获取日志失败");
        MESSAGES.put("IE1044", "验证PIN码时发生错误");
        MESSAGES.put("IE1045", "PIN尝试次数达到上限，用户已锁定");
        MESSAGES.put("IE1046", "生成动态口令失败");
        MESSAGES.put("IE1047", "证书算法不支持");
        MESSAGES.put("IE1048", "响应数据为空");
        MESSAGES.put("IE1049", "用户信息获取或更新失败");
        MESSAGES.put("IE1051", "签章图片过大");
        MESSAGES.put("IE1052", "PDF文件过大");
        MESSAGES.put("IE1055", "没有证书或令牌权限");
        MESSAGES.put("IE1056", "没有加密证书");
        MESSAGES.put("IE1059", "获取对称密钥失败");
        MESSAGES.put("IE1060", "获取DEKID失败");
        MESSAGES.put("IE1061", "对称运算结果为空");
        MESSAGES.put("IE1062", "协同解密失败");
        MESSAGES.put("IE1063", "非协同模式");
        MESSAGES.put("IE1064", "签章图片不存在");
    }

    /**
     * The code is fixed at construction; only the description can change later.
     */
    private final String resultID;
    private String resultDesc;

    public Result(String resultID) {
        this.resultID = resultID;
        // An unknown code, such as one returned by the server, gets "" rather than null, which the
        // Throwable constructor relies on.
        String message = MESSAGES.get(resultID);
        this.resultDesc = message == null ? "" : message;
    }

    /**
     * The description is stored exactly as given and is not looked up in the table.
     */
    public Result(String resultID, String resultDesc) {
        this.resultID = resultID;
        this.resultDesc = resultDesc;
    }

    public Result(String resultID, Throwable e) {
        this(resultID);
        // For "IE1015" and an IOException("timeout") this gives "网络请求或处理异常: java.io.IOException:
        // timeout"; an unknown code gives just "java.io.IOException: timeout".
        this.resultDesc = resultDesc.isEmpty() ? String.valueOf(e) : resultDesc + ": " + e;
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    @Override
    public String toString() {
        // For example "IE1010:PIN码错误", or "000000:" on success.
        return resultID + ":" + resultDesc;
    }

    @Keep
    public interface ResultListener {
        void handleResult(Result result);
    }
}

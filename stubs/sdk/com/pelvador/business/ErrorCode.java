/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the error codes it reports.
 */
package com.pelvador.business;

public class ErrorCode {
    public static final int ERROR_PARAM = 20003;
    public static final String ERROR_PARAM_STR = "参数错误";
    public static final int ERROR_INIT = 20001;
    public static final String ERROR_INIT_STR = "SDK未初始化";
    public static final int ERROR_LOGIN = 20002;
    public static final String ERROR_LOGIN_STR = "用户未登录";
    public static final int ERROR_ROOM = 20004;
    public static final String ERROR_ROOM_STR = "未进入房间";
    public static final int ERROR_NOT_INVITED = 20005;
    public static final String ERROR_NOT_INVITED_STR = "未被邀请上麦";
}

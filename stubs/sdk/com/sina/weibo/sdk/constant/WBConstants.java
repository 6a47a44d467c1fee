/* Stand-in for the Weibo share SDK's response codes (see api.share.WeiboShareSDK). */
package com.sina.weibo.sdk.constant;

public final class WBConstants {
    private WBConstants() {
    }

    public static final class ErrorCode {
        public static final int ERR_OK = 0;
        public static final int ERR_CANCEL = 1;
        public static final int ERR_FAIL = 2;

        private ErrorCode() {
        }
    }
}

/*
 * Resolves an avatar URL for a webinar, preferring the join info's avatar over the webinar's user
 * info.
 */
package com.pelvador.business.support;

import android.text.TextUtils;

import com.pelvador.vhss.data.WebinarInfoData;

public class VHSupportUtils {
    /**
     * 获取头像
     */
    public static String getHeaderIcon(WebinarInfoData webinarInfoData){

        if (webinarInfoData == null){
            return "";
        }
        String headerUrl = "";
        if (webinarInfoData.join_info != null){
            headerUrl = webinarInfoData.join_info.avatar;
        }
        // The fallback runs only when join_info gave a null or empty avatar, so the result can
        // still be empty or null.
        if (TextUtils.isEmpty(headerUrl) && webinarInfoData.getWebinar() != null && webinarInfoData.getWebinar().getUserinfo() != null){
            headerUrl = webinarInfoData.getWebinar().getUserinfo().avatar;
        }
        return headerUrl;
    }
}

/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the webinar info a watch or
 * broadcast works with.
 */
package com.pelvador.business.data;

import com.pelvador.vhss.data.WebinarInfoData;

import java.io.Serializable;

public class WebinarInfo implements Serializable {
    public String webinar_id;
    public String user_id;
    public String role_name;
    public String vss_token;
    public boolean chatforbid;
    /** 1 live, 3 playback. */
    public int status;
    public int cast_screen;
    private WebinarInfoData webinarInfoData;

    public WebinarInfo() {
    }

    public WebinarInfo(WebinarInfoData data) {
        this.webinarInfoData = data;
    }

    public WebinarInfoData getWebinarInfoData() {
        return webinarInfoData;
    }

    public int getCast_screen() {
        return cast_screen;
    }
}

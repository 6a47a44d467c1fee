/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): a webinar as the SDK reports it to
 * one joined user.
 */
package com.pelvador.vhss.data;

import java.io.Serializable;

public class WebinarInfoData implements Serializable {
    public JoinInfo join_info = new JoinInfo();
    public Interact interact = new Interact();
    public Webinar webinar = new Webinar();

    public static class JoinInfo implements Serializable {
        public String join_id;
        public String third_party_user_id;
        public String role_name;
        public String nickname;
        public String avatar;
        public int is_gag;

        public String getJoin_id() {
            return join_id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getRole_name() {
            return role_name;
        }

        public String getThird_party_user_id() {
            return third_party_user_id;
        }
    }

    public static class Interact implements Serializable {
        public String room_id;
        public String channel_id;
        public String inav_id;
        public String paas_access_token;
    }

    public static class Webinar implements Serializable {
        public String id;
        public UserInfo userinfo = new UserInfo();

        public UserInfo getUserinfo() {
            return userinfo;
        }
    }

    /** The webinar owner. */
    public static class UserInfo implements Serializable {
        public String user_id;
        public String avatar;
    }

    public Webinar getWebinar() {
        return webinar;
    }

    public JoinInfo getJoin_info() {
        return join_info;
    }
}

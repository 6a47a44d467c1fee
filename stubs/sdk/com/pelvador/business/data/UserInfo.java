/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the logged-in user.
 */
package com.pelvador.business.data;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String user_id;
    public String third_party_user_id;
    public String nick_name;
    public String avatar;
}

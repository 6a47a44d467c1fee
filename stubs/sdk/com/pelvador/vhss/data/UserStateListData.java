/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): one page of a room's users.
 */
package com.pelvador.vhss.data;

import java.util.ArrayList;
import java.util.List;

public class UserStateListData {
    public int page;
    public int total;
    public List<String> list = new ArrayList<>();
}

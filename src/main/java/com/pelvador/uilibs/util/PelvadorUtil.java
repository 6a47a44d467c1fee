package com.pelvador.uilibs.util;

import com.alritec.commonlib.utils.TimeUtils;
import com.pelvador.uilibs.PushParam;

import java.util.List;

public class PelvadorUtil {
    /** Join id of the current user in the webinar being watched; set when its info is loaded. */
    public static String joinId;

    public interface InsertRule<T> {
        /** Whether o1 belongs after o2 in the list. */
        boolean after(T o1, T o2);
    }

    /**
     * Inserts item into a list kept in rule order: before the last elements that belong after it,
     * so equal items keep their arrival order.
     */
    public static <T> void insertListWithTimeTemp(List<T> list, T item, InsertRule<T> rule) {
        int index = list.size();
        while (index > 0 && rule.after(list.get(index - 1), item)) {
            index--;
        }
        list.add(index, item);
    }

    /** "yyyy-MM-dd HH:mm:ss" to milliseconds; 0 when empty or unreadable. */
    public static long transTimeStr2long(String time) {
        return TimeUtils.transTime2Long(time);
    }

    /** The address the broadcaster is known by in the webinar: its login id at the webinar. */
    public static String getEmail(PushParam param) {
        return param.loginThirdId + "@" + param.broId;
    }
}

/*
 * Lets ShareController refresh the collect icon and pass on dispatchShareFen.
 */
package com.zxy.studentapp.business.share;

public interface UpdateCallback {
    void updataCollectView(boolean isCollected);
    void dispatchShareFen();
}

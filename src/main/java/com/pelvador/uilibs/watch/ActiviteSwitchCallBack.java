/*
 * Single-method callback that receives a boolean open state.
 */
package com.pelvador.uilibs.watch;

public interface ActiviteSwitchCallBack {
    void callback(boolean isOpen);
}

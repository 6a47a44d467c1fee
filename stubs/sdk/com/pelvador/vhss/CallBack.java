/*
 * Stand-in for the com.pelvador live SDK (no registry serves it).
 */
package com.pelvador.vhss;

public interface CallBack {
    void onSuccess(Object data);

    void onError(int errorCode, String msg);
}

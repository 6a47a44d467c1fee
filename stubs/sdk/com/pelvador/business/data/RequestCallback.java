/*
 * Stand-in for the com.pelvador live SDK (no registry serves it).
 */
package com.pelvador.business.data;

public interface RequestCallback {
    void onSuccess();

    void onError(int errorCode, String msg);
}

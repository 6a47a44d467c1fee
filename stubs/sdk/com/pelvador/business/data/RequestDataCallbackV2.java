/*
 * Stand-in for the com.pelvador live SDK (no registry serves it).
 */
package com.pelvador.business.data;

public interface RequestDataCallbackV2<T> {
    void onSuccess(T data);

    void onError(int errorCode, String msg);
}

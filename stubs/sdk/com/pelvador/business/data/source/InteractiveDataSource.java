/*
 * Stand-in for the com.pelvador live SDK (no registry serves it).
 */
package com.pelvador.business.data.source;

public interface InteractiveDataSource {
    interface InteractiveCallback {
        void onSuccess(Object data);

        void onError(int errorCode, String msg);
    }
}

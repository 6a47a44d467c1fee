/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): holds the network config; each
 * request of the stand-in is logged through its callback when the log is enabled.
 */
package com.pelvador.httpclient.api;

import com.pelvador.httpclient.core.VHGlobalConfig;

public class VHNetApi {
    private static final VHNetApi INSTANCE = new VHNetApi();
    private VHGlobalConfig config;

    public static VHNetApi getNetApi() {
        return INSTANCE;
    }

    public void setGlobalConfig(VHGlobalConfig config) {
        this.config = config;
    }

    public void log(String message) {
        VHGlobalConfig current = config;
        if (current != null && current.enableLog && current.logCallback != null) {
            current.logCallback.onLog(android.util.Log.INFO, current.logTag + " " + message);
        }
    }
}

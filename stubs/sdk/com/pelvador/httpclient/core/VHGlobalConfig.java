/*
 * Stand-in for the com.pelvador live SDK (no registry serves it): the SDK's network log settings.
 */
package com.pelvador.httpclient.core;

public class VHGlobalConfig {
    public final boolean enableLog;
    public final String logTag;
    public final VHNetLogCallback logCallback;

    public interface VHNetLogCallback {
        void onLog(int level, String message);
    }

    private VHGlobalConfig(Builder builder) {
        enableLog = builder.enableLog;
        logTag = builder.logTag;
        logCallback = builder.logCallback;
    }

    public static class Builder {
        private boolean enableLog;
        private String logTag;
        private VHNetLogCallback logCallback;

        public Builder setEnableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public Builder setLogTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public Builder setVHNetLogCallback(VHNetLogCallback logCallback) {
            this.logCallback = logCallback;
            return this;
        }

        public VHGlobalConfig build() {
            return new VHGlobalConfig(this);
        }
    }
}

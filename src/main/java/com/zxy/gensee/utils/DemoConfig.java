package com.zxy.gensee.utils;

import com.gensee.entity.InitParam;

/**
 * Holds the InitParam of the live being entered, for the SDK initialisation.
 */
public class DemoConfig {
    private static final DemoConfig INS = new DemoConfig();
    private volatile InitParam initParam;

    public static DemoConfig getIns() {
        return INS;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    public void setInitParam(InitParam initParam) {
        this.initParam = initParam;
    }
}

/*
 * Immutable pair of the start parameters and the live's detail, so both travel as one value.
 * Neither part is checked for null.
 */
package com.zxy.gensee.business.live.bean;

/**
 * The start parameters together with the live's detail.
 */
public class RxGenseeBean {
    private final GenssInitBean genssInitBean;
    private final GenseeDetailBean genseeDetailBean;

    public RxGenseeBean(GenssInitBean genssInitBean, GenseeDetailBean genseeDetailBean) {
        this.genssInitBean = genssInitBean;
        this.genseeDetailBean = genseeDetailBean;
    }

    public GenssInitBean getGenssInitBean() { return genssInitBean; }
    public GenseeDetailBean getGenseeDetailBean() { return genseeDetailBean; }
}

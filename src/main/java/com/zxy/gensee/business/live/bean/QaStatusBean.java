package com.zxy.gensee.business.live.bean;

/**
 * Status of a question for the page (message "8"): "0" shown, "1" withdrawn or not published.
 */
public class QaStatusBean {
    private final String qaId;
    private final String code;

    public QaStatusBean(String qaId, String code) {
        this.qaId = qaId;
        this.code = code;
    }

    public String getQaId() { return qaId; }
    public String getCode() { return code; }
}

package com.zxy.gensee.business.live.bean;

/**
 * An answer already sent to the page: its content and owner.
 */
public class QaAnserBean {
    private final String strAnswerContent;
    private final String strAnswerOwnerName;

    public QaAnserBean(String strAnswerContent, String strAnswerOwnerName) {
        this.strAnswerContent = strAnswerContent;
        this.strAnswerOwnerName = strAnswerOwnerName;
    }

    public String getStrAnswerContent() { return strAnswerContent; }
    public String getStrAnswerOwnerName() { return strAnswerOwnerName; }
}

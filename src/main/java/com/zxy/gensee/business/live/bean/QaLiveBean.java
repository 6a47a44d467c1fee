/*
 * Flattens a Q&A question and at most one of its answers into plain fields, either from SDK
 * objects through onloadData or field by field through the setters. onloadData overwrites every
 * field, so a later call fully replaces an earlier question and answer pair.
 */
package com.zxy.gensee.business.live.bean;

import com.gensee.qa.QaAnswer;
import com.gensee.qa.QaQuestion;

/**
 * One question with one of its answers, as the page gets it (message "4").
 */
public class QaLiveBean {
    private String strQuestionId;
    private String strQuestionContent;
    private String strQuestionOwnerName;
    private long dwQuestionTime;
    private String strAnswerId;
    private String strAnswerContent;
    private String strAnswerOwnerName;
    /**
     * Answer time, which onloadData sets to 0 when there is no answer.
     */
    private long dwAnswerTime;
    /**
     * The SDK Q&A code, stored only by onloadData because no setter changes it.
     */
    private int code;

    /** Fills the bean from question and answer (null: no answer yet); code is the SDK's Q&A code. */
    public void onloadData(QaAnswer answer, QaQuestion question, int code) {
        this.code = code;
        // The question is required: it is dereferenced without a check, unlike the answer.
        strQuestionId = question.getStrQuestionId();
        strQuestionContent = question.getStrQuestionContent();
        strQuestionOwnerName = question.getStrQuestionOwnerName();
        dwQuestionTime = question.getDwQuestionTime();
        // With no answer, the answer fields are cleared to null and the time to 0. A bean reused
        // for an unanswered question therefore keeps nothing from an earlier answer.
        strAnswerId = answer == null ? null : answer.getStrAnswerId();
        strAnswerContent = answer == null ? null : answer.getStrAnswerContent();
        strAnswerOwnerName = answer == null ? null : answer.getStrAnswerOwnerName();
        dwAnswerTime = answer == null ? 0 : answer.getDwAnswerTime();
    }

    public void setStrQuestionId(String strQuestionId) { this.strQuestionId = strQuestionId; }
    public void setStrQuestionContent(String strQuestionContent) { this.strQuestionContent = strQuestionContent; }
    public void setStrQuestionOwnerName(String strQuestionOwnerName) { this.strQuestionOwnerName = strQuestionOwnerName; }
    public void setDwQuestionTime(long dwQuestionTime) { this.dwQuestionTime = dwQuestionTime; }
    public void setStrAnswerId(String strAnswerId) { this.strAnswerId = strAnswerId; }
    public void setStrAnswerContent(String strAnswerContent) { this.strAnswerContent = strAnswerContent; }
    public void setStrAnswerOwnerName(String strAnswerOwnerName) { this.strAnswerOwnerName = strAnswerOwnerName; }
    public void setDwAnswerTime(long dwAnswerTime) { this.dwAnswerTime = dwAnswerTime; }
}

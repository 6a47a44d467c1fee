// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.qa;

public class QaAnswer {
    private final String strAnswerId;
    private final String strAnswerContent;
    private final String strAnswerOwnerName;
    private final long dwAnswerTime;

    public QaAnswer(String strAnswerId, String strAnswerContent, String strAnswerOwnerName, long dwAnswerTime) {
        this.strAnswerId = strAnswerId;
        this.strAnswerContent = strAnswerContent;
        this.strAnswerOwnerName = strAnswerOwnerName;
        this.dwAnswerTime = dwAnswerTime;
    }

    public String getStrAnswerId() { return strAnswerId; }
    public String getStrAnswerContent() { return strAnswerContent; }
    public String getStrAnswerOwnerName() { return strAnswerOwnerName; }
    public long getDwAnswerTime() { return dwAnswerTime; }
}

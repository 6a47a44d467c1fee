// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

/** A question of a recording, with its answer, as the replay history gives it. */
public class QAMsg {
    private final String questId;
    private final String question;
    private final String questOwnerName;
    private final long questTimgstamp;
    private final String answerId;
    private final String answer;
    private final String answerOwner;
    private final long answerTimestamp;

    public QAMsg(String questId, String question, String questOwnerName, long questTimgstamp,
                 String answerId, String answer, String answerOwner, long answerTimestamp) {
        this.questId = questId;
        this.question = question;
        this.questOwnerName = questOwnerName;
        this.questTimgstamp = questTimgstamp;
        this.answerId = answerId;
        this.answer = answer;
        this.answerOwner = answerOwner;
        this.answerTimestamp = answerTimestamp;
    }

    public String getQuestId() { return questId; }
    public String getQuestion() { return question; }
    public String getQuestOwnerName() { return questOwnerName; }
    public long getQuestTimgstamp() { return questTimgstamp; }
    public String getAnswerId() { return answerId; }
    public String getAnswer() { return answer; }
    public String getAnswerOwner() { return answerOwner; }
    public long getAnswerTimestamp() { return answerTimestamp; }
}

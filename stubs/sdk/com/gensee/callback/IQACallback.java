// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.callback;

import com.gensee.qa.QaQuestion;

public interface IQACallback {
    /** Code of onQaQuestion: all questions on entry. */
    int QA_ALL = 0;
    /** Code of onQaQuestion: a question was added. */
    int QA_ADD = 1;
    /** Code of onQaQuestion: a question was answered or published. */
    int QA_UPDATE = 2;
    /** Code of onQaQuestion: a question was withdrawn. */
    int QA_CANCEL = 3;

    void onQaJoinConfirm(int result);

    void onQaSettingUpdate(boolean answerAnonymous, boolean encrypted, boolean answerOnly);

    void onQaQuestion(QaQuestion question, int code);
}

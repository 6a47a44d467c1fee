// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.player;

import com.gensee.qa.QaQuestion;

public interface OnQaListener {
    /** A question the user may see; code as IQACallback's QA_ codes. */
    void onQa(QaQuestion question, int code);
}

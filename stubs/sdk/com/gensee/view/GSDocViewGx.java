// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.view;

import android.content.Context;
import android.view.View;

/** The document surface; it remembers the document the SDK shows in it. */
public class GSDocViewGx extends View {
    private String docName;

    public GSDocViewGx(Context context) {
        super(context);
    }

    /** Called by the SDK when a document opens (name) or closes (null). */
    public void showDoc(String docName) {
        this.docName = docName;
        post(this::invalidate);
    }

    public void closeDoc() {
        showDoc(null);
    }

    public String getDocName() {
        return docName;
    }
}

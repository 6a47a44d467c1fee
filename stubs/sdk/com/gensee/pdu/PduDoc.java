// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.pdu;

/** A document open in a live room. */
public class PduDoc {
    private final int docId;
    private final String docName;

    public PduDoc(int docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }

    public int getDocId() { return docId; }
    public String getDocName() { return docName; }
}

// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.entity;

/** A document of a recording. */
public class DocInfo {
    private final String docId;
    private final String docName;

    public DocInfo(String docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }

    public String getDocId() { return docId; }
    public String getDocName() { return docName; }
}

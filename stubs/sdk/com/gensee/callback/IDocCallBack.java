// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.callback;

import com.gensee.pdu.AbsAnno;
import com.gensee.pdu.PduDoc;
import com.gensee.pdu.PduPage;

public interface IDocCallBack {
    void onDocJoinConfirm(boolean ok);

    void onDocOpened(PduDoc doc);

    void onDocClosed(int docId);

    void onDocPageSize(int width, int height);

    void onDocUploadStatus(int docId, int status);

    void onDocRename(int docId, String name);

    void onDocGotoPage(int docId, int pageId, int step);

    void onDocGotoAnimation(int docId, int pageId, int step);

    void onDocPageReady(int docId, PduPage page, byte[] data);

    void onDocRemoveAnno(int docId, int pageId, long annoId);

    void onDocReceiveAnno(int docId, int pageId, AbsAnno anno);

    void onDocSavedOnServer(int docId, boolean ok, boolean last);
}

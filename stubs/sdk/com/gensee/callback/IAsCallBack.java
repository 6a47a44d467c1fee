// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.callback;

/** Screen sharing. */
public interface IAsCallBack {
    void onAsJoinConfirm(boolean ok);

    void onAsBegin(long ownerId);

    void onAsEnd();

    void onAsData(byte[] data, int width, int height);
}

// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.taskret;

/** Result of an asynchronous SDK request. */
public interface OnTaskRet {
    void onTaskRet(boolean success, int code, String msg);
}

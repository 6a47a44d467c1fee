/*
 * Stand-in for the kanade short-video recorder library (no registry serves it): the queue of
 * temporary files (recorded clips) that are deleted once they are no longer needed.
 */
package com.kanade.recorder.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeleteBusiness {
    private static final DeleteBusiness INSTANCE = new DeleteBusiness();
    private final LinkedList<String> files = new LinkedList<>();

    public static DeleteBusiness getIntance() {
        return INSTANCE;
    }

    public synchronized void add(String path) {
        files.add(path);
    }

    /** The oldest queued path, or null. */
    public synchronized String peek() {
        return files.peek();
    }

    /** Deletes every queued file and empties the queue. */
    public void startDelete() {
        List<String> paths;
        synchronized (this) {
            paths = new ArrayList<>(files);
            files.clear();
        }
        for (String path : paths) {
            new File(path).delete();
        }
    }
}

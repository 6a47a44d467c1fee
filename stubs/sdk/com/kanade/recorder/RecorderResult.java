/*
 * Stand-in for the kanade short-video recorder library (no registry serves it): the result the
 * Recorder screen returns under "arg_result".
 */
package com.kanade.recorder;

import java.io.Serializable;

public class RecorderResult implements Serializable {
    private final String filepath;

    public RecorderResult(String filepath) {
        this.filepath = filepath;
    }

    public String getFilepath() {
        return filepath;
    }
}

/*
 * Stand-in for the kanade short-video Recorder screen (no registry serves it). A camera is a
 * device this host lacks, so the stand-in records plainly: the first tap on its button starts a
 * clip, the second tap (or the time limit: 60 s for long videos, 10 s otherwise) ends it. The clip
 * file (an MP4 file-type box only) is queued in DeleteBusiness as the recorder's temporary file and
 * returned as a RecorderResult under "arg_result".
 */
package com.kanade.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import com.kanade.recorder.Utils.DeleteBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Recorder extends Activity {
    private static final String ARG_FILEPATH = "arg_filepath";
    private static final String ARG_LONG = "arg_long";
    private static final byte[] MP4_FILE_TYPE = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm'};

    private Button button;
    private boolean recording;

    public static Intent newIntent(Context context, String filepath, boolean isLong) {
        return new Intent(context, Recorder.class).putExtra(ARG_FILEPATH, filepath).putExtra(ARG_LONG, isLong);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText("record");
        button.setOnClickListener(v -> {
            if (recording) {
                stop();
            } else {
                recording = true;
                button.setText("stop");
                button.postDelayed(this::stop, getIntent().getBooleanExtra(ARG_LONG, false) ? 60000 : 10000);
            }
        });
        setContentView(button);
    }

    private void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        String path = getIntent().getStringExtra(ARG_FILEPATH);
        if (TextUtils.isEmpty(path)) {
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            path = new File(dir, "recorder_" + System.currentTimeMillis() + ".mp4").getPath();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(MP4_FILE_TYPE);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        DeleteBusiness.getIntance().add(path);
        setResult(RESULT_OK, new Intent().putExtra("arg_result", new RecorderResult(path)));
        finish();
    }
}

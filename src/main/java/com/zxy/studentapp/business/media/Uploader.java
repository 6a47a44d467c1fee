/*
 * Subclasses decide through judgeAction whether to send. They also supply the MIME type for every
 * file part and the extra form fields, and say in nextAction what follows success. upload runs its
 * checks, builds the whole body, then queues the call on one OkHttpClient shared by all uploaders.
 * The answer arrives on OkHttp's thread, not the UI thread.
 */
package com.zxy.studentapp.business.media;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CordovaInterface;

/**
 * Sends files to the URL JS gave in one multipart POST ("file" parts, then the getParams() form
 * fields). The server's answer goes to JS; after a successful answer nextAction runs.
 */
public abstract class Uploader {

    /**
     * A single client for all instances, so their requests share its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    protected CordovaInterface cordovaInterface;
    protected String url;
    protected MediaController mediaController;

    public Uploader(CordovaInterface cordovaInterface, String url, MediaController mediaController) {
        this.cordovaInterface = cordovaInterface;
        this.url = url;
        this.mediaController = mediaController;
    }

    /** An empty list, a URL that is not http(s) or a refusing judgeAction sends nothing. */
    public void upload(ArrayList<String> files) {
        // String.valueOf turns a null url into "null", which HttpUrl.parse rejects like any other
        // text that is not http(s).
        HttpUrl target = HttpUrl.parse(String.valueOf(url));
        if (files.isEmpty() || target == null || !judgeAction()) {
            return;
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String path : files) {
            File file = new File(path);
            // Every file becomes its own "file" part named after the file, and all parts take the
            // subclass's single type.
            body.addFormDataPart("file", file.getName(), RequestBody.create(getType(), file));
        }
        for (Object entry : getParams().entrySet()) {
            Map.Entry param = (Map.Entry) entry;
            // Keys and values are converted with String.valueOf, so a null value is sent as the
            // text "null".
            body.addFormDataPart(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
        }
        CLIENT.newCall(new Request.Builder().url(target).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call is only logged; JS receives nothing.
                Log.e("Uploader", "upload to " + target + " failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full and passed to JS whatever the status; nextAction runs
                // only for a 2xx code.
                mediaController.sendMsgToJs(response.body().string());
                if (response.isSuccessful()) {
                    nextAction();
                }
            }
        });
    }

    protected abstract boolean judgeAction();

    protected abstract MediaType getType();

    protected abstract HashMap getParams();

    protected abstract void nextAction();
}

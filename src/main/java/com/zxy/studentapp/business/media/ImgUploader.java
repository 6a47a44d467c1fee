package com.zxy.studentapp.business.media;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;

import org.apache.cordova.CordovaInterface;

/** Uploads pictures: picked or taken ones, and the covers VideoUploader makes. */
public class ImgUploader extends Uploader {

    public ImgUploader(CordovaInterface cordovaInterface, String url, MediaController mediaController) {
        super(cordovaInterface, url, mediaController);
    }

    /**
     * A single path is sent as a one-item list, which gives one "file" part in one request.
     */
    public void upload(String filePath) {
        ArrayList<String> list = new ArrayList<>();
        list.add(filePath);
        upload(list);
    }

    @Override
    protected boolean judgeAction() {
        // Always true, so only Uploader's empty-list and URL checks can stop an image upload.
        return true;
    }

    @Override
    protected MediaType getType() {
        return MediaType.parse("image/*");
    }

    @Override
    protected HashMap getParams() {
        return new HashMap();
    }

    @Override
    protected void nextAction() {
    }
}

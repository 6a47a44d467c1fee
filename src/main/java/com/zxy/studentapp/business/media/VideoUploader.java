/*
 * Video version of Uploader. It uploads as video/mp4 with no extra parameters and allows uploads
 * only when the flag given at construction is true. After an upload, nextAction makes a cover
 * image from the queued video path, hands a non-empty result to the image uploader and then starts
 * the DeleteBusiness cleanup. MediaController supplies the image uploader through setImgUploader
 * after construction.
 */
package com.zxy.studentapp.business.media;

import android.text.TextUtils;

import com.kanade.recorder.Utils.DeleteBusiness;
import com.alritec.commonlib.utils.MediaUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.ToastUtils;

import java.util.HashMap;

import okhttp3.MediaType;

import org.apache.cordova.CordovaInterface;

public class VideoUploader extends Uploader {

    private ImgUploader imgUploader;
    /**
     * Fixed at construction. MediaController's initUi passes a nonzero video count, and
     * openShortVideo passes a zero one.
     */
    private boolean ableUpload;

    public VideoUploader(CordovaInterface cordovaInterface, String url, MediaController mediaController,boolean ableUpload) {
        super(cordovaInterface, url, mediaController);
        this.ableUpload = ableUpload;
    }

    @Override
    protected boolean judgeAction() {
        // When uploading is refused, the toast is posted to the UI thread so this check does not
        // depend on the calling thread.
        if(!ableUpload){
            cordovaInterface.getActivity().runOnUiThread(()->{
                ToastUtils.show(cordovaInterface.getActivity(), cordovaInterface.getActivity().getResources().getString(R.string.only_one_video));
            });
        }
        return ableUpload;
    }

    @Override
    protected MediaType getType() {
        return MediaType.parse("video/mp4");
    }

    @Override
    protected HashMap getParams() {
        return new HashMap();
    }

    @Override
    protected void nextAction() {
        // Reads, without removing, the path that MediaController queued for picked mp4 files.
        String filePath = DeleteBusiness.getIntance().peek();
        MediaUtils.saveVideoCover(filePath, cordovaInterface.getActivity(), result -> {
            // An empty cover result skips the image upload, and a null imgUploader skips it as
            // well.
            if(!TextUtils.isEmpty(result)){
                if(imgUploader != null){
                    imgUploader.upload(result);
                }

            }
            // Deletion starts inside the cover callback, after the cover is made, whether or not
            // it succeeded.
            DeleteBusiness.getIntance().startDelete();
        });
    }

    public void setImgUploader(ImgUploader imgUploader){
        this.imgUploader = imgUploader;
    }

}

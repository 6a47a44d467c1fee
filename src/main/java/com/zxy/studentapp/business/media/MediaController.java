/*
 * Connects Cordova plugin calls to picking, shooting and recording media and hands the chosen
 * files to an image uploader and a video uploader. initUi reads the photo and video settings from
 * the JavaScript arguments, shows the MediaPopwindow and builds both uploaders; openShortVideo
 * builds them from a JSON bean and opens the recorder straight away. The popup calls
 * handleDispatch, which starts a selector or recorder activity for a result, and the plugin passes
 * that result to onActivityResult, which sorts the files between imgUploader and videoUploader.
 * One of the two entry points must run first, because onActivityResult uses the uploaders that
 * only they assign.
 */
package com.zxy.studentapp.business.media;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cordova.utils.BasePlugin;
import com.kanade.recorder.Recorder;
import com.kanade.recorder.RecorderResult;
import com.kanade.recorder.Utils.DeleteBusiness;
import com.yongchun.library.utils.CropUtil;
import com.yongchun.library.view.ImageSelectorActivity;
import com.alritec.commonlib.utils.GsonInstance;
import com.alritec.commonlib.utils.PhoneUtils;
import com.zxy.studentapp.business.media.Bean.SVBean;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

public class MediaController {

    // Actions dispatched from the media popup
    static final int CHOOSE_PIC_VIDEO = 32;
    static final int TAKE_PHOTO = 33;
    static final int TAKE_SHORT_VIDEO = 34;

    // Request codes for activity results
    private static final int REQUEST_VIDEO = 18;
    private static final int REQUEST_IMAGE = 19;
    private static final int REQUEST_TAKE_PHOTO = 20;

    private BasePlugin cordovaPlugin;
    private CordovaInterface cordovaInterface;
    /**
     * Largest number of pictures the selector may return, taken from the "photo" entry in initUi;
     * a value above 1 switches handleDispatch to multiple mode.
     */
    private int pic_num = 1;
    private ImgUploader imgUploader;
    private VideoUploader videoUploader;
    /**
     * An empty value makes handleDispatch pass 1 as the selector's seventh argument, and any other
     * value passes 2.
     */
    private String videoUrl;
    /**
     * Set from the "video" entry's isLong flag and passed to the recorder intent by
     * TAKE_SHORT_VIDEO.
     */
    private boolean isLongVideo = false;

    public MediaController(BasePlugin cordovaPlugin, CordovaInterface cordovaInterface){
        this.cordovaPlugin = cordovaPlugin;
        this.cordovaInterface = cordovaInterface;
    }

    public void initUi(CordovaArgs args){
        // The popup and uploaders are built inside runOnUiThread, since a PopupWindow has to be
        // created and shown on the UI thread.
        cordovaInterface.getActivity().runOnUiThread(()->{
            int num = 0;
            int vNum = 0;
            String url = "";
            String vUrl = "";
            // The loop stops at the first null argument. Each entry fills the photo pair or the
            // video pair according to its type, a later entry of the same type overwrites an
            // earlier one, and unknown types are skipped.
            for(int i = 0;!args.isNull(i);i ++){
                JSONObject object = args.optJSONObject(i);
                String type = object.optString("type");
                if("photo".equals(type)){
                    num = object.optInt("num");
                    url = object.optString("url");
                } else if("video".equals(type)){
                    vNum = object.optInt("num");
                    vUrl = object.optString("url");
                    isLongVideo = object.optBoolean("isLong");
                }
            }
            // For example, entries photo{num:9} and video{num:0} give pic_num 9 and vNum 0, so the
            // popup gets withShortVideo false and the video uploader gets ableUpload false.
            pic_num = num;
            new MediaPopwindow(cordovaInterface.getActivity(), cordovaInterface.getActivity().getWindow().getDecorView(),this,vNum != 0,vUrl);
            imgUploader = new ImgUploader(cordovaInterface,url,this);
            videoUrl = vUrl;
            videoUploader = new VideoUploader(cordovaInterface,videoUrl,this,vNum != 0);
            videoUploader.setImgUploader(imgUploader);
        });
    }

    public void openShortVideo(CordovaArgs args){
        cordovaInterface.getActivity().runOnUiThread(()->{
            // The first argument is a JSON string that Gson turns into an SVBean.
            SVBean svBean = GsonInstance.getIntance().fromJson(args.optString(0),SVBean.class);
            imgUploader = new ImgUploader(cordovaInterface,svBean.getPicUrl(),this);
            videoUrl = svBean.getvUrl();
            // Here ableUpload is true only when the bean's video count is 0.
            videoUploader = new VideoUploader(cordovaInterface,videoUrl,this,svBean.getVideoNum() == 0);
            videoUploader.setImgUploader(imgUploader);
            Intent intent = Recorder.newIntent(cordovaInterface.getActivity(), "",svBean.isLongVideo());
            cordovaInterface.startActivityForResult(cordovaPlugin,intent, REQUEST_VIDEO);
        });
    }

    protected void handleDispatch(int itemId) {
        // Nothing happens unless PhoneUtils.checkPermission(activity, 0) returns true, and an item
        // id outside the three constants is ignored.
        if(PhoneUtils.checkPermission(cordovaInterface.getActivity(),0)){
        switch (itemId) {
            case CHOOSE_PIC_VIDEO: {
                Intent intent;
                // The only difference between the two branches is the selection mode; every other
                // selector argument is the same.
                if(pic_num > 1){
                    intent = ImageSelectorActivity.getInitIntent(cordovaInterface.getActivity(),pic_num, ImageSelectorActivity.MODE_MULTIPLE, true, false, true, TextUtils.isEmpty(videoUrl) ? 1 :2, false);
                    cordovaInterface.startActivityForResult(cordovaPlugin,intent, REQUEST_IMAGE);
                } else {
                    intent = ImageSelectorActivity.getInitIntent(cordovaInterface.getActivity(),pic_num, ImageSelectorActivity.MODE_SINGLE, true, false, true, TextUtils.isEmpty(videoUrl) ? 1 : 2, false);
                    cordovaInterface.startActivityForResult(cordovaPlugin,intent, REQUEST_IMAGE);
                }
                break;
            }
            case TAKE_PHOTO: {
                Intent intent;
                // Single mode with the last flag set to true, sent under REQUEST_TAKE_PHOTO so
                // that onActivityResult compresses and rotates the photo before uploading it.
                intent = ImageSelectorActivity.getInitIntent(cordovaInterface.getActivity(),pic_num, ImageSelectorActivity.MODE_SINGLE, true, false, true, TextUtils.isEmpty(videoUrl) ? 1 : 2, true);
                cordovaInterface.startActivityForResult(cordovaPlugin,intent, REQUEST_TAKE_PHOTO);
                break;
            }
            case TAKE_SHORT_VIDEO: {
                Intent intent = Recorder.newIntent(cordovaInterface.getActivity(), "",isLongVideo);
                cordovaInterface.startActivityForResult(cordovaPlugin,intent, REQUEST_VIDEO);
                break;
            }
        }
        }
    }

    /**
     * Only RESULT_OK is handled; a cancelled or failed activity leaves everything unchanged.
     */
    public void onActivityResult(int requestCode,int resultCode, Intent data){
        //选择图片、视频
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE) {
            ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
            // An empty selection returns before either uploader is called.
            if(list.size() == 0){
                return;
            }
            ArrayList<String> imageList = new ArrayList<>();
            ArrayList<String> videoList = new ArrayList<>();
            for(String temp : list){
                // Any path that contains "mp4" anywhere counts as video. It is also queued in
                // DeleteBusiness, and VideoUploader.nextAction later peeks that queue for the
                // cover.
                if(temp.contains("mp4")){
                    videoList.add(temp);
                    DeleteBusiness.getIntance().add(temp);
                } else {
                    imageList.add(temp);
                }
            }

            // Both uploaders are called even when one of the lists is empty.
            imgUploader.upload(imageList);
            videoUploader.upload(videoList);
        } //录制完成的短视频
        else if (resultCode == Activity.RESULT_OK
                && requestCode == REQUEST_VIDEO) {
            // The recorder puts its result under "arg_result". The file goes through
            // FFmpegCmds.transOption and is uploaded only from its callback.
            RecorderResult result = (RecorderResult) data.getExtras().get("arg_result");
            ArrayList<String> list = new ArrayList<>();
            list.add(result.getFilepath());
            FFmpegCmds.transOption(cordovaInterface.getActivity(),cordovaInterface.getActivity().getWindow().getDecorView(),result.getFilepath(),()->{
                videoUploader.upload(list);
            });
        } //拍照
        else if (resultCode == Activity.RESULT_OK
                && requestCode == REQUEST_TAKE_PHOTO) {
            ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
            // Only the first path is compressed and rotated, but the whole list is passed to the
            // uploader.
            String filePath = list.get(0);
            // File processing runs on a worker thread, and the upload runs back on the UI thread.
            // An IOException is printed and the upload still goes ahead with the file as it
            // stands.
            new Thread(()->{
                try {
                    CropUtil.compressPic(filePath);
                    CropUtil.rotateFileImgOrientation(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cordovaInterface.getActivity().runOnUiThread(()->{
                    imgUploader.upload(list);
                });
            }).start();
        }
    }

    /**
     * Forwards a JavaScript string through the owning plugin's sendMessageToJS.
     */
    public void sendMsgToJs(String js){
        cordovaPlugin.sendMessageToJS(js);
    }

}

package com.zxy.studentapp.business.video;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.cordova.utils.BasePlugin;
import com.google.gson.Gson;
import com.alritec.commonlib.utils.GsonInstance;
import com.zxy.video.ZXYVideoPlayer;
import com.zxy.video.bean.VideoInitBean;
import com.zxy.video.impl.ToJsProgressListener;
import com.zxy.video.impl.VideoBusinessDbCb;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;

/**
 * Bridges Cordova calls to a single ZXYVideoPlayer and reports player events back to JS through
 * the plugin's kept callback.
 */
public class VideoControllerImpl implements ToJsProgressListener,VideoBusinessDbCb {
    private ZXYVideoPlayer zxyVideoPlayer = null;
    private BasePlugin mbasePlugin;

    public VideoControllerImpl(BasePlugin basePlugin) {
        mbasePlugin = basePlugin;
    }


    /**
       * 当前时间
     * @param data
     * @param callbackContext
     */
    public void curTime(CordovaArgs data, CallbackContext callbackContext){
        // Seconds, like the progress report; the callback is kept, as later events go to it.
        mbasePlugin.cordova.getActivity().runOnUiThread(()-> mbasePlugin.sendMessageToJSBySelfCallback(
                String.valueOf(zxyVideoPlayer == null ? 0 : zxyVideoPlayer.getCurrentPosition() / 1000), callbackContext));
    }

    /**
       * 视频总时长
     * @param data
     * @param callbackContext
     */
    public void duration(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()-> mbasePlugin.sendMessageToJSBySelfCallback(
                String.valueOf(zxyVideoPlayer == null ? 0 : zxyVideoPlayer.getDuration() / 1000), callbackContext));
    }

    /**
     * 启动
     * @param data
     * @param callbackContext
     */
    public void startup(CordovaArgs data, CallbackContext callbackContext){
        // Player work runs on the UI thread because it creates and changes views. This method
        // returns before that work runs, and results reach JS through sendToJsMsg; a failed startup
        // answers this call's error callback.
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            try {
                // Argument 0 is a JSON string for VideoInitBean. Any failure below is caught,
                // logged and sent to JS as an error.
                VideoInitBean videoInitBean = GsonInstance.getIntance().fromJson(data.optString(0),VideoInitBean.class);
                Log.v("VideoControllerImpl",data.optString(0));
                Log.v("VideoControllerImpl",new Gson().toJson(videoInitBean));
                if(videoInitBean!=null){
                    videoInitBean.judgeContainAudio();
                    videoInitBean.setFirstUse(videoInitBean.isFirstUse() && videoInitBean.getOptions() != null
                            && new UserLoginDao().isFirst(videoInitBean.getOptions().getUserid()));
                }
                // The player is created once and reused by later startups; its listeners are
                // attached only at creation.
                if(zxyVideoPlayer==null){
                    zxyVideoPlayer = new ZXYVideoPlayer(mbasePlugin.cordova.getActivity());
                    zxyVideoPlayer.setProgressListener(this);
                    zxyVideoPlayer.setDataBaseCallBack(this);
                }
                zxyVideoPlayer.startup(videoInitBean);
            }catch (Exception e){
                e.printStackTrace();
                callbackContext.error(String.valueOf(e));
            }
        });
    }


    /**
     * 隐藏UI
     * @param data
     * @param callbackContext
     */
    public void hideUi(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.setVisibility(View.GONE);
        });
    }


    /**
     *展示ui
     * @param data
     * @param callbackContext
     */
    public void showUi(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.setVisibility(View.VISIBLE);
        });
    }/**
     * 关闭
     * @param data
     * @param callbackContext
     */
    public void release(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.setVisibility(View.GONE);
            zxyVideoPlayer.stateMachine(7);
        });
    }


    /**
     * 继续播放
     * @param data
     * @param callbackContext
     */
    public void play(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.stateMachine(2);
        });
    }

    /**
     * 暂停播放
     * @param data
     * @param callbackContext
     */
    public void pause(CordovaArgs data, CallbackContext callbackContext){
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.stateMachine(1);
        });

    }

    /**
     * 跳转到指定播放位置
     * @param data    视频播放秒数
     * @param callbackContext
     */
    public void seekTo(CordovaArgs data, CallbackContext callbackContext){

        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            try {
                // Argument 0 is seconds as a string and is passed on times 1000, so "90" gives
                // 90000; a number is read as its text. Input that cannot be parsed seeks to 0.
                long seekTime = Long.parseLong(data.getString(0));
                zxyVideoPlayer.seekTo(seekTime*1000);
            }catch (Exception e){
                zxyVideoPlayer.seekTo(0);
                e.printStackTrace();
            }
        });
    }


    /**
     *
     * @param data 显示模式
     * @param callbackContext
     */
    public void display(CordovaArgs data, CallbackContext callbackContext){
        Log.v("VideoControllerImpl","display"+data.optInt(0));
        if(zxyVideoPlayer==null){
            return;
        }
        // Unlike the other player calls, this runs on the calling thread.
        zxyVideoPlayer.display(data.optInt(0));
    }



    public void wifiTip(CordovaArgs data, CallbackContext callbackContext){
        // args[0] true shows the mobile-data tip over the video, false hides it.
        mbasePlugin.cordova.getActivity().runOnUiThread(()->{
            if(zxyVideoPlayer==null){
                return;
            }
            zxyVideoPlayer.getVideoView().wifiTipDisplay(data.optBoolean(0));
        });
    }






    /**
     * 销毁
     */
    public void onDestroy() {
        Log.v("VideoControllerImpl","onDestroy");
        if(zxyVideoPlayer!=null) {
            zxyVideoPlayer.release();
        }
    }

    /**
     * 横竖屏,js视频预加载
     * @param newConfig
     */
    public void onConfigurationChanged(Configuration newConfig) {
       // Sends the same code as onPrepare.
       sendToJsMsg(16,"");
    }

    /**
     * Sends {"code":N,"data":"..."} with keep-callback set, so the same JS callback receives every
     * later event. Messages are dropped while no callback is registered. data is inserted
     * verbatim, so it must hold no quote or backslash.
     */
    public void sendToJsMsg(int code ,String data){
        if (mbasePlugin.currentCallbackContext != null) {
            String msgJson = "{\"code\":" + code+",\"data\":\""+data+"\"}";
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msgJson);
            pluginResult.setKeepCallback(true);
            mbasePlugin.currentCallbackContext.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void onProgressCallback(long duration, long curtime) {
         // Payload joins both values with "&", e.g. "600000&12000", in the units the player
         // reports.
         sendToJsMsg(22,duration+"&"+curtime);
    }

    @Override
    public void onPrepare() {
        sendToJsMsg(16,"");
        Log.v("VideoControllerImpl","onPrepare");
    }

    @Override
    public void onComplete() {
        sendToJsMsg(19,"");
    }

    @Override
    public void onPause() {
        sendToJsMsg(17,"");
    }

    @Override
    public void onPlay() {
        sendToJsMsg(18,"");

    }

    @Override
    public void onPlaying() {
        sendToJsMsg(21,"");
    }

    @Override
    public void onStart() {
        sendToJsMsg(20,"");
    }

    @Override
    public void fullScreen() {
        sendToJsMsg(23,"");
    }

    @Override
    public void videoBack() {
        sendToJsMsg(25,"");
        Log.v("VideoControllerImpl","videoBack");
    }

    @Override
    public void videoChangeAudio() {
        sendToJsMsg(32,"");
        Log.v("VideoControllerImpl","videoChangeAudio");
    }

    @Override
    public void setFistUse(boolean isFist,String userId) {
        // isFist is ignored: the user is always marked as not first (a row is made first).
        new UserLoginDao().set(userId);
        new UserLoginDao().notFist(userId);
    }

    /**
     * Lifecycle hook that uses the same stateMachine argument as pause.
     */
    public void onPausepa() {
        if(zxyVideoPlayer!=null){
            zxyVideoPlayer.stateMachine(1);
            Log.v("VideoControllerImpl","onPausepa");
        }
    }

    /**
     * Lifecycle hook that uses the same stateMachine argument as play.
     */
    public void onResume() {
        if(zxyVideoPlayer!=null){
            zxyVideoPlayer.stateMachine(2);
            Log.v("VideoControllerImpl","onResume");
        }
    }
}

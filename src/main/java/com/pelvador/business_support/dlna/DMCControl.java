/*
 * Drives one UPnP media renderer for screen casting: each public method looks up the AVTransport,
 * RenderingControl or ConnectionManager service on the chosen device and hands a Cling action
 * callback to the control point, which runs it asynchronously. Playback commands run only when the
 * webinar's cast permission equals 1, and otherwise report code 50006 to the listener. Callbacks
 * that are given mHandle report back by message, and the handler advances the cast.
 * CONNECTIONSUCESSED marks the device connected, SETURL sends the URI, and PLAY re-enters play(),
 * which issues the Play action once connected. Position, pause, seek and stop results go straight
 * to the listener instead.
 */
package com.pelvador.business_support.dlna;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.business.data.WebinarInfo;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.types.UDAServiceType;

public class DMCControl {
    public static final String TAG = "DMCControl";
    /**
     * Keeps rePlayControl to one pending delayed URL reset at a time; it is set before the worker
     * thread starts and cleared after setAvURL returns on that thread.
     */
    public boolean isGetNoMediaPlay = false;
    /**
     * These are the message codes read by mHandle's switch; PLAY and PLAYVIDEOFAILED are also
     * posted by SetAVTransportURIActionCallback.
     */
    public static final int CONNECTIONFAILED = 0;
    public static final int CONNECTIONSUCESSED = 1;
    public static final int SETURL = 2;
    public static final int PLAY = 3;
    public static final int GETMEDIA = 4;
    public static final int PLAYVIDEOFAILED = 5;//视频不可用

    private DeviceDisplay executeDeviceItem;
    private String uriString;
    private DMCControlListener listener;
    private WebinarInfo webinarInfo;
    private AndroidUpnpService upnpService;

    public void setDMCControlListener(DMCControlListener listener) {
        this.listener = listener;
    }

    public DMCControl(DeviceDisplay executeDeviceItem, AndroidUpnpService upnpService,String url,WebinarInfo webinarInfo) {
        this.executeDeviceItem = executeDeviceItem;
        this.upnpService = upnpService;
        this.uriString = url;
        // A null webinarInfo is replaced by a fresh instance so the getCast_screen() checks below
        // never dereference null; the permission then depends on that instance's default value.
        if(webinarInfo != null){
            this.webinarInfo = webinarInfo;
        }else{

            this.webinarInfo =new WebinarInfo();
        }
    }

    //当前连接信息
    public void getCurrentConnectionInfo(int connectionManagerId) {
        try {
            // findService returns null when the renderer does not advertise the service, and the
            // query is then skipped without notice; any exception from the lookup or execute is
            // only printed, so callers get no signal either way.
            org.fourthline.cling.model.meta.Service connectionManager = executeDeviceItem.getDevice().findService(new UDAServiceType("ConnectionManager"));
            if (connectionManager != null) {
                upnpService.getControlPoint().execute(new GetCurrentConnectionInfoCallback(connectionManager, upnpService.getControlPoint(), connectionManagerId));
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }


    //查询设备播放能力
    public void getDeviceCapability() {
        try {
            org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));

            if (avTransport != null) {
                upnpService.getControlPoint().execute(new GetDeviceCapabilitiesCallback(avTransport));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //当前更多传输信息
    public void getMediaInfo() {
        try {
            org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
            if (avTransport != null) {
                upnpService.getControlPoint().execute(new GetMediaInfoCallback(avTransport));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //查询静音状态
    public void getMute() {
        try {
            org.fourthline.cling.model.meta.Service renderingControl = executeDeviceItem.getDevice().findService(new UDAServiceType("RenderingControl"));
            if (renderingControl != null) {
                upnpService.getControlPoint().execute(new GetMuteCallback(renderingControl));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //设置静音
    public void setMute(boolean mute) {
        try {
            org.fourthline.cling.model.meta.Service renderingControl = executeDeviceItem.getDevice().findService(new UDAServiceType("RenderingControl"));
            if (renderingControl != null) {
                upnpService.getControlPoint().execute(new SetMuteCallback(renderingControl, mute));
            } else {
                Log.e("null", "null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //查看播放position信息
    public void getPositionInfo() {
        try {
            org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
            if (avTransport != null) {
                // The listener is handed to the callback, so position results bypass mHandle.
                upnpService.getControlPoint().execute(new GetPositionInfoCallback(avTransport, listener));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //查看协议信息
    public void getProtocolInfos(String formats) {
        try {
            org.fourthline.cling.model.meta.Service connectionManager = executeDeviceItem.getDevice().findService(new UDAServiceType("ConnectionManager"));
            if (connectionManager != null) {
                upnpService.getControlPoint().execute(new GetProtocolInfoCallback(connectionManager, upnpService.getControlPoint(), formats, mHandle));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //查看当前投屏状态
    public void getTransportInfo(boolean isNeedPlay) {
        try {
            org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
            if (avTransport != null) {
                // isNeedPlay is passed to the callback unchanged; the handler calls this with
                // false right after a connection succeeds.
                upnpService.getControlPoint().execute(new GetTransportInfoCallback(avTransport, mHandle, isNeedPlay));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //查看当前音量
    public void getVolume() {
        try {
            org.fourthline.cling.model.meta.Service renderingControl = executeDeviceItem.getDevice().findService(new UDAServiceType("RenderingControl"));
            if (renderingControl != null) {
                Log.e("get volume", "get volume");
                upnpService.getControlPoint().execute(new GetVolumeCallback(renderingControl, mHandle));
            } else {
                Log.e("null", "null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Volume tracked locally for the step methods below; it starts at -1 and only volumeUp and
     * volumeDowm change it in this class.
     */
    private long currentVolume = -1;

    //设置音量
    public void setVolume(long v) {
        try {
            org.fourthline.cling.model.meta.Service renderingControl = executeDeviceItem.getDevice().findService(new UDAServiceType("RenderingControl"));
            if (renderingControl != null) {
                upnpService.getControlPoint().execute(new SetVolumeCallback(renderingControl, v));
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    public void volumeUp(long v) {
        // Example: currentVolume 40 with v 10 sends 50; 95 with v 10 gives 105, clamped to 100
        // and sent; at exactly 100 the value is not raised but is still sent again.
        if (currentVolume != 100) {
            currentVolume += v;
            if (currentVolume > 100) {
                currentVolume = 100;
            }
        }
        setVolume(currentVolume);
    }

    public void volumeDowm(long v) {
        // Example: currentVolume 3 with v 5 gives -2, clamped to 0 and sent; at 0 or below the
        // value is left unchanged and resent.
        if (currentVolume > 0) {
            currentVolume -= v;
            if (currentVolume < 0) {
                currentVolume = 0;
            }
        }
        setVolume(currentVolume);

    }

    //暂停投屏的视屏
    public void pause() {
        // Every transport command uses the same gate: only a cast permission of 1 reaches the
        // renderer.
        if(webinarInfo.getCast_screen()==1){
            try {
                org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
                if (avTransport != null) {
                    Log.e("pause", "pause");
                    upnpService.getControlPoint().execute(new PauseCallback(avTransport, listener));
                } else {
                    Log.e("null", "null");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");
        }

    }

    //设置设备开始播放，未连接时先查询协议信息
    public void play() {
        if(webinarInfo.getCast_screen()==1){
            // An empty URL means there is no local stream to cast, reported as 50001 without
            // touching the device.
            if(!TextUtils.isEmpty(uriString)){
                try {
                    // Until the handler has seen a successful connection, play only starts the
                    // protocol query; the chain later posts PLAY, and this method runs again on
                    // mHandle's thread and takes the connected branch.
                    if (!isConnected) {
                        getProtocolInfos("video/*");
                    } else {
                        org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
                        if (avTransport != null) {
                            Log.e("start play", "start play");
                            upnpService.getControlPoint().execute(new PlayerCallback(avTransport, listener));
                        } else {
                            Log.e("null", "null");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }else{
                if (listener != null)
                    listener.onError(50001, "投屏失败，投屏前请确保当前视频正在播放!");
            }
        }else{
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");
        }
    }

    //延时2秒后重新设置投屏URL
    public void rePlayControl() {
        if(webinarInfo.getCast_screen()==1){
            // A second call while a retry is pending returns at once instead of scheduling another
            // URL reset.
            if (isGetNoMediaPlay) {
                return;
            }
            isGetNoMediaPlay = true;
            // The 2-second delay runs on a new thread so the caller is not blocked; setAvURL
            // therefore runs on that thread, not on mHandle's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        setAvURL();
                        isGetNoMediaPlay = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }else {
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");

        }

    }

    //停止当前投屏
    public void stop() {
        if(webinarInfo.getCast_screen()==1){
            try {
                org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
                if (avTransport != null) {
                    upnpService.getControlPoint().execute(new StopCallback(avTransport, listener));
                } else {
                    Log.e("null", "null");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");
        }

    }

    //seekBar跳转
    public void seekToPosition(String pos) {
        if(webinarInfo.getCast_screen()==1){
            try {
                // pos is passed to SeekCallback as given, without parsing or range checks here.
                org.fourthline.cling.model.meta.Device device = executeDeviceItem.getDevice();
                Log.e("control action", "seekBarPosition:" + pos);
                org.fourthline.cling.model.meta.Service avTransport = device.findService(new UDAServiceType("AVTransport"));
                if (avTransport != null) {
                    Log.e("seekBarPosition info", "get seekBarPosition info");
                    upnpService.getControlPoint().execute(new SeekCallback(avTransport, pos, listener));
                } else {
                    Log.e("null", "null");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");
        }

    }

    //设置投屏URL
    public void setAvURL() {
        if (webinarInfo.getCast_screen()==1){
            try {
                org.fourthline.cling.model.meta.Service avTransport = executeDeviceItem.getDevice().findService(new UDAServiceType("AVTransport"));
                if (avTransport != null) {
                    Log.e("set url", "set url" +uriString );
                    // On success the callback waits 2 seconds and posts PLAY, which brings control
                    // back to play(); on failure it posts PLAYVIDEOFAILED, which clears
                    // isConnected.
                    upnpService.getControlPoint().execute(new SetAVTransportURIActionCallback(avTransport, uriString, metaData, mHandle));
                } else {
                    Log.e("null", "null");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            if (listener != null)
                listener.onError(50006, "无投屏权限，如需使用请咨询您的销售人员或拨打客服电话：400-000-0000");
        }

    }
    private String metaData;

    /**
     * Changed only inside mHandle, so it reflects the last connection or URI outcome reported
     * there; play() reads it to choose between querying protocols and sending Play.
     */
    private boolean isConnected = false;

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs DMCControl, so an
     * instance must be created on a Looper thread; all state changes in this switch run there in
     * message order.
     */
    private Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTIONFAILED:
                    isConnected = false;
                    if (listener != null) {
                        listener.onError(50001, "play failed");
                    }
                    break;
                case CONNECTIONSUCESSED:
                    // Once connected, the transport state is queried without asking for playback.
                    isConnected = true;
                    getTransportInfo(false);
                    break;
                case SETURL:
                    setAvURL();
                    break;
                case PLAY:
                    play();
                    break;
                // A rejected URI is treated like a lost connection, so the next play() starts
                // again from the protocol query.
                case PLAYVIDEOFAILED:
                    isConnected = false;
                    if (listener != null) {
                        listener.onError(50001, "play failed");
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    private void setPlayErrorMessage() {
    }

}

/*
 * Ties a ZXYVideoPlayer to Android audio focus: requestAudioFocus asks for AUDIOFOCUS_GAIN and
 * registers this object as listener, and onAudioFocusChange reacts to focus changes by stopping,
 * resuming or ducking the music stream. The flag isPausedByFocusLossTransient and the saved duck
 * volume carry state from a loss event to the next gain event, where both are reset. On API 26 and
 * up abandonAudioFocus hands over the request built by requestAudioFocus, so that call comes
 * first.
 */
package com.zxy.studentapp.business.video;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.zxy.video.ZXYVideoPlayer;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager mAudioManager;
    /**
     * Built once on the first request on API 26 and up, then reused for later requests and for
     * abandoning.
     */
    private AudioFocusRequest mFocusRequest;
    private AudioAttributes mAudioAttributes;
    /**
     * Set when a transient loss stopped playback; tells the next gain to restart it.
     */
    private boolean isPausedByFocusLossTransient;
    /**
     * Stream volume saved before ducking; 0 means no ducking is in effect.
     */
    private int mVolumeWhenFocusLossTransientCanDuck;
    private ZXYVideoPlayer videoPlayerIJK;
    Context context;


    public AudioFocusManager(Context context, ZXYVideoPlayer videoPlayerIJK) {
        this.videoPlayerIJK = videoPlayerIJK;
        this.context = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * callback that notifies about changes of the audio focus
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.v("playstate","AUDIOFOCUS_GAIN");
                // Sends state 2 to the player only when willPlay() is false and a transient loss
                // had stopped playback.
                if(!willPlay()&&isPausedByFocusLossTransient){
                    videoPlayerIJK.stateMachine(2);
                }
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                //已降低音量状态，且当前的音量为 AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK 时的一半（说明没有被用户手动调整过）
                //则恢复音量
                if (mVolumeWhenFocusLossTransientCanDuck > 0
                    && volume == (mVolumeWhenFocusLossTransientCanDuck / 2)) {
                    // Example: ducking from 9 set the stream to 9 / 2 = 4; if it still reads 4, it
                    // is set back to 9, while any other value is left alone.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mVolumeWhenFocusLossTransientCanDuck,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE /* 暂时先不弹出系统音量控制栏 */);
                }
                // 恢复音量，状态置位
                isPausedByFocusLossTransient = false;
                // Zeroing here means a later gain without a new duck never touches the volume.
                mVolumeWhenFocusLossTransientCanDuck = 0;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                //长时间丧失焦点，当其他应用申请的焦点为 AUDIOFOCUS_GAIN 时，
                //会触发此回调事件
                //例如播放 QQ 音乐，网易云音乐等
                //通常需要暂停音乐播放，若没有暂停播放就会出现和其他音乐同时输出声音
                Log.v("playstate","AUDIOFOCUS_LOSS");
                if (willPlay()) {
                    forceStop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //短暂性丧失焦点，当其他应用申请 AUDIOFOCUS_GAIN_TRANSIENT 或AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE 时，
                //会触发此回调事件
                //例如播放短视频，拨打电话等。
                //通常需要暂停音乐播放
                Log.v("playstate","AUDIOFOCUS_LOSS_TRANSIENT");
                if (willPlay()) {
                    forceStop();
                    // Set only when playback was stopped here, so a gain after a loss that stopped
                    // nothing does not restart it.
                    isPausedByFocusLossTransient = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //瞬间丧失焦点，当其他应用申请AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK时，
                //会触发此回调事件，例如播放导航。
                //通常需要降低音量
                Log.v("playstate","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A volume of 0 is skipped, so the saved value stays 0 and no restore happens
                // later.
                if (willPlay()&&currentVolume > 0) {
                    mVolumeWhenFocusLossTransientCanDuck = currentVolume;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mVolumeWhenFocusLossTransientCanDuck / 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:


                Log.v("playstate","AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.v("playstate","AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            default:
                break;
        }
    }

    /**
     * request focus for audio playback
     *
     * @return whether the focus was granted
     */
    @SuppressWarnings("deprecation")
    public boolean requestAudioFocus() {
        int result;
        // API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (mFocusRequest == null) {
                if (mAudioAttributes == null) {
                    mAudioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                }

                // Delayed gain is accepted, so the system may answer AUDIOFOCUS_REQUEST_DELAYED
                // and deliver the gain later to onAudioFocusChange; willPauseWhenDucked passes
                // duck events to this listener instead of the system lowering volume itself.
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(mAudioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this)
                        .build();
            }

            result = mAudioManager.requestAudioFocus(mFocusRequest);

        } else {
            // API < 26
            result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        Log.v("playstate","result"+result);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts; failed and delayed results both give false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }
    private boolean willPlay() {

        return  false;
    }

    private void forceStop() {

    }



}

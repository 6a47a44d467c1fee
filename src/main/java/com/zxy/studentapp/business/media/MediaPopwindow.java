/*
 * Bottom sheet that offers picking media, taking a photo or recording a short video. The
 * constructor inflates the layout, wires all four buttons to this listener, shows the window at
 * the bottom of the parent right away and slides the wrapper in. If videoUrl is empty, the record
 * button is hidden and the pick button is labelled for pictures only. onClick turns the button id
 * into a MediaController dispatch code and then dismisses the sheet the same way for every button.
 */
package com.zxy.studentapp.business.media;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.ToastUtils;

import org.apache.cordova.CordovaInterface;

public class MediaPopwindow implements View.OnClickListener {

    private MediaController mediaController;
    private final RelativeLayout wrapper;
    private final PopupWindow popupWindow;
    private Context context;
    /**
     * Comes from MediaController's video count being nonzero. When it is false, the record button
     * shows a toast instead of dispatching.
     */
    private boolean mWithShortVideo;
    private CordovaInterface cordovaInterface;

    public MediaPopwindow(Context context, View parent, MediaController mediaController,boolean withShortVideo,String videoUrl) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.choose_media_layout, null);
        wrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
        this.mediaController = mediaController;
        this.context = context;
        TextView btn_cancle = (TextView) view.findViewById(R.id.exit_btn);
        TextView btn_take_vd = (TextView) view.findViewById(R.id.take_short_video);
        TextView btn_take_photo = (TextView) view.findViewById(R.id.take_pic);
        TextView btn_pick_photo = (TextView) view.findViewById(R.id.choose_pic_video);


        btn_cancle.setOnClickListener(this);
        btn_take_vd.setOnClickListener(this);
        btn_take_photo.setOnClickListener(this);
        btn_pick_photo.setOnClickListener(this);

        mWithShortVideo = withShortVideo;

        // The label and the record button's visibility depend only on videoUrl, not on
        // withShortVideo, so the button can be visible and still refuse to record.
        if(TextUtils.isEmpty(videoUrl)){
            btn_take_vd.setVisibility(View.GONE);
            btn_pick_photo.setText(context.getResources().getString(R.string.picture));
        } else {
            btn_pick_photo.setText(context.getResources().getString(R.string.pic_and_video));
            btn_take_vd.setVisibility(View.VISIBLE);
        }
        // MATCH_PARENT in both directions makes the window cover the whole screen, and the wrapper
        // animates inside it.
        popupWindow = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setTouchable(true);
        popupWindow
                .showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // The slide-in animation runs on the wrapper view, not on the window, and the window's own
        // animation style is set separately above.
        wrapper.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_from_bottom));
    }

    @Override
    public void onClick(View v) {
        // The exit button has no case, so it goes straight to the dismiss steps below.
        switch (v.getId()) {
            case R.id.choose_pic_video: {
                mediaController.handleDispatch(MediaController.CHOOSE_PIC_VIDEO);
                break;
            }
            case R.id.take_pic: {
                mediaController.handleDispatch(MediaController.TAKE_PHOTO);
                break;
            }
            case R.id.take_short_video: {
                if(mWithShortVideo){
                    mediaController.handleDispatch(MediaController.TAKE_SHORT_VIDEO);
                } else {
                    ToastUtils.show(context,context.getResources().getString(R.string.only_one_video));
                }
                break;
            }
        }

        // Runs after every click, including cancel and the refused-video toast.
        wrapper.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_to_bottom));

        // The 500 ms delay gives translate_to_bottom time to play before the window is dismissed.
        wrapper.postDelayed(()-> {
            popupWindow.dismiss();
        }, 500);
    }
}

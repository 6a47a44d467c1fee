/*
 * Maps the Player's room callbacks onto GSPlayerSdkController calls. Join and leave results become
 * a toast or a tip string built from resources, and errors are reported to the controller and then
 * shown. Video start and end switch the origin-video flag and the camera view together, and
 * document switches open or close the document area. Only onJoin moves its work onto the UI
 * thread; the other callbacks call the controller on the thread they arrive on.
 */
package com.zxy.gensee.business.live.impl.gensee.implement;

import android.app.Activity;

import com.gensee.player.OnPlayListener;
import com.zxy.gensee.R;
import com.zxy.gensee.business.live.impl.gensee.GSPlayerSdkController;
import com.zxy.gensee.utils.AlertUtil;

/**
 * The Player's room events: joining and leaving become tips, video and documents drive the view.
 */
public class PlayerListenerImpl implements OnPlayListener {
    private final Activity mContext;
    private final GSPlayerSdkController controller;

    public PlayerListenerImpl(Activity context, GSPlayerSdkController controller) {
        this.mContext = context;
        this.controller = controller;
    }

    @Override
    public void onJoin(int result) {
        mContext.runOnUiThread(() -> {
            // Result 0 is success. Any other code is shown inside the tip, e.g. code 5 gives
            // other_code + "5" + call_manager, and the camera view is turned off.
            if (result == 0) {
                AlertUtil.toast(mContext, mContext.getString(R.string.join_suc));
            } else {
                controller.liveTip(mContext.getString(R.string.other_code) + result + mContext.getString(R.string.call_manager));
                controller.cameraLive(false);
            }
        });
    }

    @Override
    public void onLeave(int reason) {
        // Reason 0 picks exit_suc, 1 picks get_out, and every other value picks already_get_out.
        controller.liveTip(mContext.getString(reason == 0 ? R.string.exit_suc
                : reason == 1 ? R.string.get_out : R.string.already_get_out));
    }

    @Override
    public void onErr(int errCode) {
        controller.onErr(errCode);
        controller.liveTip(mContext.getString(R.string.init_code) + errCode + mContext.getString(R.string.code_explain));
    }

    @Override
    public void onVideoBegin() {
        controller.setOriginVideo(true);
        controller.cameraLive(true);
    }

    @Override
    public void onVideoEnd() {
        controller.setOriginVideo(false);
        controller.cameraLive(false);
    }

    @Override
    public void onDocSwitch(String docName) {
        // A null document name means no document is open, so the open flag is cleared and the area
        // is hidden.
        controller.onDocOpenOrCloes(docName != null);
        if (docName != null) {
            controller.showDoc();
        } else {
            controller.hideDoc();
        }
    }

    @Override
    public void onPublish(boolean isPlaying) {
    }
}

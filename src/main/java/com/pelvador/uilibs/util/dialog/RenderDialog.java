package com.pelvador.uilibs.util.dialog;

import android.content.Context;
import android.view.View;

import com.pelvador.uilibs.R;
import com.pelvador.vhallrtc.client.VHRenderView;

/**
 * Invited on stage: shows the local camera and asks whether to go on stage with video.
 */
public class RenderDialog extends BaseInvitedFlowDialog {
    public RenderDialog(Context context, VHRenderView renderView, OptionCallBack optionCallBack) {
        super(context, optionCallBack);
        // The base class asks for the content view before this constructor runs.
        addContentView(renderView);
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected String getTitleString() {
        return getContext().getString(R.string.pelvador_invite_video_title);
    }

    @Override
    protected String getCancelString() {
        return getContext().getString(R.string.pelvador_invite_video_no);
    }

    @Override
    protected String getSureString() {
        return getContext().getString(R.string.pelvador_invite_video_yes);
    }
}

/*
 * Supplies the voice invitation's texts to BaseInvitedFlowDialog: title, cancel and confirm
 * labels, each read from string resources through the dialog's context, and a null content view,
 * where RenderDialog instead adds a camera preview.
 */
package com.pelvador.uilibs.util.dialog;

import android.content.Context;
import android.view.View;

import com.pelvador.uilibs.R;

/**
 * Invited on stage: asks whether to speak with the microphone on.
 */
public class VoiceDialog extends BaseInvitedFlowDialog {
    public VoiceDialog(Context context, OptionCallBack optionCallBack) {
        super(context, optionCallBack);
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected String getTitleString() {
        return getContext().getString(R.string.pelvador_invite_voice_title);
    }

    @Override
    protected String getCancelString() {
        return getContext().getString(R.string.pelvador_invite_voice_no);
    }

    @Override
    protected String getSureString() {
        return getContext().getString(R.string.pelvador_invite_voice_yes);
    }
}

/*
 * Shows the image at a given URL in a dialog styled with invited_dialog, sized to the full screen
 * and closed by its doc_scale_btn button. All setup happens in the constructor, so the dialog is
 * ready to show once built.
 */
package com.pelvador.uilibs.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvador.uilibs.R;
import com.alritec.commonlib.utils.PhoneUtils;

public class ImageDisplayDialog extends Dialog {

    private Context mContext;

    public ImageDisplayDialog(@NonNull Context context, String imgUrl) {
        super(context, R.style.invited_dialog);
        this.mContext = context;
        init(imgUrl);
    }

    private void init(String imgUrl) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.chat_img_display_layout, null);
        setContentView(view);
        ImageView displayView = view.findViewById(R.id.img_view);
        // Glide loads the image asynchronously and fills the view when done, so the dialog can
        // appear before the image does.
        Glide.with(mContext).load(imgUrl).into(displayView);
        ImageView imageView = view.findViewById(R.id.doc_scale_btn);
        imageView.setOnClickListener((View v) -> {
            dismiss();
        });
        // A touch outside the content does not close the dialog, so the button above is the way to
        // dismiss it by touch.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = PhoneUtils.getScreenWidth(mContext);
        layoutParams.height = PhoneUtils.getScreenHeight(mContext);
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
    }
}

/*
 * Image view that, when an image name is given through the skin attributes, loads that drawable by
 * name from the app package and shows it recolored with the default image color. Without a name it
 * keeps whatever the base view set.
 */
package com.zxy.studentapp.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.utils.DisplayUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.StringUtils;

public class SkinImageView extends AppCompatImageView {

    public SkinImageView(Context context) {
        super(context);
    }

    public SkinImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        changeColor(context, attrs);
    }


    private void changeColor(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.skinAttrs);
        String imageRes = a.getString(0);
        // An empty or missing name skips recoloring, but the typed array is still recycled before
        // returning.
        if(StringUtils.isEmpty(imageRes)){
            a.recycle();
            return;
        }

        Bitmap bitmap = DisplayUtils.transImgColor(context,context.getResources().getIdentifier(imageRes,"drawable",context.getPackageName()), GlobalConstants.DEFAULT_IMG_COLOR);
        setImageBitmap(bitmap);

        a.recycle();
    }

}

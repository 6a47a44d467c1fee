/*
 * Radio button that, given both a checked and an unchecked drawable name through the skin
 * attributes, builds a state list drawable placed above the text and a matching text color list.
 * The checked image is recolored with the scanner color, while the unchecked one is used as is. If
 * either name is empty, nothing changes.
 */
package com.zxy.studentapp.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.alritec.commonlib.GlobalConstants;
import com.alritec.commonlib.utils.DisplayUtils;
import com.alritec.commonlib.utils.ResourceUtils;
import com.zxy.studentapp.R;
import com.zxy.studentapp.common.utils.StringUtils;

public class SkinRadioButton extends RadioButton {

    public SkinRadioButton(Context context) {
        super(context);
    }

    public SkinRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeColor(context, attrs);
    }

    private void changeColor(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.skinAttrs);

        String checkedImageName = a.getString(2);
        String uncheckedImageName = a.getString(1);

        // Both names are required; if one is missing, the button keeps its default look.
        if(StringUtils.isEmpty(checkedImageName) || StringUtils.isEmpty(uncheckedImageName)){
            a.recycle();
            return;
        }
        int checked = context.getResources().getIdentifier(checkedImageName,"drawable",context.getPackageName());
        int unChecked = context.getResources().getIdentifier(uncheckedImageName,"drawable",context.getPackageName());


        Bitmap bitmap = DisplayUtils.transImgColor(context, checked, GlobalConstants.DEFAULT_SCANNER_PRE_COLOR);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked},new BitmapDrawable(bitmap));
        // The empty state set matches any state, so it must be added after the checked entry,
        // which the state list tries first.
        drawable.addState(new int[]{},ResourceUtils.getDrawable(context,unChecked));
        // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws using the drawable's existing bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        setCompoundDrawables(null,drawable,null,null);


        // The checked text uses the same scanner color as the checked image; the second color
        // applies whenever the button is not checked.
        int[] colors = new int[]{
                GlobalConstants.DEFAULT_SCANNER_PRE_COLOR,
                0XFF999999
        };
        int[][] states = new int[2][];
        //选中
        states[0] = new int[]{android.R.attr.state_checked};
        //不选中
        states[1] = new int[]{-android.R.attr.state_checked};

        ColorStateList colorStateList = new ColorStateList(states, colors);
        setTextColor(colorStateList);


        a.recycle();
    }

}

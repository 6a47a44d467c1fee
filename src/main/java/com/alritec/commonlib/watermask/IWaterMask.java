package com.alritec.commonlib.watermask;

import android.graphics.Bitmap;

/**
 * A view that shows what WaterMask decides: an image or a text watermark with its opacity in
 * percent, or danmu/marquee content.
 */
public interface IWaterMask {

    void imgCallBack(Bitmap bitmap, float opacity);

    void textCallBack(String text, float opacity);

    void danmuCallBack(String content, boolean danmuOrNot, boolean marOrNot);
}

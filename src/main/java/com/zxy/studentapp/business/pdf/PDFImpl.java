package com.zxy.studentapp.business.pdf;

import android.app.Activity;

/**
 * Told when the PDF viewer is left by its back button or back key, before it closes.
 */
public interface PDFImpl {
    void playBack(Activity activity);
}

package com.pelvador.uilibs.util.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * Chat text as shown: emoji tags ("[name]") would become images; this build ships no emoji
 * images, so the tags stay as text.
 */
public class EmojiUtils {
    public static Spannable getEmojiText(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }
}

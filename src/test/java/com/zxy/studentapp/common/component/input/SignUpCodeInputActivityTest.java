/*
 * Clicks SignUpCodeInputActivity's keypad grid by position and checks the code it returns.
 * Position 11 deletes the last digit and position 9 adds nothing, so the first eight clicks leave
 * 12045, with the fifth box showing 5. Position 5 types 6 as the sixth digit. The screen then
 * finishes with result code 0, the extra "result" set to 120456, and its boxes cleared.
 */
package com.zxy.studentapp.common.component.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.GridView;
import android.widget.TextView;

import com.zxy.studentapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignUpCodeInputActivityTest {

    @Test
    public void keypadReturnsTheSixDigitsWithBackspaceAndFillerApplied() {
        SignUpCodeInputActivity screen = Robolectric.buildActivity(SignUpCodeInputActivity.class).setup().get();
        GridView keypad = (GridView) screen.findViewById(R.id.pwdview_keybord_gv);
        // "1", "2", "3", backspace, the blank filler, then "0", "4", "5", "6".
        for (int position : new int[]{0, 1, 2, 11, 9, 10, 3, 4}) {
            keypad.performItemClick(null, position, position);
        }
        assertEquals("5", ((TextView) screen.findViewById(R.id.tpwdview_pass5_tv)).getText().toString());
        assertFalse(screen.isFinishing());

        keypad.performItemClick(null, 5, 5);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultCode());
        assertEquals("120456", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertEquals("", ((TextView) screen.findViewById(R.id.tpwdview_pass1_tv)).getText().toString());
    }
}

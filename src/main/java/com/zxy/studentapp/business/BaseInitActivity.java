package com.zxy.studentapp.business;

import android.app.Activity;

/**
 * Base of the app's native screens. It sets no content: subclasses request window features and
 * then set their own layout.
 */
public abstract class BaseInitActivity extends Activity {
}

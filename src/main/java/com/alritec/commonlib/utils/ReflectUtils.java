package com.alritec.commonlib.utils;

import android.util.Log;

/**
 * Creates the implementation of an optional module by class name, so the app runs without it:
 * each method answers null when the class is missing or cannot be built.
 */
public class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    public static Object newInstance(String className) {
        return newInstanceWithConstructor(className, new Class[0], new Object[0]);
    }

    public static Object newInstanceWithConstructor(String className, Class<?>[] types, Object[] args) {
        try {
            java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Throwable e) {
            Log.w(TAG, "cannot create " + className, e);
            return null;
        }
    }
}

package com.alritec.commonlib.utils;

import com.google.gson.Gson;

/**
 * One shared Gson (it is thread-safe).
 */
public class GsonInstance {

    private static final Gson GSON = new Gson();

    public static Gson getIntance() {
        return GSON;
    }
}

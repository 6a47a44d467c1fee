package com.zxy.video.impl;

/**
 * Lets the player record, through the app's database, that a user has used it.
 */
public interface VideoBusinessDbCb {
    void setFistUse(boolean isFist, String userId);
}

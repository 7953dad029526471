/*
 * Receives one command's outcome: response text on success, or the exception on failure.
 */
package com.zentalia.player;

/**
 * 播放api 回调
 */
public interface LPDevicePlayerListener {
    void onSuccess(String response);
    void onFailure(Exception e);
}

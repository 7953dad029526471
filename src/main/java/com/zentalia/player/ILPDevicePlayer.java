/*
 * Declares the playback and settings commands a device player accepts. Each command reports its
 * outcome to the LPDevicePlayerListener passed with it.
 */
package com.zentalia.player;

import com.android.wiimu.model.WiimuBoxChannel;

/**
 * 设备 播放api 接口
 */
public interface ILPDevicePlayer {

    void Mute(boolean isMute, LPDevicePlayerListener listener);

    void Next(LPDevicePlayerListener listener);

    void Pause(LPDevicePlayerListener listener);

    void Play(LPDevicePlayerListener listener);

    void Previous(LPDevicePlayerListener listener);

    /**
     * DlnaDevicePlayer passes pos to its seek action unchanged.
     */
    void Seek(int pos, LPDevicePlayerListener listener);

    void SetChannel(WiimuBoxChannel channel, LPDevicePlayerListener listener);

    void SetVolume(int volume, LPDevicePlayerListener listener);

    void Stop(LPDevicePlayerListener listener);
}

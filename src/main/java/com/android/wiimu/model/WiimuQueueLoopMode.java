/*
 * Maps each play mode to a fixed int code from 0 to 5 returned by toInt; here ordinal() matches
 * toInt() for every constant, but toInt reads the stored code itself.
 */
package com.android.wiimu.model;

import com.android.wiimu.NotProguard;

/**
 * 播放模式
 */
@NotProguard
public enum WiimuQueueLoopMode {
    /**
     * 列表循环
     */
    wiimu_queue_listrepeat(0),
    /**
     * 单曲循环
     */
    wiimu_queue_singlerepeat(1),
    /**
     * 随机循环
     */
    wiimu_queue_shufflerepeat(2),
    /**
     * 随机不循环
     */
    wiimu_queue_shuffle(3),
    /**
     * 列表不循环
     */
    wiimu_queue_list(4),
    /**
     * 随机单曲循环
     */
    wiimu_queue_shufflesinglerepeat(5);
    
    int loopmode;
    
    WiimuQueueLoopMode(int mode) {
        this.loopmode = mode;
    }
    
    public int toInt() {
        return this.loopmode;
    }
}

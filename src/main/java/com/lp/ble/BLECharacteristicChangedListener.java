package com.lp.ble;

/**
 * 特征通知监听
 */
public interface BLECharacteristicChangedListener {
    /**
     * characteristic change
     *
     * @param responseCode 命令
     * @param result 蓝牙返回结果
     */
    void onCharacteristicChanged(int responseCode,String result);
}

package com.lp.ble;

/**
 * 写命令监听: BLEServiceManager.writeCommand 的每包写入结果
 */
public interface BLEWriteListener {
    /**
     * @param current   已写入的包数
     * @param total     总包数
     * @param justWrite 刚写入的数据
     */
    void onWriteSuccess(int current, int total, byte[] justWrite);

    /**
     * No packet count here; the last onWriteSuccess shows how far the write got.
     */
    void onWriteFailure(Exception exception);
}

package com.lp.ble;

import android.bluetooth.BluetoothGatt;

/**
 * GATT 连接监听: BLEServiceManager.connect 的连接过程和结果
 */
public interface BLEGattListener {
    /**
     * A connect is starting; onConnectFail, onConnectSuccess or onFailed reports how it ended.
     */
    void onStartConnect();

    /**
     * 重试后仍然连接失败
     */
    void onConnectFail(Exception e);

    /**
     * 连接成功, service 和 characteristic 已解析, MTU 和通知已设置
     */
    void onConnectSuccess(BluetoothGatt gatt, int status);

    /**
     * 连接断开
     *
     * @param isActiveDisConnected 是否主动断开
     */
    void onDisConnected(boolean isActiveDisConnected, BluetoothGatt gatt, int status);

    /**
     * 连接后找不到 service 或 characteristic 等
     *
     * @param failCode 错误码
     * @param info     错误信息
     */
    void onFailed(int failCode, String info);
}

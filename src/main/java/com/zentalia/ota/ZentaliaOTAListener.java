package com.zentalia.ota;

import com.android.wiimu.model.DeviceItem;

// 定义一个OTA（无线固件升级）监听器接口，用于异步处理OTA的状态变化、成功事件和错误事件
public interface ZentaliaOTAListener {

    // OTA状态更新事件，当OTA的状态发生变化时会被调用
    void otaStatusUpdated(OTAStatus2 updatedStatus);

    // OTA成功事件，当OTA成功完成后会被调用，传递升级成功的设备信息
    void otaSuccess(DeviceItem updatedDevice);

    // OTA失败事件，当OTA过程中遇到错误时会被调用，传递异常信息
    void otaFailed(Exception exception);
}

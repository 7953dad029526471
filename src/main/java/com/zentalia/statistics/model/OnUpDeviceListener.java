/*
 * Receives the parsed device-registration response, or an error message string.
 */
package com.zentalia.statistics.model;

import statistics.config.bean.UploadResponse;

/**
 * 上传设备信息
 */
public interface OnUpDeviceListener {

    void onSuccess(UploadResponse uploadResponse);

    void onError(String msg);

}

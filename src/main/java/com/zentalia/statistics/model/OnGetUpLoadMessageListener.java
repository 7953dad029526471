/*
 * Receives the parsed upload task, or the exception, from a log-upload request.
 */
package com.zentalia.statistics.model;

import statistics.config.bean.UploadTask;

/**
 * 获取上传日志配置信息
 */
public interface OnGetUpLoadMessageListener {

    void onSuccess(UploadTask uploadTask);

    void onFaile(Exception e);

}

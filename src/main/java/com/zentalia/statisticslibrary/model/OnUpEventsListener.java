package com.zentalia.statisticslibrary.model;

import app.statistics.model.DeviceApi;

import java.util.List;

public interface  OnUpEventsListener{
    void onSuccess(DeviceApi bean);

    void onError(String msg);//请求失败或服务器报错时回调

    /**
     * Receives the whole batch that was sent, not only the records that failed.
     */
    void onExpire(List<String> event);
}

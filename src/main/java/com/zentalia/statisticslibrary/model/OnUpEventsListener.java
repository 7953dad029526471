/*
 * Receives a batch upload outcome; onExpire returns the whole list after a token rejection.
 */
package com.zentalia.statisticslibrary.model;

import app.statistics.model.UploadResult;

import java.util.List;

public interface  OnUpEventsListener{
    void onSuccess(UploadResult bean);

    void onError(String msg);//请求失败或服务器报错时回调

    void onExpire(List<String> event);
}

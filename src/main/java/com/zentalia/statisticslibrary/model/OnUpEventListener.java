/*
 * Receives one event's upload outcome; onExpire hands back the unsent event.
 */
package com.zentalia.statisticslibrary.model;

import app.statistics.model.UploadResult;

public interface  OnUpEventListener{
    void onSuccess(UploadResult bean);

    void onError(String msg);//请求失败或服务器报错时回调

    void onExpire(String event) ;
}

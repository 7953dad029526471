/*
 * Receives the outcome of sending one event: a parsed result, an expired-token signal or error
 * text.
 */
package com.zentalia.statistics.model;

import statistics.config.bean.UploadResult;

/**
 * 上传一条记录
 */
public interface OnUpEventListener {

    void onSuccess(UploadResult uploadResult);

    void onExpire(String jsonEvent);  //安全令牌失效时回调

    void onError(String msg);

}

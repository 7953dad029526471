/*
 * Receives the outcome of a batch send; on an expired token the whole list of event strings is
 * handed back.
 */
package com.zentalia.statistics.model;

import statistics.config.bean.UploadResult;

import java.util.List;

/**
 * 上传多条记录
 */
public interface OnUpEventsListener {

    void onSuccess(UploadResult uploadResult);

    void onExpire(List<String> jsonEvents);  //安全令牌失效时回调

    void onError(String msg);

}

package com.zentalia.ota;

/**
 * The interface OTA request listener. 定义OTA请求监听器接口
 */
public interface OTARequestListener {

    /**
     * On success.
     * 当请求成功时的回调方法，传递请求成功后的数据
     * @param data the data
     */
    void onSuccess(String data);

    /**
     * On failure.
     * 当请求失败时的回调方法，传递异常信息
     * @param e the exception
     */
    void onFailure(Exception e);
}

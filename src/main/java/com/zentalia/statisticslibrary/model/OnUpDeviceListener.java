/*
 * Receives the device-info upload outcome: a parsed DeviceResponse or an error text.
 */
package com.zentalia.statisticslibrary.model;

import app.statistics.model.DeviceResponse;

public interface  OnUpDeviceListener{
    void onSuccess(DeviceResponse bean);

    void onError(String msg);
}

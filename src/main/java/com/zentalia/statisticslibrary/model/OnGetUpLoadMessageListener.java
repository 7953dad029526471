/*
 * Receives the log upload outcome: a parsed S3Config or an exception.
 */
package com.zentalia.statisticslibrary.model;

import app.statistics.model.S3Config;

public interface  OnGetUpLoadMessageListener{
    void onSuccess(S3Config bean);

    void onFaile(Exception e);

}

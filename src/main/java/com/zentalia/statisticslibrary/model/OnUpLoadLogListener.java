package com.zentalia.statisticslibrary.model;

import java.util.Map;

/**
 * Result of StatisticConfigure.uploadLog. onSuccess gets confirmationID and downloadUrl; onFaile
 * may be called more than once for one upload (e.g. a failed encryption, then the upload's own
 * result); onInfo reports progress.
 */
public interface OnUpLoadLogListener {
    void onSuccess(Map<String, String> result);

    /**
     * A call here need not be the last; the upload's own result can still follow.
     */
    void onFaile(Exception e);

    void onInfo(String info);
}

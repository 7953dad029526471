/*
 * Receives an access-point scan result: either the parsed list or the request error.
 */
package com.android.wiimu.softlink.presenter;

import com.android.wiimu.softlink.modle.ApScanItem;

import java.util.List;

public interface IAplistListener {
    void onSuccess(List<ApScanItem> list);
    void onFailed(Exception error);
}

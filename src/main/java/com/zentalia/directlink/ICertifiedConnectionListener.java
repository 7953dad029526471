/*
 * Results of SoftlinkManager's watcher: onFailed may repeat, while onSuccess or onTimeout ends a
 * watch.
 */
package com.zentalia.directlink;

public interface ICertifiedConnectionListener {
    void onSuccess();
    void onFailed();
    void onTimeout();
}

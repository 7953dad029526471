/*
 * EasylinkManager's MAINMUZO results: a device-online data map, or a timeout exception.
 */
package com.zentalia.easylink;

import java.util.Map;

public interface IMuzoEzlinkCallback {
    void success(Map<String, Object> response);
    void failed(Exception e);
}

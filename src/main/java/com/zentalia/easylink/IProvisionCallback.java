/*
 * EasylinkManager passes device-online JSON to success and a message string to fail.
 */
package com.zentalia.easylink;

public interface IProvisionCallback {
    void success(String response);
    void fail(String uuid);
}

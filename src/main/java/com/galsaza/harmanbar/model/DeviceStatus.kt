/*
 * Two device states that mark the start and the end of an update.
 */
package com.galsaza.harmanbar.model

enum class DeviceStatus {
    UPDATE_START,
    UPDATE_END;
}

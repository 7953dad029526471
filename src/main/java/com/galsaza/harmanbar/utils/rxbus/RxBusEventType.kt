/*
 * Lists the kinds of event an RxBusEvent can carry over the RxBus.
 */
package com.galsaza.harmanbar.utils.rxbus

enum class RxBusEventType {
    ALEXA_LOGIN_SUCCESS,
    ALEXA_LOGIN_FAILED,
    ALEXA_LOGIN_BACK,
    DEVICE_LIST_CHANGE,
    BLE_CONNECT_SUCCESS,
    PHONE_VOLUME_UP,
    PHONE_VOLUME_DOWN,
}

/*
 * Pairs an RxBusEventType with an optional payload, and both fields can be reassigned after
 * creation.
 */
package com.galsaza.harmanbar.utils.rxbus

class RxBusEvent(var eventType: RxBusEventType, var eventObject: Any?) {
    override fun toString(): String {
        return "RxBusEvent{" +
                "eventType=" + eventType +
                ", eventObject=" + eventObject +
                '}'
    }
}

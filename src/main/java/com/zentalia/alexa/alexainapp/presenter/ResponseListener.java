/*
 * Receives the speaker's status reply, with the connector it was read from.
 */
package com.zentalia.alexa.alexainapp.presenter;

import app.alexa.vis.SocketConnector;

public interface ResponseListener {
    void onFree(SocketConnector connector);
    void onBusy(SocketConnector connector);
    void onNoMemory(SocketConnector connector);
}

/*
 * Receives either the parsed tokens or the error from an asynchronous token exchange.
 */
package com.zentalia.alexa.request.presenter;

import app.alexa.model.AlexaLoginItem;

public interface TokenCallback {

    void onToken(AlexaLoginItem alexaLoginItem);

    void onError(Exception e);
}

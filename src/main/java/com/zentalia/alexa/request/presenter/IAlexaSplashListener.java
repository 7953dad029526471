/*
 * Callbacks for a splash step that sets up Alexa with session parameters or skips it, plus WebView
 * load errors and progress.
 */
package com.zentalia.alexa.request.presenter;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.alexa.model.AlexaSessionParams;

public interface IAlexaSplashListener {
    void setUpAlexa(AlexaSessionParams params);

    void skipAlexa();
    void onFailure(Exception e);
    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
    void onProgressChanged(WebView view, int newProgress);
}

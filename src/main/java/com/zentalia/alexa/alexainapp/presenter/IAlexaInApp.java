/*
 * Receives failures, volume levels, transmit status strings and recording start and finish events
 * from AlexaInAppPresenter.
 */
package com.zentalia.alexa.alexainapp.presenter;

import app.alexa.vis.VisTag;

public interface IAlexaInApp {
    public void onFail(Exception e);
    public void updateVolume(int volume);
    public void updateAlexaStatus(VisTag tag);
    public void updateTransmitStatus(String status);
    public void recordStarted();
    public void recordFinished();

}

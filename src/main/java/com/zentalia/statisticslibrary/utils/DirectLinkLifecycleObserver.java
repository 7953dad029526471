/*
 * Reports DIRECTLINK foreground and background events from ObserverHub as INFO-level
 * DirectLinkMessage commands carrying an epoch-millisecond timestamp string. Any other source,
 * argument type or event type is dropped.
 */
package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.DirectLinkMessage;

import java.util.Observable;
import java.util.Observer;

/**
 * Same command mapping as BleLifecycleObserver, but builds DirectLinkMessage and reports
 * through handleDirectLinkMessage.
 */
public class DirectLinkLifecycleObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // Messages go to handleDirectLinkMessage rather than handleDeviceMessage, so if both
        // lifecycle observers are registered on the hub, each transition is reported once through
        // each channel.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            switch (event.getEventType()){
                case Constants.DIRECTLINK_FORE_EVENT:
                    DirectLinkMessage foregroundMessage = new DirectLinkMessage();
                    foregroundMessage.setLevel("INFO");
                    foregroundMessage.setCommand("enterForeground");
                    // String concatenation turns the long into plain decimal digits with no
                    // separators.
                    foregroundMessage.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDirectLinkMessage(foregroundMessage);
                break;
                case Constants.DIRECTLINK_BACK_EVENT:
                    DirectLinkMessage backgroundMessage = new DirectLinkMessage();
                    backgroundMessage.setLevel("INFO");
                    backgroundMessage.setCommand("enterBackground");
                    backgroundMessage.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDirectLinkMessage(backgroundMessage);
                break;
                default:

                break;
            }


        }
    }
}

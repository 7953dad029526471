/*
 * Turns ObserverHub lifecycle events into device command messages. The DIRECTLINK foreground and
 * background event types become enterForeground and enterBackground commands at INFO level, handed
 * to StatisticConfigure.handleDeviceMessage. Notifications from other observables,
 * non-CommandEvent arguments and other event types are ignored.
 */
package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.CommandMessage;

import java.util.Observable;
import java.util.Observer;

public class BleLifecycleObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // Both checks are needed because update() receives any Observable and an untyped argument.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            switch (event.getEventType()){
                case Constants.DIRECTLINK_FORE_EVENT:
                    CommandMessage foregroundMessage = new CommandMessage();
                    foregroundMessage.setLevel("INFO");
                    foregroundMessage.setCommand("enterForeground");
                    // The timestamp is the current epoch milliseconds as a decimal string, taken
                    // when the event is handled.
                    foregroundMessage.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDeviceMessage(foregroundMessage);
                break;
                case Constants.DIRECTLINK_BACK_EVENT:
                    CommandMessage backgroundMessage = new CommandMessage();
                    backgroundMessage.setLevel("INFO");
                    backgroundMessage.setCommand("enterBackground");
                    backgroundMessage.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDeviceMessage(backgroundMessage);
                break;
                default:

                break;
            }


        }
    }
}

package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.CommandMessage;

import java.util.Observable;
import java.util.Observer;

/**
 * Turns ObserverHub lifecycle commands into CommandMessage reports sent through
 * handleDeviceMessage.
 */
public class BleLifecycleObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // Other observables and non-CommandEvent arguments are ignored.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            // A null event type throws NullPointerException from this switch; unknown types fall
            // through to default and are ignored.
            switch (event.getEventType()){
                case Constants.DIRECTLINK_FORE_EVENT:
                    CommandMessage message = new CommandMessage();
                    message.setLevel("INFO");
                    message.setCommand("enterForeground");
                    message.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDeviceMessage(message);
                break;
                case Constants.DIRECTLINK_BACK_EVENT:
                    CommandMessage message2 = new CommandMessage();
                    message2.setLevel("INFO");
                    message2.setCommand("enterBackground");
                    message2.setTimestamp( System.currentTimeMillis() + "");
                    StatisticConfigure.getInstance().handleDeviceMessage(message2);
                break;
                default:

                break;
            }


        }
    }
}

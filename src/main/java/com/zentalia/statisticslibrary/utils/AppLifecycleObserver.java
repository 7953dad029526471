package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticsReporter;
import app.statistics.core.model.CommandEvent;
import app.statistics.core.model.DirectLinkMessage;

import java.util.Observable;
import java.util.Observer;

/**
 * Same command mapping as DirectLinkLifecycleObserver, but builds DirectLinkMessage and reports
 * through handleDirectLinkMessage.
 */
public class AppLifecycleObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // Other observables and non-CommandEvent arguments are ignored. A null event type throws
        // NullPointerException from the switch.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            switch (event.getEventType()){
                case Constants.DIRECTLINK_FORE_EVENT:
                    DirectLinkMessage message = new DirectLinkMessage();
                    message.setLevel("INFO");
                    message.setEvent("enterBackground");
                    message.setLevel( System.currentTimeMillis() + "");
                    StatisticsReporter.getInstance().handleDirectLinkMessage(message);
                break;
                case Constants.DIRECTLINK_BACK_EVENT:
                    DirectLinkMessage message2 = new DirectLinkMessage();
                    message2.setLevel("INFO");
                    message2.setEvent("enterForeground");
                    message2.setLevel( System.currentTimeMillis() + "");
                    StatisticsReporter.getInstance().handleDirectLinkMessage(message2);
                break;
                default:

                break;
            }


        }
    }
}

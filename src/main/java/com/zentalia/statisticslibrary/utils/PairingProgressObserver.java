package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.DirectLinkMessage;

import java.util.Observable;
import java.util.Observer;

/**
 * Maps ObserverHub pairing-progress commands to DirectLinkMessage reports at INFO level. The BP_
 * prefix is dropped from the event name and the command's payload is kept. For example,
 * BP_SSDPFound is reported as SSDPFound.
 */
public class PairingProgressObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // Other observables, argument types and unknown event types are ignored. A null event type
        // throws NullPointerException from the switch.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            switch (event.getEventType()) {
                case Constants.BP_SSDP_FOUND:
                    DirectLinkMessage message4 = new DirectLinkMessage();
                    message4.setCommand("SSDPFound");
                    message4.setLevel("INFO");
                    message4.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(message4);
                    break;
                case Constants.BP_GET_STATUS_SUCCESS:
                    DirectLinkMessage message3 = new DirectLinkMessage();
                    message3.setCommand("getStatusSuccess");
                    message3.setLevel("INFO");
                    message3.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(message3);

                    break;
                case Constants.BP_GET_STATUS_START:
                    DirectLinkMessage message2 = new DirectLinkMessage();
                    message2.setCommand("getStatusStart");
                    message2.setLevel("INFO");
                    message2.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(message2);
                    break;
                case Constants.BP_GET_STATUS_RETRY:
                    DirectLinkMessage message1 = new DirectLinkMessage();
                    message1.setCommand("getStatusRetry");
                    message1.setLevel("INFO");
                    message1.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(message1);
                    break;
                case Constants.BP_MDNS_FOUND:

                    DirectLinkMessage message = new DirectLinkMessage();
                    message.setCommand("mDNSFound");
                    message.setLevel("INFO");
                    message.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(message);
                    break;
                default:

                    break;
            }
        }
    }
}

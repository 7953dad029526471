/*
 * Forwards pairing-progress events from ObserverHub to StatisticConfigure.handleDirectLinkMessage.
 * Each of the five BP_ event types becomes an INFO DirectLinkMessage whose command is the event
 * value without its BP_ prefix, carrying the event payload unchanged. Unlike the lifecycle
 * observers, it sets no timestamp. It ignores other observables, argument types and event types.
 */
package com.zentalia.statisticslibrary.utils;

import app.statistics.StatisticConfigure;
import app.statistics.model.CommandEvent;
import app.statistics.model.DirectLinkMessage;

import java.util.Observable;
import java.util.Observer;

public class PairingProgressObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        // update() is called for every hub notification, so these checks filter out sources and
        // arguments that are not ObserverHub and CommandEvent.
        if (o instanceof ObserverHub && arg instanceof CommandEvent) {
            CommandEvent event = (CommandEvent) arg;
            switch (event.getEventType()) {
                // Example: BP_SSDPFound maps to the command SSDPFound; every case follows this
                // rule, so a new BP_ constant needs its own case with the matching command.
                case Constants.BP_SSDP_FOUND:
                    DirectLinkMessage ssdpFoundMessage = new DirectLinkMessage();
                    ssdpFoundMessage.setCommand("SSDPFound");
                    ssdpFoundMessage.setLevel("INFO");
                    // The payload object is passed through as received; this observer neither
                    // reads nor checks it.
                    ssdpFoundMessage.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(ssdpFoundMessage);
                    break;
                case Constants.BP_GET_STATUS_SUCCESS:
                    DirectLinkMessage statusSuccessMessage = new DirectLinkMessage();
                    statusSuccessMessage.setCommand("getStatusSuccess");
                    statusSuccessMessage.setLevel("INFO");
                    statusSuccessMessage.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(statusSuccessMessage);

                    break;
                case Constants.BP_GET_STATUS_START:
                    DirectLinkMessage statusStartMessage = new DirectLinkMessage();
                    statusStartMessage.setCommand("getStatusStart");
                    statusStartMessage.setLevel("INFO");
                    statusStartMessage.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(statusStartMessage);
                    break;
                case Constants.BP_GET_STATUS_RETRY:
                    DirectLinkMessage statusRetryMessage = new DirectLinkMessage();
                    statusRetryMessage.setCommand("getStatusRetry");
                    statusRetryMessage.setLevel("INFO");
                    statusRetryMessage.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(statusRetryMessage);
                    break;
                // The mDNS case keeps the lowercase m of its constant value: BP_mDNSFound becomes
                // mDNSFound.
                case Constants.BP_MDNS_FOUND:

                    DirectLinkMessage mdnsFoundMessage = new DirectLinkMessage();
                    mdnsFoundMessage.setCommand("mDNSFound");
                    mdnsFoundMessage.setLevel("INFO");
                    mdnsFoundMessage.setPayload(event.getPayload());
                    StatisticConfigure.getInstance().handleDirectLinkMessage(mdnsFoundMessage);
                    break;
                default:

                    break;
            }
        }
    }
}

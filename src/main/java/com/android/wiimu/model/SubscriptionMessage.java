/*
 * Pairs a device uuid with a map of string keys and values and an event type code; the constants
 * name codes 1 to 5 that callers pass to setEvent_type, and a new message starts at -1.
 */
package com.android.wiimu.model;

import java.util.Map;

public class SubscriptionMessage {

    public static final int GETINFO_EVENT = 1;
    public static final int MEDIAINFO_EVENT = 2;
    public static final int AVTRANSPORT_EVENT = 3;
    public static final int RENDERINGCONTROL_EVENT = 4;
    public static final int PLAYQUEUE_EVENT = 5;


    private String uuid;
    private Map<String,String> dataMap;
    private int event_type = -1;       //-1:no change,  1:getinfo_change  2:mediainfo_change  3:transport change

    public int getEvent_type() {
        return event_type;
    }

    public void setEvent_type(int event_type) {
        this.event_type = event_type;
    }

    /**
     * Keeps the given map reference, so later changes to that map show through getDataMap.
     */
    public SubscriptionMessage(String uuid,Map<String,String> dataMap){
        this.uuid = uuid;
        this.dataMap = dataMap;
    }

    public String getUuid() {
        return uuid;
    }
    public Map<String, String> getDataMap() {
        return dataMap;
    }
}

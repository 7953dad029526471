package com.android.wiimu.service.online_service.modle;

import java.io.Serializable;

/**
 * Holder for one discovered device, filled from mDNS, a Zentalia bonjour record or UPnP. String
 * fields start empty rather than null, so callers can concatenate them without null checks.
 */
public class OnlineResolvedServiceInfoItem implements Serializable {
    public String uuid = "";
    public String ip = "";
    public int port = 0;
    public String security = "";
    public String ServiceName = "";
    public String ServiceType = "";
    public String host = "";
    public String bootid = "";
    public String source = "";
    public String manufacturer = "";
    public String model = "";
    public String location = "";
    public String mediaServer = "";
    public OnlineTxtRecordItem nsdTxtRecordItem;
    public String usn = "";
    public String st = "";//upnp service type


    /**
     * The TXT record item is created eagerly because the parsers write into it directly and
     * toString dereferences it.
     */
    public OnlineResolvedServiceInfoItem() {
        nsdTxtRecordItem = new OnlineTxtRecordItem();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ServiceName=").append(ServiceName)
                .append(",ServiceType=").append(ServiceType)
                .append(",port=").append(port)
                .append(",host=").append(host)
                .append(",usn=").append(usn)
                .append(",")
                .append(nsdTxtRecordItem.toString());

        return builder.toString();
    }


}

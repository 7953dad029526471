/*
 * Converts a discovery result into an OnlineResolvedServiceInfoItem, either from an Android
 * NsdServiceInfo or from a ZentaLiaService. The two NSD parsers copy host, port, name and type
 * directly, then pull further values out of the text of nsdServiceInfo.toString() by finding a
 * "key=" marker and cutting a fixed number of characters after it. All three parse methods take
 * one ReentrantLock owned by the singleton, so parses made through getInstance() run one at a
 * time.
 */
package com.android.wiimu.service.online_service.util;

import android.net.nsd.NsdServiceInfo;

import com.android.wiimu.service.online_service.modle.OnlineResolvedServiceInfoItem;
import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.concurrent.locks.ReentrantLock;

public class OnlineServiceInfoProcess {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static OnlineServiceInfoProcess instance = null;
    /**
     * Shared by every parse method, so only one parse runs at a time on this instance.
     */
    private ReentrantLock lock = new ReentrantLock();

    private OnlineServiceInfoProcess() {
    }

    public static OnlineServiceInfoProcess getInstance() {
        if (instance == null) {
            instance = new OnlineServiceInfoProcess();
        }

        return instance;
    }


    /**
     * Always returns an item, never null. If getHost() is null, the NullPointerException is caught
     * and the item keeps its empty defaults, including an empty source and ServiceType.
     */
    public OnlineResolvedServiceInfoItem parseHarmanBar51ServiceInfo(NsdServiceInfo nsdServiceInfo) {
        lock.lock();
        OnlineResolvedServiceInfoItem nsdServiceInfoItem = new OnlineResolvedServiceInfoItem();
        try {
            nsdServiceInfoItem.nsdTxtRecordItem.apc_ip = nsdServiceInfo.getHost().getHostAddress();
            nsdServiceInfoItem.nsdTxtRecordItem.bind_port = String.valueOf(nsdServiceInfo.getPort());
            nsdServiceInfoItem.ServiceName = nsdServiceInfo.getServiceName();
            nsdServiceInfoItem.host = nsdServiceInfo.getHost().getHostAddress();
            nsdServiceInfoItem.port = nsdServiceInfo.getPort();
            String serviceInfoStr = nsdServiceInfo.toString();
            // TXT values are read only when "txtRecord" appears after the first character of the
            // toString text.
            if (serviceInfoStr.indexOf("txtRecord") > 0) {
                int index;
                index = serviceInfoStr.indexOf("manufacturer=");
                if (index >= 0) {
                    // Takes exactly 6 characters after the marker: with the marker at index 40
                    // this is substring(53, 59). If fewer characters remain, substring throws and
                    // the catch returns the item with this field and every later one unset.
                    nsdServiceInfoItem.manufacturer = serviceInfoStr.substring(index + "manufacturer=".length(), index + "manufacturer=".length() + 6);
                }
                index = serviceInfoStr.indexOf("model=");
                if (index >= 0) {
                    // Same fixed-width cut, 11 characters after "model=".
                    nsdServiceInfoItem.model = serviceInfoStr.substring(index + "model=".length(), index + "model=".length() + 11);
                }
                index = serviceInfoStr.indexOf("deviceid=");
                if (index >= 0) {
                    // Same fixed-width cut, 17 characters after "deviceid=".
                    nsdServiceInfoItem.uuid = serviceInfoStr.substring(index + "deviceid=".length(), index + "deviceid=".length() + 17);
                }
            }
            // Set only when every earlier step succeeded, so an empty source marks a parse that
            // stopped partway.
            nsdServiceInfoItem.source = "mDNS";
            nsdServiceInfoItem.ServiceType = nsdServiceInfo.getServiceType();
        } catch (Exception ex) {
            // keep whatever was parsed before the failure
        }
        lock.unlock();
        return nsdServiceInfoItem;
    }

    /**
     * Unlike the NSD parsers, this returns null for null input. It copies only ip, port, security
     * and uuid, so source and ServiceType stay empty.
     */
    public OnlineResolvedServiceInfoItem parseZentaliaService(final ZentaLiaService zentaLiaService) {
        if (zentaLiaService == null) return null;
        lock.lock();
        OnlineResolvedServiceInfoItem nsdServiceInfoItem = new OnlineResolvedServiceInfoItem();
        nsdServiceInfoItem.ip = zentaLiaService.getIp();
        nsdServiceInfoItem.port = zentaLiaService.getPort();
        nsdServiceInfoItem.security = zentaLiaService.getSecurity();
        nsdServiceInfoItem.uuid = zentaLiaService.getUuid();
        lock.unlock();
        return nsdServiceInfoItem;
    }

    /**
     * Same flow as parseHarmanBar51ServiceInfo, but reads the bootid, uuid and security keys
     * instead.
     */
    public OnlineResolvedServiceInfoItem parseNSDServiceInfo(NsdServiceInfo nsdServiceInfo) {
        lock.lock();
        OnlineResolvedServiceInfoItem nsdServiceInfoItem = new OnlineResolvedServiceInfoItem();
        try {
            nsdServiceInfoItem.nsdTxtRecordItem.apc_ip = nsdServiceInfo.getHost().getHostAddress();
            nsdServiceInfoItem.nsdTxtRecordItem.bind_port = String.valueOf(nsdServiceInfo.getPort());
            nsdServiceInfoItem.ServiceName = nsdServiceInfo.getServiceName();
            nsdServiceInfoItem.host = nsdServiceInfo.getHost().getHostAddress();
            nsdServiceInfoItem.port = nsdServiceInfo.getPort();
            String serviceInfoStr = nsdServiceInfo.toString();
            if (serviceInfoStr.indexOf("txtRecord") > 0) {
                int index;

                index = serviceInfoStr.indexOf("bootid=");
                if (index >= 0) {
                    // Fixed-width cut of 36 characters; a shorter tail throws and leaves uuid,
                    // security, source and ServiceType unset.
                    nsdServiceInfoItem.bootid = serviceInfoStr.substring(index + "bootid=".length(), index + "bootid=".length() + 36);
                }
                index = serviceInfoStr.indexOf("MAC=");
                if (index >= 0) {
                    serviceInfoStr.substring(index + "MAC=".length(), index + "MAC=".length() + 17);
                }
                index = serviceInfoStr.indexOf("uuid=");
                if (index >= 0) {
                    // Fixed-width cut of 41 characters after "uuid=".
                    nsdServiceInfoItem.uuid = serviceInfoStr.substring(index + "uuid=".length(), index + "uuid=".length() + 41);
                }
                index = serviceInfoStr.indexOf("security=");
                if (index >= 0) {
                    // No fixed width here: security takes everything from the marker to the end of
                    // the toString text.
                    nsdServiceInfoItem.security = serviceInfoStr.substring(index + "security=".length());
                }
            }
            nsdServiceInfoItem.source = "mDNS";
            nsdServiceInfoItem.ServiceType = nsdServiceInfo.getServiceType();
        } catch (Exception ex) {
            // keep whatever was parsed before the failure
        }
        lock.unlock();
        return nsdServiceInfoItem;
    }
}

package com.android.wiimu.service.online_service.util;

import android.net.nsd.NsdServiceInfo;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.service.online_service.modle.OnlineResolvedServiceInfoItem;
import com.zentalia.bonjour.model.ZentaLiaService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.UpnpService;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

public class OnlineServiceInfoProcess {
    private static OnlineServiceInfoProcess instance = null;
    private ReentrantLock lock = new ReentrantLock();

    private OnlineServiceInfoProcess() {
    }

    public static OnlineServiceInfoProcess getInstance() {
        if (instance == null) {
            instance = new OnlineServiceInfoProcess();
        }

        return instance;
    }


    private String getDataPacket(OnlineResolvedServiceInfoItem nsdResolvedServiceInfoItem) {
        String line1 = "HTTP/1.1 200 OK" + "\r\n";
        String line2 = "CACHE-CONTROL: max-age=1800" + "\r\n";
        String line3 = "LOCATION: http://" + headerValue(nsdResolvedServiceInfoItem.ip) + ":" + nsdResolvedServiceInfoItem.port + "/description.xml" + "\r\n";
        String line4 = "SERVER: Linux/2.6.21 " + headerValue(nsdResolvedServiceInfoItem.security) + "\r\n";
        String line5 = "ST: urn:schemas-upnp-org:device:MediaRenderer:1" + "\r\n";
        String line6 = "USN: " + headerValue(nsdResolvedServiceInfoItem.uuid) + "::" + "urn:schemas-upnp-org:device:MediaRenderer:1" + "\r\n";
        String line7 = "\r\n";
        StringBuffer sb = new StringBuffer();
        sb.append(line1).append(line2).append(line3).append(line4).append(line5).append(line6).append(line7);
        return sb.toString();

    }

    /**
     * Strips CR and LF so a field value cannot end its header line early or add extra headers;
     * null becomes empty.
     */
    private static String headerValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Fields are copied in order, so a failure partway (e.g. getHost returning null) leaves the
     * earlier fields set and the rest at their defaults.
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
            // Values are cut from NsdServiceInfo.toString() at fixed widths: manufacturer 6 chars,
            // model 11, deviceid 17. If the string ends before that width, substring throws and
            // parsing stops at that field.
            if (serviceInfoStr.indexOf("txtRecord") > 0) {
                int index;
                index = serviceInfoStr.indexOf("manufacturer=");
                if (index >= 0) {
                    nsdServiceInfoItem.manufacturer = serviceInfoStr.substring(index + "manufacturer=".length(), index + "manufacturer=".length() + 6);
                }
                index = serviceInfoStr.indexOf("model=");
                if (index >= 0) {
                    nsdServiceInfoItem.model = serviceInfoStr.substring(index + "model=".length(), index + "model=".length() + 11);
                }
                index = serviceInfoStr.indexOf("deviceid=");
                if (index >= 0) {
                    nsdServiceInfoItem.uuid = serviceInfoStr.substring(index + "deviceid=".length(), index + "deviceid=".length() + 17);
                }
            }
            // Reached only when nothing above threw; otherwise source and ServiceType keep their
            // empty defaults.
            nsdServiceInfoItem.source = "mDNS";
            nsdServiceInfoItem.ServiceType = nsdServiceInfo.getServiceType();
        } catch (Exception ex) {
            // keep whatever was parsed before the failure
        }
        lock.unlock();
        return nsdServiceInfoItem;
    }

    /**
     * Returns null for null input; the lock is skipped in that case.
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
     * Same fixed-width extraction as the mDNS parser: bootid takes 36 chars and uuid 41. security
     * takes everything after "security=" to the end of the string, so any trailing text from
     * toString() comes with it.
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
                    nsdServiceInfoItem.bootid = serviceInfoStr.substring(index + "bootid=".length(), index + "bootid=".length() + 36);
                }
                index = serviceInfoStr.indexOf("MAC=");
                if (index >= 0) {
                    serviceInfoStr.substring(index + "MAC=".length(), index + "MAC=".length() + 17);
                }
                index = serviceInfoStr.indexOf("uuid=");
                if (index >= 0) {
                    nsdServiceInfoItem.uuid = serviceInfoStr.substring(index + "uuid=".length(), index + "uuid=".length() + 41);
                }
                index = serviceInfoStr.indexOf("security=");
                if (index >= 0) {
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

    /**
     * The lock only covers starting the thread, not the packet injection. The item is read later
     * on the worker thread, so it should not be changed after this call.
     */
    public void sendRequest(OnlineResolvedServiceInfoItem nsdResolvedServiceInfoItem) {
        lock.lock();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any missing link in manager, service or router silently skips the injection.
                if (ZentaliaManager.getInstance().upnpservice == null) return;
                UpnpService upnpService = ZentaliaManager.getInstance().upnpservice.getUpnpService();
                if (upnpService == null) return;
                Router router = upnpService.getRouter();
                if (router == null) return;
                String data = getDataPacket(nsdResolvedServiceInfoItem);
                byte[] dataPacketBytes = data.getBytes();
                DatagramPacket packet = new DatagramPacket(dataPacketBytes, dataPacketBytes.length);
                DatagramProcessor datagramProcessor = new DatagramProcessorImpl();
                try {
                    // Feeds the synthetic response to the local UPnP router as if it came from the
                    // item's ip, so the device gets picked up without waiting for a real reply.
                    // AssertionError is caught separately because it is not an Exception.
                    router.received(datagramProcessor.read(InetAddress.getByName(nsdResolvedServiceInfoItem.ip), packet));
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (AssertionError err) {
                    err.printStackTrace();
                }


            }
        }).start();
        lock.unlock();


    }
}

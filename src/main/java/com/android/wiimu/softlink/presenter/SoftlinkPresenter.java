/*
 * Drives setup of a device reached through its own Wi-Fi network: it detects that the phone is on
 * such a network, fetches the device's list of nearby access points, and tells the device to join
 * one. The detected device is held in the static deviceItem. Either isZentaLia overload sets it,
 * and getApList and connectAp read it and return silently while it is null, so detection has to
 * happen first. Two static timers poll the UPnP device manager: searchTimer to find the device
 * whose SSID matches, and connectTimer after a connect request until the device is seen online
 * again.
 */
package com.android.wiimu.softlink.presenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.softlink.config.SoftlinkConfig;
import com.android.wiimu.softlink.modle.ApScanItem;
import com.android.wiimu.softlink.util.SoftlinkUtil;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.google.gson.Gson;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.NetworkConfig;
import com.zentalia.request.RequestItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.protocol.UpnpUDNManager;

public class SoftlinkPresenter {
    /**
     * Replaced after each successful connect request; cancel() stops it and clears the reference.
     */
    static ConnectTimer connectTimer;
    /**
     * Target of every HTTP request here. It is null until detection succeeds and is reset to null
     * at the start of isZentaLia(Context, IWiFiListener).
     */
    private static DeviceItem deviceItem;
    /**
     * Cancelled and replaced on each isZentaLia(Context, IWiFiListener) call, so at most one SSID
     * search runs from here.
     */
    static Timer searchTimer;

    /**
     * Stops only connectTimer; a running searchTimer is left alone.
     */
    public static void cancel() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    public static void setSSID(String[] ssids) {
        SoftlinkConfig.setSSID(ssids);
    }

    /**
     * When the request fails or the response is null, the listener gets connectFailure at once.
     * Any other HTTP success starts polling, and the outcome arrives later as connectSuccess or
     * connectTimeout.
     */
    public static void connectAp(final String pwd, final ApScanItem apScanItem, final IConnectListener listener) {
        DeviceItem device = getDeviceItem();
        if (device == null) {
            return;
        }
        RequestItem requestItem = new RequestItem.Builder()
                .ip(device.getDevStatus().getIP())
                .security(device.getDevStatus().getSecurity())
                .build();
        String url = SoftlinkUrl.wlanConnectApEx(requestItem, pwd, apScanItem);
        Log.i("SETUP_TAG", "connectAp url: " + url);
        HttpApiClient.forItem(requestItem)
                .getWithHeaders(NetworkConfig.getDefaultHeaders(), url, new DefaultResponseCallback() {
                    @Override
                    public void onFailure(final Exception error){
                        Log.i("SETUP_TAG", "connectAp onFailure: " + error.getLocalizedMessage());
                        if (listener != null) {
                            listener.connectFailure();
                        }
                    }

                    @Override
                    public void onSuccess(final OkHttpResponseItem response){
                        if(response == null){
                            // A null response is routed through onFailure so the listener still
                            // hears connectFailure.
                            onFailure(new Exception("err"));
                            return;
                        }
                        byte[] result = response.bytes;
                        if ((result != null) && (result.length > 0)) {
                            Log.i("SETUP_TAG", "connectAp onSuccess: " + (new String(result)));
                        }
                        // Stops any earlier connect poll so only one ConnectTimer is running.
                        SoftlinkPresenter.cancel();
                        // Reads the stored device again at response time rather than reusing the
                        // one fetched before the request.
                        connectTimer = new ConnectTimer(getDeviceItem(), listener);
                        connectTimer.search();
                    }
                });
    }

    /**
     * Any non-null response produces onSuccess, even when the body cannot be parsed and the list
     * comes back empty; onFailed is called only on request failure or a null response.
     */
    public static void getApList(final IAplistListener listener) {
        DeviceItem device = getDeviceItem();
        if (device == null) {
            return;
        }
        RequestItem requestItem = new RequestItem.Builder()
                .ip(device.getDevStatus().getIP())
                .security(device.getDevStatus().getSecurity())
                .build();
        String url = SoftlinkUrl.wlanGetApListEx(requestItem);
        HttpApiClient.forItem(requestItem).get(url, new DefaultResponseCallback() {
            @Override
            public void onFailure(final Exception error) {
                Log.i("SETUP_TAG", "getApList onFailure:" + error.getLocalizedMessage());
                if (listener != null) {
                    listener.onFailed(error);
                }
            }
            @Override
            public void onSuccess(final OkHttpResponseItem response) {
                if(response == null){
                    onFailure(new Exception("err"));
                    return;
                }
                String jsonStr = new String(response.bytes);
                Log.i("SETUP_TAG", "getApList onSuccess: " + jsonStr);
                boolean flag = false;
                // This parse is only a validity test that sets flag.
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    flag = true;
                }
                // repair a truncated response by closing the list after the last complete entry
                if ((flag) && (jsonStr.lastIndexOf("},") != -1)) {
                    // Example: '{"aplist":[{"a":1},{"b":2},{"c"' is cut after the last "},",
                    // giving '{"aplist":[{"a":1},{"b":2}', and ']}' is appended, which leaves the
                    // two complete entries.
                    jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf("},") + 1) + "]}";
                }
                final List<ApScanItem> apList = getwlanApList(jsonStr);
                if (listener != null) {
                    listener.onSuccess(apList);
                }
            }
        });
    }

    public static DeviceItem getDeviceItem() {
        return deviceItem;
    }

    /**
     * Converts each element of "aplist" into an ApScanItem with Gson. Any failure returns the
     * items converted so far, which is an empty list if the top-level parse fails.
     */
    public static List<ApScanItem> getwlanApList(String jsonStr) {
        Gson gson = new Gson();
        List<ApScanItem> apList = new ArrayList<>();
        try {
            int i;
            int apCount;
            JSONObject apJson;
            ApScanItem apScanItem;
            // getJSONArray throws JSONException when the key is missing, so that case also returns
            // the empty list.
            JSONArray ja = new JSONObject(jsonStr).getJSONArray("aplist");
            if ((ja != null) && (ja.length() != 0)) {
                apCount = ja.length();
                i = 0;
                while (i < apCount) {
                    apJson = ja.getJSONObject(i);
                    jsonStr = apJson.toString();
                    apScanItem = gson.fromJson(jsonStr, ApScanItem.class);
                    apList.add(apScanItem);
                    i += 1;
                }
            }
            return apList;
        } catch (JSONException e) {
            e.printStackTrace();
            return apList;
        } catch (Throwable e) {
            return apList;
        }
    }

    /**
     * Checks run in order and stop at the first true result: SoftlinkConfig.isZentaliaBySSID(),
     * then the BSSID prefix, then the SSID compared with the single known UPnP device's name.
     */
    private static boolean isDirectDevice(String mac, String ssid) {
        // 确认是否为 Zentalia SSID 或者 MAC 地址
        if (SoftlinkConfig.isZentaliaBySSID()) {
            return true;
        } else if (isZentaliaByMAC(mac)) {
            return true;
        } else if (isSameSSIDName(ssid)) {
            return true;
        }
        return false;
    }

    /**
     * The result arrives asynchronously. wifiError fires at once when there is no connection info
     * or the network does not qualify; otherwise the search ends in wifiCorrect or timeout.
     */
    public static void isZentaLia(Context context, IWiFiListener listener) {
        setDeviceItem(null);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            if (listener != null) {
                listener.wifiError();
            }
            return;
        }
        String mac = connectionInfo.getBSSID();
        // The surrounding quotes are removed so the value can equal a device's SSID in SearchTask.
        String ssid = connectionInfo.getSSID().replace("\"", "").trim();
        // This gateway address becomes the IP of the matched device.
        String gateWay = SoftlinkUtil.makeDHCPIP(wifiManager);

        Log.i("SETUP_TAG", "isZentaLia bssid:" + mac + "   ssid: " + ssid);

        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        if (isDirectDevice(mac, ssid)) {
            searchTimer = new Timer();
            // The first run comes after 1 s, then one run every 2 s.
            searchTimer.schedule(new SearchTask(ssid, gateWay, listener), 1000, 2000);
        } else if (listener != null) {
            listener.wifiError();
        }
    }

    public static boolean isZentaLia(Context context) {
        // 获取所有的 UPnP 设备实例
        Collection<UpnpUDNManager.UpnpUDNInstance> all = UpnpUDNManager.getIntance().getAll();
        if (all != null && all.size() > 0) {
            // 获取网关 IP 地址
            String gateWay = SoftlinkUtil.getGateWay(context);
            if (TextUtils.isEmpty(gateWay)) {
                return false;
            }
            Log.i("SETUP_TAG", "isZentaLia gateWay:" + gateWay);
            // 遍历所有设备项进行过滤
            for (UpnpUDNManager.UpnpUDNInstance instance : all) {
                if (instance == null) {
                    continue;
                }
                if ("MediaRenderer".equals(instance.getMediaType())) {
                    if (!TextUtils.isEmpty(instance.getDescriptionUrl())) {
                        URL url = null;
                        try {
                            url = new URL(instance.getDescriptionUrl());
                            String host = url.getHost();

                            if (gateWay.equals(host)) {
                                setDeviceItem(new DeviceItem());
                                getDeviceItem().getDevStatus().setIP(host);
                                getDeviceItem().getDevStatus().setSecurity(instance.getSecurity());
                                getDeviceItem().setUpnp_uuid(instance.getUdn());
                                Log.i("SETUP_TAG", "isZentaLia device ip: " + host + "  security:" + instance.getSecurity());
                                return true;
                            }
                        } catch (MalformedURLException e) {
                            // A malformed URL skips only this instance, and the loop continues.
                            e.printStackTrace();
                            continue;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Matches the prefixes exactly as written, in both two-digit and one-digit first-octet forms;
     * startsWith is case-sensitive.
     */
    private static boolean isZentaliaByMAC(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        return mac.startsWith("00:22:6c") || mac.startsWith("00:25:92") || mac.startsWith("0:22:6c") || mac.startsWith("0:25:92");
    }

    /**
     * Prefix match against each entry of SoftlinkConfig.ARR_SSID; the first entry that matches
     * returns true.
     */
    private static boolean isZentaliaBySSID(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        } else {
            for (int i = 0; i < SoftlinkConfig.ARR_SSID.length; i++) {
                if (ssid.startsWith(SoftlinkConfig.ARR_SSID[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Can only succeed when the manager knows exactly one device; zero or several devices return
     * false.
     */
    private static boolean isSameSSIDName(String ssid) {
        List<DeviceItem> aliveDevices = WiimuUpnpDeviceManager.me().getAllDevices();
        if (aliveDevices != null && aliveDevices.size() > 0) {
            if (aliveDevices.size() > 1) {
                return false;
            }
            DeviceItem deviceItem = aliveDevices.get(0);
            String name = WiimuDeviceUtils.makeSSIDNoneQuoted(ssid);
            if (TextUtils.equals(name, deviceItem.getDevStatus().getDeviceName())) {
                return true;
            }
        }
        return false;
    }

    public static void setDeviceItem(DeviceItem item) {
        deviceItem = item;
    }

    /**
     * Calling cancel() inside its task stops this whole Timer, ending the poll.
     */
    static class ConnectTimer extends Timer {
        /**
         * 120000 ms, that is 2 minutes from the start of search().
         */
        private static final long TIMEOUT = 120000L;

        private DeviceItem deviceItem;

        private IConnectListener listener;

        public ConnectTimer(DeviceItem deviceItem, IConnectListener listener) {
            super();
            this.deviceItem = deviceItem;
            this.listener = listener;
        }

        /**
         * The device is removed from the browse listener and the manager is cleared, so it must be
         * rediscovered after it joins the new network. Polling then runs every 3 s after a 1 s
         * delay.
         */
        public void search() {
            ZentaliaManager.getInstance().innerWiimuUpnpBrowseListener.deviceRemove(deviceItem.getUpnp_uuid());

            WiimuUpnpDeviceManager.me().clearAll();
            final long start = System.currentTimeMillis();
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // After the timeout the timer is cancelled and connectTimeout fires, but this
                    // run still checks the device once, so connectSuccess can follow in the same
                    // run.
                    if ((System.currentTimeMillis() - start) > TIMEOUT) {
                        cancel();
                        if (listener != null) {
                            listener.connectTimeout();
                        }
                    }
                    DeviceItem item = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceItem.getUpnp_uuid());
                    if (item != null && item.getDevStatus() != null
                            && item.getDevStatus().getNetstat() == 2) {
                        Log.i("SETUP_TAG", "device online success: " + item.getDevStatus().getDeviceName());
                        if (listener != null) {
                            listener.connectSuccess(item);
                        }
                    } else {
                        Log.i("SETUP_TAG", "device online failed");
                        return;
                    }
                    // Reached only after success, so the timer stops once the device is found.
                    cancel();
                }
            }, 1000, 3000);
        }
    }

    /**
     * wifiCorrect delivers the device whose SSID matched, wifiError reports no connection or a
     * network that does not qualify, and timeout fires after 30 s of searching.
     */
    public interface IWiFiListener {

        void timeout();

        void wifiCorrect(DeviceItem deviceItem);

        void wifiError();
    }

    /**
     * Here cancel() removes only this task; searchTimer itself is not cancelled.
     */
    static class SearchTask extends TimerTask {
        /**
         * 30000 ms, counted from construction, which is 1 s before the first run.
         */
        private static final long TIMEOUT = 30000L;
        String ssid = "";
        /**
         * The constructor always overwrites this default with the gateway address.
         */
        String ip = "10.10.10.254";

        private long start = System.currentTimeMillis();

        IWiFiListener listener;

        public SearchTask(String ssid, String ip, IWiFiListener listener) {
            this.ssid = ssid;
            this.ip = ip;
            this.listener = listener;
        }

        @Override
        public void run() {
            // As in ConnectTimer, this run still scans the device list once after the timeout
            // fires.
            if ((System.currentTimeMillis() - start) > TIMEOUT) {
                cancel();
                if (listener != null) {
                    listener.timeout();
                }
            }
            List<DeviceItem> deviceItemList = WiimuUpnpDeviceManager.me().getAllDevices();
            for (DeviceItem tmp : deviceItemList) {
                Log.i("SETUP_TAG", "search result: " + ssid + "  | " + tmp.getDevStatus().getSSID());
                // The loop does not stop at a match, so each matching entry gets the gateway IP,
                // is stored and is reported in turn; the last match stays as the stored device.
                if (ssid.equals(tmp.getDevStatus().getSSID())) {
                    tmp.getDevStatus().setIP(ip);
                    setDeviceItem(tmp);
                    cancel();
                    if (listener != null) {
                        listener.wifiCorrect(tmp);
                    }
                }
            }
        }
    }

    /**
     * connectFailure reports a failed request, connectSuccess delivers the rediscovered online
     * device, and connectTimeout fires after 120 s.
     */
    public interface IConnectListener {
        void connectSuccess(DeviceItem deviceItem);

        void connectFailure();

        void connectTimeout();
    }


}

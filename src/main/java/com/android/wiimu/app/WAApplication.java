/*
 * Extends the UPnP base application: after the base startup, onCreate builds a browse registry
 * listener with this application as its callback and starts UPnP search with it. The overrides
 * turn on client-side device discovery and logging and set a 60-second registry maximum age. The
 * Wi-Fi reconnect and service add/remove hooks do nothing. researchUpnpDevices empties both local
 * and remote devices from the template's registry.
 */
package com.android.wiimu.app;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.service.ClientUpnpBrowseRegistryListener;
import com.android.wiimu.service.LPServiceCallback;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpTemplate;

import org.teleal.cling.registry.Registry;

public class WAApplication extends WiimuUpnpApplication implements LPServiceCallback {

    public WAApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        wiimuUpnpBrowseListener = new ClientUpnpBrowseRegistryListener(this);
        this.initUpnpSearch(wiimuUpnpBrowseListener);
    }

    /**
     * Public and null until onCreate assigns it.
     */
    public WiimuUpnpBrowseListener wiimuUpnpBrowseListener;

    /**
     * 清空本次搜索到的所有设备
     */
    public void researchUpnpDevices() {
        WiimuUpnpTemplate wiimuUpnpTemplate = this.getWiimuUpnpTemplate();
        Registry registry = wiimuUpnpTemplate.getRegistry();
        // A null registry leaves nothing to clear, so the call is skipped.
        if(registry != null){
            registry.removeAllLocalDevices();
            registry.removeAllRemoteDevices();
        }
    }

    @Override
    public boolean enableSearchDevice() {
        // 让客户端自行发现设备
        return true;
    }

    @Override
    public void onWifiReconnected() {

    }

    @Override
    public int getRegisterItemMaintainMaxAgeSeconds() {
        // This is a fixed 60 seconds; the base class reads it through this override.
        return 60;
    }

    @Override
    public void LPServiceAdd(DeviceItem item) {

    }

    @Override
    public void LPServiceRemove(DeviceItem item) {

    }

    @Override
    public boolean enableWiimuLogger() {
        return true;
    }
}

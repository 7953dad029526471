/*
 * Keeps ClientDlnaServiceProviderPool in step with the devices that UPnP browsing finds, and
 * passes add and remove events on to an optional LPServiceCallback. When a service provider shows
 * up for a device, any pooled provider under that device's UPnP UUID is replaced by a new
 * ClientDlnaServiceProvider, and the service provider then executes it. When a device is removed,
 * its pooled provider is dropped before the callback hears of it.
 */
package com.android.wiimu.service;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.WiimuServiceProviderItem;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.zentalia.log.LogUtil;

public class ClientUpnpBrowseRegistryListener extends WiimuUpnpBrowseListener {

    /**
     * Null when built with the no-argument constructor, so events then only log and update the
     * pool.
     */
    LPServiceCallback serviceCallback;

    public ClientUpnpBrowseRegistryListener() {
    }

    public ClientUpnpBrowseRegistryListener(LPServiceCallback serviceCallback) {
        this();
        this.serviceCallback = serviceCallback;
    }

    private void deleteClientDeviceServiceProvider(DeviceItem deviceItem) {
        if (deviceItem == null) {
            return;
        }
        ClientDlnaServiceProvider helper = ClientDlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
        if (helper != null) {
            ClientDlnaServiceProviderPool.me().removeDlnaHelper(deviceItem.getUpnp_uuid());
        }
    }

    /**
     * Always yields a new provider: one already pooled under the same UPnP UUID is removed first,
     * then the new one is added under that UUID.
     */
    private ClientDlnaServiceProvider getClientDeviceServiceProvider(DeviceItem deviceItem) {
        if (deviceItem == null) {
            return null;
        }
        ClientDlnaServiceProvider helper = ClientDlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
        if (helper != null) {
            ClientDlnaServiceProviderPool.me().removeDlnaHelper(deviceItem.getUpnp_uuid());
            helper = null;
        }
        if (helper == null) {
            helper = new ClientDlnaServiceProvider(deviceItem);
        }
        ClientDlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(), helper);
        return helper;
    }

    @Override
    public void deviceAdded(DeviceItem deviceItem) {
        super.deviceAdded(deviceItem);
        // A device whose status is not loaded yet logs a null SSID.
        LogUtil.logInfo("UPNP-SEARCH", "device added:" + (deviceItem.getDevStatus() == null ? null : deviceItem.getDevStatus().getSSID()));
        if(serviceCallback!=null){
            serviceCallback.LPServiceAdd(deviceItem);
        }
    }

    @Override
    public void deviceRemoved(DeviceItem deviceItem) {
        super.deviceRemoved(deviceItem);
        LogUtil.logInfo("UPNP-SEARCH", "device removed:" + (deviceItem.getDevStatus() == null ? null : deviceItem.getDevStatus().getSSID()));
        // Drops the pooled provider before the callback runs, so the callback no longer finds it
        // in the pool.
        deleteClientDeviceServiceProvider(deviceItem);
        if(serviceCallback!=null){
            serviceCallback.LPServiceRemove(deviceItem);
        }

    }

    @Override
    public void onServiceProviderListener(WiimuServiceProviderItem serviceProviderItem) {
        super.onServiceProviderListener(serviceProviderItem);

        if (serviceProviderItem == null) {
            return;
        }
        // getDeviceItem may return null, in which case nothing is pooled or executed.
        ClientDlnaServiceProvider deviceInfoProvider = getClientDeviceServiceProvider(serviceProviderItem.getDeviceItem());

        if (deviceInfoProvider != null) {
            serviceProviderItem.getServiceProvider().execute(deviceInfoProvider);
        }


    }
}

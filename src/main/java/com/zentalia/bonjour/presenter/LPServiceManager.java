package com.zentalia.bonjour.presenter;

import android.content.Context;

import com.galsaza.harmanbar.nsd.NsdServiceManager;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.utils.BonjourLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bonjour discovery of one service type at a time, run by the app's NSD engine
 * (NsdServiceManager, which fills ServiceManager). Added and removed services go to the callback
 * given at construction and to the add and remove callbacks. start does not stop a running
 * discovery: callers stop first.
 */
public class LPServiceManager {
    private static final String TAG = "LPServiceManager";

    private final LPServiceCallback serviceCallback;
    private LPServiceAddCallback serviceAddCallback;
    private LPServiceRemoveCallback serviceRemoveCallback;
    private String manufacturer;

    /**
     * The NSD engine reaches the system service through the application itself, so the context
     * is not kept.
     */
    public LPServiceManager(Context context, LPServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * Applies from the next start. null reports every service whatever its manufacturer.
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setServiceAddCallback(LPServiceAddCallback serviceAddCallback) {
        this.serviceAddCallback = serviceAddCallback;
    }

    public void setServiceRemoveCallback(LPServiceRemoveCallback serviceRemoveCallback) {
        this.serviceRemoveCallback = serviceRemoveCallback;
    }

    public void start(String type) {
        BonjourLog.i(TAG, "start " + type + " manufacturer=" + manufacturer);
        List<String> serviceTypes = new ArrayList<>();
        serviceTypes.add(type);
        NsdServiceManager.getInstance().setServiceTypes(serviceTypes).setManufacturer(manufacturer)
                .setServiceCallback(dispatcher).enable();
    }

    public void stop() {
        BonjourLog.i(TAG, "stop");
        NsdServiceManager.getInstance().disable();
    }

    /**
     * Resolves every known service again: discovery restarts and each service not found and
     * resolved again within 15 seconds is removed.
     */
    public void resolveAll() {
        BonjourLog.i(TAG, "resolveAll");
        NsdServiceManager.getInstance().pause();
        NsdServiceManager.getInstance().resume();
    }

    private final LPServiceCallback dispatcher = new LPServiceCallback() {
        @Override
        public void LPServiceAdd(ZentaLiaService item) {
            if (serviceCallback != null) serviceCallback.LPServiceAdd(item);
            if (serviceAddCallback != null) serviceAddCallback.LPServiceAdd(item);
        }

        @Override
        public void LPServiceReady(ZentaLiaService item) {
            if (serviceCallback != null) serviceCallback.LPServiceReady(item);
        }

        @Override
        public void LPServiceUpdate(ZentaLiaService item) {
            if (serviceCallback != null) serviceCallback.LPServiceUpdate(item);
        }

        @Override
        public void LPServiceRemove(ZentaLiaService item) {
            if (serviceCallback != null) serviceCallback.LPServiceRemove(item);
            if (serviceRemoveCallback != null) serviceRemoveCallback.LPServiceRemove(item);
        }
    };
}

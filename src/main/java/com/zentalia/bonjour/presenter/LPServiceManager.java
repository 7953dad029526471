package com.zentalia.bonjour.presenter;

import android.content.Context;

import com.galsaza.harmanbar.nsd.NsdServiceManager;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.utils.BonjourLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bonjour discovery of one service type at a time, run by the app's NSD engine
 * (NsdServiceManager, which fills ServiceManager). Added and removed services go to the callback
 * given at construction and to the add and remove callbacks of every manager started and not
 * stopped since, as each manager is an engine of its own; the engine discovers what the latest
 * start asked for. start does not stop a running discovery: callers stop first.
 */
public class LPServiceManager {
    private static final String TAG = "LPServiceManager";
    /**
     * Shared by all instances. The copy-on-write set lets the dispatcher iterate while managers
     * start or stop, and a manager started twice appears once.
     */
    private static final Set<LPServiceManager> started = new CopyOnWriteArraySet<>();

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
        // Added before the engine is enabled, so this manager hears events from the moment
        // discovery begins.
        started.add(this);
        // Every start replaces the engine's service types and manufacturer for all managers; the
        // dispatcher passed is the same object each time.
        NsdServiceManager.getInstance().setServiceTypes(serviceTypes).setManufacturer(manufacturer)
                .setServiceCallback(dispatcher).enable();
    }

    public void stop() {
        BonjourLog.i(TAG, "stop");
        // Removes only this manager from the set, but disables the one shared engine for every
        // manager.
        started.remove(this);
        NsdServiceManager.getInstance().disable();
    }

    /**
     * Resolves every known service again: discovery restarts and each service not found and
     * resolved again within 15 seconds is removed.
     */
    public void resolveAll() {
        BonjourLog.i(TAG, "resolveAll");
        // Pause, then resume, in this order, is what restarts discovery as described above.
        NsdServiceManager.getInstance().pause();
        NsdServiceManager.getInstance().resume();
    }

    /**
     * Static, so one callback fans each engine event out to all started managers; add and remove
     * also reach the extra callbacks, ready and update do not.
     */
    private static final LPServiceCallback dispatcher = new LPServiceCallback() {
        @Override
        public void LPServiceAdd(ZentaLiaService item) {
            for (LPServiceManager manager : started) {
                if (manager.serviceCallback != null) manager.serviceCallback.LPServiceAdd(item);
                if (manager.serviceAddCallback != null) manager.serviceAddCallback.LPServiceAdd(item);
            }
        }

        @Override
        public void LPServiceReady(ZentaLiaService item) {
            for (LPServiceManager manager : started) {
                if (manager.serviceCallback != null) manager.serviceCallback.LPServiceReady(item);
            }
        }

        @Override
        public void LPServiceUpdate(ZentaLiaService item) {
            for (LPServiceManager manager : started) {
                if (manager.serviceCallback != null) manager.serviceCallback.LPServiceUpdate(item);
            }
        }

        @Override
        public void LPServiceRemove(ZentaLiaService item) {
            for (LPServiceManager manager : started) {
                if (manager.serviceCallback != null) manager.serviceCallback.LPServiceRemove(item);
                if (manager.serviceRemoveCallback != null) manager.serviceRemoveCallback.LPServiceRemove(item);
            }
        }
    };
}

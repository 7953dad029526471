/*
 * Runs Android network service discovery for a list of DNS-SD types and turns resolved services
 * into ZentaLiaService entries in ServiceManager. enable and disable set both state flags, while
 * pause and resume change only the running flag, and discovery runs only when both flags are on.
 * Found services are resolved one at a time: the first claims the resolving flag, later ones wait
 * in pendingServices, and the shared resolve listener drains that queue. Removal is deferred: lost
 * services, and every known service on enable or resume, get a 15-second message on the main
 * looper that a fresh resolution cancels, and when it fires a worker thread removes the entry and
 * reports it.
 */
package com.galsaza.harmanbar.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.wiimu.service.online_service.modle.OnlineResolvedServiceInfoItem;
import com.android.wiimu.service.online_service.util.OnlineServiceInfoProcess;
import com.zentalia.bonjour.manage.ServiceManager;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.LPServiceCallback;
import com.zentalia.bonjour.presenter.LPServiceRemoveCallback;
import com.galsaza.harmanbar.MainApplication;
import com.galsaza.harmanbar.utils.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Discovers DNS-SD services and resolves them one at a time. It reports those whose manufacturer
 * matches manufacturer as ZentaLiaService entries. A service that is lost or not seen again is
 * reported as removed after 15 seconds.
 */
public class NsdServiceManager {
    /**
     * enabled holds a STATE_* value; it is set by enable and disable and also gates
     * handleServiceFound.
     */
    private static final int STATE_DISABLED = 0;
    private static final int STATE_ENABLED = 1;
    
    /**
     * running holds a MODE_* value; pause and resume change it without touching enabled.
     */
    private static final int MODE_ENABLED = 1;
    
    private static final int MODE_DISABLED = 0;

    /**
     * One listener per service type, kept in insertion order; startDiscovery rebuilds it and
     * stopDiscovery empties it.
     */
    LinkedHashMap<String, NsdManager.DiscoveryListener> discoveryListeners = new LinkedHashMap<>();
    NsdManager nsdManager;
    List<String> serviceTypes = new ArrayList<>();

    private static NsdServiceManager instance;

    /**
     * True while a resolveService call is in flight. handleServiceFound claims it with
     * compareAndSet, and resolveNext releases it once the queue is empty or nsdManager is gone.
     */
    AtomicBoolean resolving = new AtomicBoolean(false);

    /**
     * Services found while a resolve is in flight, resolved later in arrival order.
     */
    ConcurrentLinkedQueue<NsdServiceInfo> pendingServices = new ConcurrentLinkedQueue<>();

    /**
     * Every resolved service, appended without a duplicate check and whether or not its
     * manufacturer matched; iteration holds the list's own lock.
     */
    final List<NsdServiceInfo> foundServices = Collections.synchronizedList(new ArrayList<NsdServiceInfo>());
    /**
     * Reported services, keyed by the parsed ServiceName and looked up by the NSD service name; a
     * removal is reported only for names found here.
     */
    private Map<String, OnlineResolvedServiceInfoItem> resolvedItems = new ConcurrentHashMap<>();
    private int enabled = STATE_DISABLED;
    private int running = MODE_DISABLED;
    private LPServiceCallback serviceCallback;
    private LPServiceRemoveCallback removeCallback;
    private String manufacturer;

    /**
     * Removal messages carry the NsdServiceInfo and use the service name's hashCode as what, so
     * one name's pending removal can be cancelled with removeMessages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof NsdServiceInfo) {
                notifyServiceRemoved((NsdServiceInfo) msg.obj);
            }
        }
    };

    NsdManager.ResolveListener resolveListener;


    private NsdServiceManager() {
        createResolveListener();
    }

    /**
     * 为所有已发现的服务安排15秒后删除
     */
    private void scheduleRemovals() {
        // Acts only while enabled and running; each known service gets a removal 15000 ms out,
        // which replaces any pending one for its name. For example, a service resolved again 5 s
        // later cancels its message, while one not seen again is removed at 15 s.
        if (enabled == STATE_ENABLED && running == MODE_ENABLED && foundServices != null && foundServices.size() > 0) {
            synchronized (foundServices) {
                for (NsdServiceInfo serviceInfo : foundServices) {
                    handler.removeMessages(serviceInfo.getServiceName().hashCode());
                    Message msg = handler.obtainMessage(serviceInfo.getServiceName().hashCode());
                    msg.obj = serviceInfo;
                    handler.sendMessageDelayed(msg, 15000);
                }
            }
        }
    }

    public static NsdServiceManager getInstance() {
        if (instance == null) {
            instance = new NsdServiceManager();
        }
        return instance;
    }

    private void createDiscoveryListeners() {
        // put keeps one listener per distinct type, so a type listed twice is discovered only
        // once.
        for (int i = 0; i < serviceTypes.size(); i++) {
            NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
                @Override
                public void onDiscoveryStarted(String serviceType) {
                    LogManager.logInfo("NSD_Tag", "onDiscoveryStarted->serviceType=" + serviceType);
                }
                
                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    handleServiceFound(serviceInfo);
                }
                
                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    handleServiceLost(serviceInfo);
                }
                
                @Override
                public void onDiscoveryStopped(String serviceType) {
                    LogManager.logInfo("NSD_Tag", "onDiscoveryStopped->serviceType=" + serviceType);
                }
                
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    LogManager.logInfo("NSD_Tag", "onStartDiscoveryFailed->serviceType=" + serviceType + ",errorCode=" + errorCode);
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    LogManager.logInfo("NSD_Tag", "onStopDiscoveryFailed->serviceType=" + serviceType + ",errorCode=" + errorCode);
                    // Tries the stop once more with this listener; an exception from that call is
                    // only logged.
                    if (nsdManager != null) {
                        try {
                            nsdManager.stopServiceDiscovery(this);
                        } catch (Exception e) {
                            LogManager.logInfo("NSD_Tag", "NsdService stop discovery error");
                        }
                    }
                }

            };
            discoveryListeners.put(serviceTypes.get(i), discoveryListener);
        }
    }

    /**
     * 创建解析监听器，每次解析结束后继续解析队列中的下一个服务
     */
    private void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LogManager.logInfo("NSD_Tag", "onResolveFailed->NsdServiceInfo=" + serviceInfo.toString() + ", errorCoe=" + errorCode);
                // Moving on keeps the queue from stalling; without it resolving would stay true
                // and every later find would only be queued.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Added before the manufacturer filter, so filtered services also get removal
                // messages later; notifyServiceRemoved drops them because they never enter
                // resolvedItems.
                foundServices.add(serviceInfo);
                for (int i = 0; i < serviceTypes.size(); i++) {
                    String serviceType = serviceTypes.get(i);
                    // A substring match, so a resolved type with extra characters around the
                    // configured one still matches.
                    if (serviceInfo.getServiceType().contains(serviceType)) {
                        OnlineResolvedServiceInfoItem item = OnlineServiceInfoProcess.getInstance().parseHarmanBar51ServiceInfo(serviceInfo);
                        LogManager.logInfo("NSD_Tag", "onServiceResolved->NsdServiceInfo=" + serviceInfo);
                        // With a manufacturer set, services whose manufacturer is empty or different
                        // are not reported; null reports every service. A reported service cancels
                        // the pending removal for that name.
                        if (manufacturer == null || (!TextUtils.isEmpty(item.manufacturer) && TextUtils.equals(item.manufacturer, manufacturer))) {
                            handler.removeMessages(serviceInfo.getServiceName().hashCode());
                            resolvedItems.put(item.ServiceName, item);
                            {
                                // Model and uuid travel as the txt entries "model" and "deviceid",
                                // and the service is stored in ServiceManager under the uuid.
                                Map<String, String> deviceInfo = new HashMap<>();
                                deviceInfo.put("model", item.model);
                                deviceInfo.put("deviceid", item.uuid);
                                ZentaLiaService service = new ZentaLiaService.Builder(0, 0, serviceInfo.getServiceName(), serviceInfo.getServiceType(), "")
                                        .ip(item.host)
                                        .port(item.port)
                                        .setManufacturer(item.manufacturer)
                                        .uuid(item.uuid)
                                        .txtRecord(deviceInfo)
                                        .build();
                                ServiceManager.add(item.uuid, service);
                                if (serviceCallback != null) {
                                    serviceCallback.LPServiceAdd(service);
                                }
                            }
                            // The break sits inside the filter, so a type that matched but was
                            // filtered lets the loop try the remaining types; a reported service
                            // is added once.
                            break;
                        }
                    }
                }
                // Runs for matching and filtered services alike and hands the resolving turn to
                // the next queued service.
                resolveNext();
            }
        };
    }

    /**
     * Resolves the next queued service, or clears resolving when the queue is empty. If nsdManager
     * has been cleared by stopDiscovery, the polled service is dropped and resolving is cleared.
     */
    private void resolveNext() {
        NsdServiceInfo serviceInfo = pendingServices.poll();
        if (serviceInfo != null) {
            if (nsdManager != null) {
                // resolving stays true here, because this same listener calls resolveNext again
                // when that resolve ends.
                nsdManager.resolveService(serviceInfo, resolveListener);
            } else {
                resolving.set(false);
            }
        } else {
            resolving.set(false);
        }
    }

    /**
     * 定时删除已发现的服务,并重新开始发现
     */
    private void restartDiscovery() {
        // 15秒后删除所有服务
        scheduleRemovals();
        // Earlier services stay until the new discovery resolves them again, or are reported
        // removed 15 s later.
        startDiscovery();
    }

    private void stopDiscoveryQuietly() {
        stopDiscovery();
    }

    public synchronized void startDiscovery() {
        // Both flags must be on, so a paused or disabled manager starts nothing.
        if (enabled != STATE_ENABLED) return;
        if (running != MODE_ENABLED) return;
        LogManager.logDebug("NSD_Tag", "NsdService start");
        createDiscoveryListeners();
        // Fetched from the application context through MainApplication.instance, which must
        // already be set.
        nsdManager = (NsdManager) MainApplication.instance.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        for (Map.Entry<String, NsdManager.DiscoveryListener> entry : discoveryListeners.entrySet()) {
            // Each type gets its own DNS-SD discovery with its own listener, so stopDiscovery
            // needs one stop per listener.
            nsdManager.discoverServices(entry.getKey(), NsdManager.PROTOCOL_DNS_SD, entry.getValue());
        }
    }

    /**
     * Stop failures are logged and the remaining listeners are still stopped. Clearing nsdManager
     * makes later resolve steps do nothing; a resolve still running clears resolving when it ends.
     */
    public synchronized void stopDiscovery() {
        LogManager.logDebug("NSD_Tag", "NsdService stop");
        for (Map.Entry<String, NsdManager.DiscoveryListener> entry : discoveryListeners.entrySet()) {
            try {
                nsdManager.stopServiceDiscovery(entry.getValue());
            } catch (Exception e) {
                LogManager.logDebug("NSD_Tag", "NsdService stop discovery error");
            }
        }
        nsdManager = null;
        discoveryListeners.clear();
    }

    public synchronized void disable() {
        // Repeated calls do nothing; clearing both flags also makes handleServiceFound ignore late
        // callbacks.
        if (enabled == STATE_DISABLED) return;
        enabled = STATE_DISABLED;
        running = MODE_DISABLED;
        stopDiscovery();
    }

    public synchronized void enable() {
        // A second enable returns early without restarting, even if the service types changed.
        if (enabled == STATE_ENABLED) return;
        enabled = STATE_ENABLED;
        running = MODE_ENABLED;
        // 15秒后删除所有服务
        scheduleRemovals();
        // On first use foundServices is empty, so nothing is scheduled; after a disable and
        // enable, earlier services are reported removed unless they are resolved again within 15
        // s.
        startDiscovery();
    }

    private void handleServiceLost(NsdServiceInfo serviceInfo) {
        // Matches by service name and removes every match, both from the queue and from the found
        // list.
        boolean removed = false;
        Iterator<NsdServiceInfo> pendingIterator = pendingServices.iterator();
        while (pendingIterator.hasNext()) {
            NsdServiceInfo item = pendingIterator.next();
            if (item.getServiceName().equals(serviceInfo.getServiceName())) {
                pendingIterator.remove();
                removed = true;
            }
        }
        synchronized (foundServices) {
            Iterator<NsdServiceInfo> foundIterator = foundServices.iterator();
            while (foundIterator.hasNext()) {
                NsdServiceInfo item = foundIterator.next();
                if (item.getServiceName().equals(serviceInfo.getServiceName())) {
                    foundIterator.remove();
                    removed = true;
                }
            }
        }
        // A removal is scheduled only when the name was queued or found, so a service whose
        // resolve is still in flight gets none. A queued service that was never resolved gets a
        // message that later finds no item and does nothing.
        if (removed) {
            LogManager.logInfo("NSD_Tag", "onServiceLost->NsdServiceInfo=" + (serviceInfo != null ? serviceInfo.toString() : ""));
            handler.removeMessages(serviceInfo.getServiceName().hashCode());
            Message msg = handler.obtainMessage(serviceInfo.getServiceName().hashCode());
            msg.obj = serviceInfo;
            handler.sendMessageDelayed(msg, 15000);
        }
    }

    private void notifyServiceRemoved(NsdServiceInfo serviceInfo) {
        // Called on the main thread; the item read here is compared again on the worker thread,
        // where the ServiceManager removal and the callback also run.
        if (serviceInfo == null) return;
        OnlineResolvedServiceInfoItem item = resolvedItems.get(serviceInfo.getServiceName());
        if (item == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A name resolved again meanwhile holds a new item and stays.
                    if (!resolvedItems.remove(serviceInfo.getServiceName(), item)) return;
                    // The reported service carries only name and type; the stored item's uuid
                    // selects what ServiceManager removes.
                    ZentaLiaService zentaLiaService = new ZentaLiaService.Builder(0, 0, item.ServiceName, item.ServiceType, "").build();
                    ServiceManager.remove(item.uuid);
                    if (serviceCallback != null) {
                        serviceCallback.LPServiceRemove(zentaLiaService);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public NsdServiceManager setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }


    public void setRemoveCallback(LPServiceRemoveCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    public NsdServiceManager setServiceCallback(LPServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
        return this;
    }

    public synchronized void pause() {
        // Unlike disable, this leaves enabled set so resume can restart, and removal messages
        // already posted still fire while paused.
        if (running == MODE_DISABLED) return;
        running = MODE_DISABLED;
        stopDiscoveryQuietly();
    }

    public NsdServiceManager setServiceTypes(List<String> serviceTypes) {
        // The caller's list is kept, not copied; it is read on each startDiscovery and in each
        // resolution.
        this.serviceTypes = serviceTypes;
        return this;
    }

    private void handleServiceFound(NsdServiceInfo serviceInfo) {
       if (enabled == STATE_DISABLED) return;
        LogManager.logInfo("NSD_Tag", "onServiceFound->NsdServiceInfo=" + serviceInfo.toString());
        // The first find claims resolving and is resolved at once; finds that arrive during that
        // resolve wait in pendingServices. For example, if A, B and C are found together, A is
        // resolved, B and C are queued, and each resolve callback starts the next.
        if (resolving.compareAndSet(false, true)) {
            if (nsdManager != null) {
                nsdManager.resolveService(serviceInfo, resolveListener);
            } else {
                // Without nsdManager the find is dropped and the turn is released.
                resolving.set(false);
            }
        } else {
            pendingServices.add(serviceInfo);
        }
    }

    public synchronized void resume() {
        // Acts only after pause: it schedules removal of every known service and restarts
        // discovery, so services not resolved again within 15 s are reported removed. If the
        // manager is disabled, only running changes and nothing starts.
        if (running == MODE_ENABLED) return;
        running = MODE_ENABLED;
        restartDiscovery();
    }
}

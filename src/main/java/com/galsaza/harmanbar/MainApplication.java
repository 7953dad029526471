/*
 * Starts the app process: it loads native libraries, keeps the instance in a static field, sets up
 * helpers, statistics and BLE, and exposes one React Native host. Service discovery follows the
 * process lifecycle. Each ON_START runs startDiscovery, and a runtime flag sends it either to the
 * NsdServiceManager singleton or to an LPServiceManager created on first use. Each ON_STOP stops
 * only the NSD path. Discovery therefore begins when the process first comes to the foreground,
 * not in onCreate.
 */
package com.galsaza.harmanbar;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.statistics.StatisticConfigure;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.AppLifeCycle;
import com.zentalia.bonjour.presenter.LPServiceManager;
import com.lp.ble.BLEManager;
import com.lp.ble.BLEServiceManager;
import com.galsaza.harmanbar.callback.LPServiceCallbackAdapter;
import com.galsaza.harmanbar.nsd.NsdServiceManager;
import com.galsaza.harmanbar.rn.RNBLEPackage;
import com.galsaza.harmanbar.utils.AppUtil;
import com.galsaza.harmanbar.utils.RuntimeFlags;
import com.galsaza.harmanbar.utils.log.LogManager;
import com.galsaza.harmanbar.view.rnView.RnViewPackage;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    public LPServiceManager serviceManager;
    /**
     * Set in onCreate; NsdServiceManager reads the application context through it, so it must be
     * assigned before any discovery starts.
     */
    public static MainApplication instance;

    /**
     * Only set from outside through setBleManager and null until then.
     */
    private BLEServiceManager bleManager;

    private ReactNativeHost reactNativeHost;

    private void stopNsdDiscovery() {
        // With the flag off nothing is stopped here; the LPServiceManager path is not stopped on
        // ON_STOP and is simply restarted by the next ON_START.
        if (RuntimeFlags.isEnabled()) {
            NsdServiceManager.getInstance().disable();
        }
    }

    /**
     * The flag picks either NSD discovery or the LPServiceManager path. On that path, the first
     * call creates serviceManager and later calls restart it.
     */
    private void startDiscovery() {
        if (RuntimeFlags.isEnabled()) {
            startNsdDiscovery();
        } else {
            // init bonjour
            if (serviceManager == null) serviceManager = new LPServiceManager(AppUtil.getContext(), new LPServiceCallbackAdapter() {
                @Override
                public void LPServiceAdd(ZentaLiaService item) {
                    LogManager.logDebug("local_tag", "LPServiceAdd " + item);
                }

                @Override
                public void LPServiceRemove(ZentaLiaService item) {
                    LogManager.logDebug("local_tag", "LPServiceRemove " + item);
                }
            });
            startLpServiceManager();
        }
    }

    /**
     * Types and manufacturer are set before enable() because enable() starts discovery from them
     * at once; if the manager is already enabled, enable() returns early and nothing restarts.
     */
    public void startNsdDiscovery() {
        List<String> serviceTypes = new ArrayList<>();
        serviceTypes.add("_airplay._tcp");
        NsdServiceManager.getInstance().setServiceTypes(serviceTypes).setManufacturer("Harman").enable();
    }

    /**
     * serviceManager must already exist, as startDiscovery ensures; stopping first makes every
     * call a restart with the current manufacturer.
     */
    public void startLpServiceManager() {
        serviceManager.stop();
        serviceManager.setManufacturer("Harman");
        serviceManager.start("_airplay._tcp");
    }

    public void stopDiscoveryOnExit() {
        stopNsdDiscovery();
    }


    @Override
    public ReactNativeHost getReactNativeHost() {
        // Made once, so every caller shares the same host and instance manager.
        if (reactNativeHost == null) reactNativeHost = new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                // Developer support follows the build's DEBUG flag, which is false in this release
                // build.
                return BuildConfig.DEBUG;
            }

            @Override
            protected List<ReactPackage> getPackages() {

                @SuppressWarnings("UnnecessaryLocalVariable")
                List<ReactPackage> packages = new PackageList(this).getPackages();
                // Packages that cannot be autolinked yet can be added manually here, for example:
                packages.add(new RnViewPackage());
                packages.add(new RNBLEPackage());
                return packages;
            }

            @Override
            protected String getJSMainModuleName() {
                // Entry module name of the JavaScript bundle.
                return "index";
            }
        };
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native libraries are loaded before any React Native code runs.
        SoLoader.init(this, false);
        instance = this;
        // 初始化工具类
        AppUtil.init(this);
        // The statistics key is read from a system property.
        StatisticConfigure.getInstance().init(this, System.getProperty("harmanbar.statistics.key", ""), true);
        // 监控生命周期情况
        AppLifeCycle.monitorLifeCycle(this, new AppLifeCycle.AppLifeCycleCallback() {
            // Both callbacks are empty; discovery is driven by the process observer below instead.
            @Override
            public void runningForeGround() {

            }

            @Override
            public void runningBackGround() {

            }
        });
        // Process-wide events: ON_START fires when the first activity becomes visible and ON_STOP
        // after the last one stops, so discovery follows the whole app rather than a single
        // screen.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onAppBackground() {
                stopNsdDiscovery();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onAppForeground() {
                startDiscovery();
            }

        });
        BLEManager.getInstance().init(this);
    }

    public BLEServiceManager getBleManager() {
        return bleManager;
    }

    public void setBleManager(BLEServiceManager bleManager) {
        this.bleManager = bleManager;
    }
}

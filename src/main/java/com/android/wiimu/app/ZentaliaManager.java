/*
 * Singleton that runs device discovery. init stores the application, starts an online-device
 * protector, wraps the caller's callback in a browse listener, sets up the UPnP template and
 * registers a connectivity receiver. It then starts two 5-second timers: one sends UPnP searches
 * while multicast is open, and one checks foreground state to take or release the Wi-Fi multicast
 * lock. When Bonjour is switched on, an LPServiceManager browses "_zentalia._tcp" and added
 * services go to LinkPlayServiceReport. A Wi-Fi connect restarts both searches, a disconnect
 * clears devices, and UPnP notifications fan out to registered listeners.
 */
package com.android.wiimu.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.device.check.DeviceStatusChecker;

import settings.ServiceSwitches;

import statistics.config.StatisticConfigure;

import com.android.wiimu.config.LinkplayConfiguration;
import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.model.SubscriptionMessage;
import com.android.wiimu.onlineprotect.OnlineDevcieManager;
import com.android.wiimu.service.ClientUpnpBrowseRegistryListener;
import com.android.wiimu.service.online_service.bonjour.LinkPlayServiceReport;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.InnerWiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpTemplate;
import com.android.wiimu.utils.WiimuWifiScanner;
import com.zentalia.bonjour.config.ZentaliaConfig;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.AppLifeCycle;
import com.zentalia.bonjour.presenter.LPServiceCallback;
import com.zentalia.bonjour.presenter.LPServiceManager;
import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.upnpnotification.LPUPnPNotificationListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

/**
 * 管理upnp及bonjour设备搜索的单例
 */
public class ZentaliaManager implements AppLifeCycle.AppLifeCycleCallback,LPServiceCallback
{
	private ZentaliaManager(){
    }

	/**
	 * Created eagerly, and the constructor is private, so every caller shares this one instance
	 * and its state.
	 */
	private static final ZentaliaManager instance = new ZentaliaManager();

	public static ZentaliaManager getInstance() {
		return instance;
	}
	
	// 判断当前是否处于前台
    private boolean isForeground = false;

    /**
     * Guards openMulti and multicastLock between the foreground timer thread and any other caller
     * of openMultiLock or closeMultiLock.
     */
    private ReentrantLock multiLock = new ReentrantLock();

	/**
	 * The search timer sends nothing while this is false. It starts true so searches run before
	 * the first foreground check.
	 */
	private boolean openMulti = true;

	/**
	 * Set after a Wi-Fi restart. The next search tick with multicast open runs one DMS-only search
	 * and clears it, and clearDevices also clears it.
	 */
	private boolean bSearchDMSOnce = false;

    private WifiManager wifiManager;

    private WifiManager.MulticastLock multicastLock;

    /**
     * Nothing in this class assigns it; clearDMS touches its registry only when it is non-null.
     */
    public static AndroidUpnpService upnpservice = null;

    private OnlineDevcieManager devcieProtect;

    /**
     * Rewritten by every foreground timer tick. This class only ever sets backgroundSleep to true.
     */
    public static boolean forceGround = true;
    public static boolean backgroundSleep = false;

	/**
	 * 程序进入后台多长时间后进入休眠
	 */
	private final long MAX_BACKGROUND_TIME = 56000;

    /**
     * Starts at construction time and is refreshed by each openMultiLock, so it marks the last
     * time the app was seen in the foreground.
     */
    private long preTime = System.currentTimeMillis();

	/**
	 * upnp 搜索定时器
	 */
	Timer timer = null;

	/**
	 * wifi发生变化的广播
	 */
	private BroadcastReceiver wifiChangedCast = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// 是否是wifi状态发生变化
			if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)){
				// Only CONNECTIVITY_ACTION broadcasts are handled, and the decision rests on the
				// Wi-Fi network's state alone.
				ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				// wifi状态是已连接
				if(wifiState == NetworkInfo.State.CONNECTED){
					// Each handled branch takes the write lock, and the single unlock after the if
					// chain releases it. UNKNOWN and the other states return before locking.
					lock.writeLock().lock();
	                WiimuLogger.logE("wfstate", "wifi changed and State="+wifiState);
	                
	                // isWifiConnectAP is refreshed first, then both searches restart with the
	                // one-time DMS search armed.
	                onWifiReconnected();
					restartUpnpSearchTask();
					
				}
                // wifi状态是已断开
                else if(wifiState == NetworkInfo.State.DISCONNECTED){
                    lock.writeLock().lock();
                    // The search is not restarted here; it resumes on the next CONNECTED broadcast
                    // or a researchUpnpDevices call.
                    clearDevices();
                }
                else if(wifiState == NetworkInfo.State.UNKNOWN){
                    return;
                }
                else {
                    return;
                }
                lock.writeLock().unlock();
			}
		}
	};

	/**
	 * 重启upnp搜索线程
	 */
	private void restartUpnpSearchTask(){
		// Registry devices are removed before the search stops and restarts, so only devices that
		// answer the new search reappear.
		WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
		if(wiimuUpnpTemplate != null){
			removeAndrefreshDevices();
			wiimuUpnpTemplate.stopUpnpSearch();
			wiimuUpnpTemplate.initUpnpSearch();
			bSearchDMSOnce = true;
		}
		// Bonjour restarts independently of the UPnP template, by stopping and then starting the
		// same service type.
		if (ServiceSwitches.bonjourEnabled && serviceManager != null){
			serviceManager.stop();
			serviceManager.start("_zentalia._tcp");
		}
	}

	/**
	 * 清除所有已发现的设备并停止upnp搜索
	 */
	private void clearDevices(){
		WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
		if(wiimuUpnpTemplate != null){
			// Cleared before anything else, so a timer tick after a disconnect does not run the
			// one-time DMS search.
			bSearchDMSOnce = false;
			clearDMS();
			removeAndrefreshDevices();
			wiimuUpnpTemplate.stopUpnpSearch();
		}
	}

    private void clearDMS(){

        // Media servers are dropped from the player data and, when the static service is set, from
        // its registry.
        DlnaPlayerData.me().clearMediaServers();
        if (upnpservice != null)
            upnpservice.getRegistry().removeAllDMSDevices();
    }

	/**
	 * 重新搜索UPNP设备
	 */
	public void researchUpnpDevices() {
		// Same steps as restartUpnpSearchTask, but without arming the one-time DMS search.
		WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
		if(wiimuUpnpTemplate != null){
			removeAndrefreshDevices();
			wiimuUpnpTemplate.stopUpnpSearch();
			wiimuUpnpTemplate.initUpnpSearch();
		}
		if (ServiceSwitches.bonjourEnabled && serviceManager != null){
			serviceManager.stop();
			serviceManager.start("_zentalia._tcp");
		}
	}
	
	/** 
	 * 通过定时器定期执行upnp搜索
	 */
	private void executeUpnpSearchByTimer(){
		// Cancelling the previous timer leaves only one search timer running after repeated calls.
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// The first search runs after 1.5 s and then every 5 s at a fixed rate. A tick does
		// nothing while the template is null or openMulti is false.
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				if(getWiimuUpnpTemplate()!=null&& openMulti){
					getWiimuUpnpTemplate().executeUpnpSearch();
                    //实现网络变化后，客户端智能重启后，仅搜索一次dms设备，其他设备正常搜索
                    if(bSearchDMSOnce){
                        // Cleared before the search runs, so the DMS-only search happens once per
                        // arming.
                        bSearchDMSOnce = false;
                        getWiimuUpnpTemplate().executeUpnpSearchOnceDMS();
                    }
				}
			}
		}, 1500, 5000);	
	}

    /**
     * Only the write lock is taken in this class, by the connectivity receiver.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * wifi重新连接后更新isWifiConnectAP
     */
    public  void onWifiReconnected(){
        // True when WiimuWifiScanner.isWiimuWifi returns false for the current connection.
        isWifiConnectAP = !WiimuWifiScanner.isWiimuWifi(mContext);
    }

    public  boolean isWifiConnectAP = false;

	/**
	 * Set only by the public init. The receiver, isAppOnForeground, openMultiLock and
	 * initUpnpSearch all need init to have run first.
	 */
	private Application mContext;

	/**
	 * Created on the first initUpnpSearch; later calls keep the first wrapper and its wrapped
	 * listener.
	 */
	public InnerWiimuUpnpBrowseListener innerWiimuUpnpBrowseListener = null;

	public WiimuUpnpTemplate wiimuUpnpTemplate = null;

    /**
     * Defaults to 60. The setter ignores non-positive values: setting 0 keeps 60, while setting
     * 120 stores 120.
     */
    private int registerItemMaintainMaxAgeSeconds = 60;

    public Context getContext() {
        return mContext;
    }

    /**
     * init
     * @param context
     */
    public void init(Application context, com.android.wiimu.service.LPServiceCallback callback) {
        // A null context throws before any state is set.
        if (context == null) {
            throw new IllegalArgumentException("Context error!");
        } else {
            mContext = context;

            // mContext must be assigned before this call, because initUpnpSearch passes it to the
            // player data, the template and registerReceiver.
            init(callback);

            //监听App生命周期
            AppLifeCycle.monitorLifeCycle(context, this);

            // The manager is created only if the switch is on at this moment.
            // setZentaliaConfiguration must run before init for its Bonjour flag to have effect,
            // because the restart paths skip a null manager.
            if (ServiceSwitches.bonjourEnabled) {
                // Bonjour init
                ZentaliaConfig awConfig = new ZentaliaConfig.Builder().build();
                serviceManager = new LPServiceManager(context, this);
                serviceManager.setLPServiceConfig(awConfig);
                serviceManager.start("_zentalia._tcp");
                BonjourLog.BonjourLogCallback logCallback = new BonjourLog.BonjourLogCallback() {
                    @Override
                    public void log(String level, String value) {
                        // The Bonjour log level is used as the Log.d tag.
                        Log.d(level, value);
                    }
                };
                serviceManager.setLogCallback(logCallback);
            }
        }
    }

    /**
     * Stays null when Bonjour is off; every use checks for null.
     */
    LPServiceManager serviceManager;

    @Override
    public void LPServiceAdd(ZentaLiaService item) {
        // Only additions are forwarded; removal, ready and update events are ignored.
        LinkPlayServiceReport.addService(item);
    }

    @Override
    public void LPServiceRemove(ZentaLiaService item) {

    }

    @Override
    public void LPServiceReady(ZentaLiaService item) {

    }

    @Override
    public void LPServiceUpdate(ZentaLiaService item) {

    }

    public boolean filter(DeviceItemStatus deviceItemStatus){
        // Validity is delegated to the current checker, which setDeviceFilter can replace.
        return deviceFilter.isStatusValid(deviceItemStatus);
    }

    private DeviceStatusChecker deviceFilter = new DeviceStatusChecker();

    public void setDeviceFilter(DeviceStatusChecker deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    private ArrayList<LPUPnPNotificationListener> UPnPNotificationListeners = new ArrayList<LPUPnPNotificationListener>();

    /**
     * 让已经注册的接收方更新参数
     * @param msg
     */
    public void notifyChanged(SubscriptionMessage msg)
    {
        // The snapshot is taken under the list's monitor and the listeners run outside it. A
        // listener can therefore register or unregister during a notification without disturbing
        // the loop.
        Object[] array = collectNotificatoinListeners();

        if (array != null)
        {
            int length = array.length;
            for (int i = 0; i < length; i++)
            {
                LPUPnPNotificationListener handler = (LPUPnPNotificationListener) array[i];
                handler.updateNotification(msg);
            }
        }
    }

    private Object[] collectNotificatoinListeners()
    {
        synchronized (UPnPNotificationListeners)
        {
            // Returns null for an empty list, so notifyChanged skips the loop.
            return UPnPNotificationListeners.size() > 0 ? UPnPNotificationListeners.toArray() : null;
        }
    }

    /**
     * 注册消息接收方的监听事件
     * @param handler
     */
    public void registerNotificatoinListener(LPUPnPNotificationListener handler)
    {
        synchronized (UPnPNotificationListeners)
        {
            // There is no duplicate check: a handler added twice is notified twice, and each
            // unregister removes one occurrence.
            UPnPNotificationListeners.add(handler);
        }
    }

    /**
     * 取消注册消息接收方的监听事件
     * @param handler
     */
    public void unRegisterNotificatoinListener(LPUPnPNotificationListener handler)
    {
        synchronized (UPnPNotificationListeners)
        {
            UPnPNotificationListeners.remove(handler);
        }
    }

	/**
	 * 获取InnerWiimuUpnpBrowseListener
	 * @return innerWiimuUpnpBrowseListener
	 */
	public InnerWiimuUpnpBrowseListener getWiimuUpnpBrowseListener() {

		// Null until initUpnpSearch has run.
		return innerWiimuUpnpBrowseListener;
	}

    public int getRegisterItemMaintainMaxAgeSeconds() {
	    return registerItemMaintainMaxAgeSeconds;
    }

    public void setRegisterItemMaintainMaxAgeSeconds(int registerItemMaintainMaxAgeSeconds) {
        if (registerItemMaintainMaxAgeSeconds > 0){
            this.registerItemMaintainMaxAgeSeconds = registerItemMaintainMaxAgeSeconds;
        }
    }

    public void init(Application context, com.android.wiimu.service.LPServiceCallback callback, String analyzerId) {
        this.init(context, callback);
        // Statistics start after the core init, and only when their switch is on.
        if (ServiceSwitches.statisticsEnabled)
            StatisticConfigure.initialize(context, analyzerId);
    }

    /**
     * @param callback
     */
	private void init(com.android.wiimu.service.LPServiceCallback callback) {

        // The protector starts before UPnP discovery is set up.
        devcieProtect = new OnlineDevcieManager();
        devcieProtect.startWork();

		// 初始化upnp, 发现设备
		initUpnpSearch(new ClientUpnpBrowseRegistryListener(callback));
	}

	/**
	 * 初始化UPNP搜索线程,主动发现Device,适用于APP在前台运行状态
	 * @param wiimuUpnpBrowseListener
	 */
	private void initUpnpSearch(WiimuUpnpBrowseListener wiimuUpnpBrowseListener){

		// Player data is reset on every initialisation.
		DlnaPlayerData.me().resetDlnaPlayerData(mContext);

		// The template and the inner listener are created only when absent, so a repeat call
		// reuses them.
		if (this.wiimuUpnpTemplate == null)
			this.wiimuUpnpTemplate = new WiimuUpnpTemplate(mContext);

		if (this.innerWiimuUpnpBrowseListener == null){
			this.innerWiimuUpnpBrowseListener = new InnerWiimuUpnpBrowseListener(wiimuUpnpBrowseListener);
		}
		wiimuUpnpTemplate.setRegistryListener(innerWiimuUpnpBrowseListener);
		wiimuUpnpTemplate.initUpnpSearch();

		// wifi切换监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(wifiChangedCast, filter);

        // Computed here so the flag is valid before the first connectivity broadcast.
        isWifiConnectAP = !WiimuWifiScanner.isWiimuWifi(mContext);

		// Both 5-second timers start only after the template and the receiver are ready.
		executeUpnpSearchByTimer();
        startForcegroundTimer();
	}

    /**
     * 从注册表中移除所有已发现的设备
     */
    public void removeAndrefreshDevices() {
        WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
        if (wiimuUpnpTemplate != null) {
            Registry registry = wiimuUpnpTemplate.getRegistry();
            if (registry == null) return;
            // Devices are read from the template's registry and removed through the service's
            // registry. Local and remote devices are removed by type, and other entries are
            // skipped.
            Collection<Device> remoteDevices = registry.getDevices();
            for (Device device : remoteDevices) {
                // A null service skips removal for that device.
                AndroidUpnpService upnpService = wiimuUpnpTemplate.getUpnpService();
                if (upnpService != null && device != null) {
                    if (device instanceof LocalDevice) {
                        LocalDevice localDevice = (LocalDevice) device;
                        upnpService.getRegistry().removeDevice(localDevice);

                    } else if (device instanceof RemoteDevice) {
                        RemoteDevice remoteDevice = (RemoteDevice) device;
                        upnpService.getRegistry().removeDevice(remoteDevice);
                    }
                }

            }
        }
    }

    private void startForcegroundTimer(){
       // Runs immediately and then every 5 s.
       forcegroundTimer = new Timer();
        forcegroundTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A foreground tick takes the multicast lock and refreshes preTime. A background
                // tick releases the lock after checking the background timeout. For example, if
                // the last foreground tick is at 0 s, the background ticks at 5 through 55 s stay
                // under 56000 ms, and the tick at 60 s sets backgroundSleep.
                forceGround = isAppOnForeground();
                if(forceGround){
                    //判断是否第一次打开multilock
                    openMultiLock();
                }else {
                    if(System.currentTimeMillis()-preTime>MAX_BACKGROUND_TIME){
                        backgroundSleep = true;
                    }

                    closeMultiLock();
                }
            }
        },0,5000);
    }

    private Timer forcegroundTimer;

    /**
     * 获取当前的upnp模板
     * @return wiimuUpnpTemplate
     */
    public WiimuUpnpTemplate getWiimuUpnpTemplate() {
        return wiimuUpnpTemplate;
    }

    /**
     * Returns true only when a process named as the package has IMPORTANCE_FOREGROUND. A null
     * process list or any exception gives false.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = mContext.getApplicationContext().getPackageName();

            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null)
                return false;

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated
                // with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                }
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated
                // with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 开启组播协议
     */
    public void openMultiLock(){
        preTime = System.currentTimeMillis();
        multiLock.lock();
        openMulti = true;
        // Created lazily once, tagged with the class's simple name, and reused afterwards.
        if (multicastLock==null){
            wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock =  wifiManager.createMulticastLock(ZentaliaManager.class.getSimpleName());
        }
        // Multicast locks are reference-counted by default, so the isHeld check keeps at most one
        // hold, which one release then undoes.
        if(!multicastLock.isHeld()){
            multicastLock.acquire();
        }

        multiLock.unlock();
    }

    /**
     * 关闭组播协议
     */
    public void closeMultiLock(){ 
       	multiLock.lock();
        // Setting openMulti to false makes the search timer skip its searches.
        openMulti = false;
        // If the lock was never created, there is nothing to release.
        if (multicastLock!=null){
	        if (multicastLock.isHeld()){
	            multicastLock.release();
	        }
        }
        
        multiLock.unlock();
    }

    public void destroy(){
        // Stops the online-device protector and, when enabled, the Bonjour manager.
        if (devcieProtect != null){
            devcieProtect.stopWork();
        }
        if (ServiceSwitches.bonjourEnabled && serviceManager != null){
            serviceManager.stop();
        }
    }

    public void setZentaliaConfiguration(LinkplayConfiguration zentaliaConfiguration) {
        // These static switches are read at init and on restarts, so calling this after init does
        // not create a missing Bonjour manager.
        ServiceSwitches.upnpEnabled = zentaliaConfiguration.isUpnpService();
        ServiceSwitches.bonjourEnabled = zentaliaConfiguration.isBonjourService();
    }

    @Override
    public void runningBackGround() {
        // The lifecycle state is recorded here and forwarded to the Bonjour manager when one
        // exists.
        isForeground = false;
        if (serviceManager != null)
            serviceManager.runningBackGround();
    }

    @Override
    public void runningForeGround() {
        isForeground = true;
        if (serviceManager != null)
            serviceManager.runningForeGround();
    }
}

/*
 * Binds to cling's AndroidUpnpServiceImpl and, once it is connected, keeps the service, shares it
 * through ZentaliaManager and attaches the registry listener. Every search call and getter is a
 * no-op or returns null until that connection arrives. initUpnpSearch must come first;
 * stopUpnpSearch unbinds only after a connection was reported.
 */
package com.android.wiimu.upnp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.log.WiimuLogger;
import com.zentalia.log.ZentaliaLog;

import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class WiimuUpnpTemplate {

	static final String UpnpLog = "UpnpLog";
	private RegistryListener registryListener;
	private AndroidUpnpService upnpService;

	public WiimuUpnpTemplate(Application application,
			RegistryListener registryListener) {
		this.registryListener = registryListener;
	}

	public WiimuUpnpTemplate(Application application) {
	}

	/**
	 * The listener is attached only when the service connects, so calling this afterwards does not
	 * move the registration.
	 */
	public void setRegistryListener(RegistryListener registryListener) {
		this.registryListener = registryListener;
	}

	public void executeUpnpSearch(){
		if (upnpService != null) {
			upnpService.getControlPoint().search();
		}
	}
	
	public void executeUpnpSearchOnceDMS() {
		if (upnpService != null) {
			upnpService.getControlPoint().searchOnceDMS();
		}
	}

	public void executeUpnpSearchX(List<String> serviceTypes) {
		if (upnpService != null) {
			upnpService.getControlPoint().searchX(serviceTypes);
		}
	}
	
	/**
	 * Returns the cling Registry, and null until the service is bound.
	 */
	public Registry getRegistry() {
		if (upnpService != null) {
			return upnpService.getRegistry();
		}
		return null;
	}

	public ControlPoint getControlPoint() {
		if (upnpService != null) {
			return upnpService.getControlPoint();
		}
		return null;
	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}
	
	/**
	 * Set only in onServiceConnected, so stopping before the connection arrives skips
	 * unbindService.
	 */
	private boolean serviceIsBinded = false;

	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceIsBinded = true;
			ZentaliaLog.logDebug("UPNP-SEARCH","initUpnpSearch On Service Creating  UPNPSearch服务连接成功 ...");
			// If the binder is of another type, the flag is still set but upnpService stays null,
			// and so searches do nothing.
			if (service instanceof AndroidUpnpService) {
				upnpService = (AndroidUpnpService) service;
				ZentaliaManager.getInstance().upnpservice = upnpService;
				upnpService.getRegistry().addListener(registryListener);
				WiimuLogger.logD(UpnpLog, "<<Service Creating  Ssuccess...");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Detaches the listener before the service is dropped, so a later connection does not
			// add it twice.
			if (upnpService != null && registryListener != null) {
				upnpService.getRegistry().removeListener(registryListener);
			}
			upnpService = null;
			serviceIsBinded = false;
			ZentaliaLog.logDebug("UPNP-SEARCH","initUpnpSearch On Service Disconnected UPNPSearch服务断开连接了...");
		}
	};

	public synchronized boolean initUpnpSearch() {
		AndroidUpnpServiceImpl.setMaxAgeSecons(ZentaliaManager.getInstance().getRegisterItemMaintainMaxAgeSeconds());
		// Returns bindService's result, meaning only that the bind was requested; the service is
		// usable once onServiceConnected runs.
		return ZentaliaManager.getInstance().getContext().bindService(new Intent(ZentaliaManager.getInstance().getContext(), AndroidUpnpServiceImpl.class),serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public synchronized void stopUpnpSearch() {
		// Clearing the flag here keeps a second stop call from unbinding twice.
		if (serviceIsBinded&& serviceConnection != null) {
			ZentaliaManager.getInstance().getContext().unbindService(serviceConnection);
			serviceIsBinded = false;
		}
		ZentaliaLog.logDebug("UPNP-SEARCH","停止发送UpnpSearch搜索请求.");
	}

}

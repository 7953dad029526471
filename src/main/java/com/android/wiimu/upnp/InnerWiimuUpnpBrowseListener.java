/*
 * Routes cling registry events for UPnP devices into the app's device lists. Media servers,
 * including one embedded in the device, go straight into DlnaPlayerData. Other devices are
 * converted to a DeviceItem, and a worker thread asks each for its control info, retrying on
 * failure. A successful reply decides master or slave, filters the device, and then records it in
 * WiimuUpnpDeviceManager and DlnaServiceProviderPool and notifies the outer listener. Every
 * removal path ends in deviceRemove, which holds upnplock while it clears the device from the
 * registry, the pools and the manager.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.android.wiimu.utils.WiimuWifiScanner;
import com.zentalia.log.ZentaliaLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * 设备搜索控制器
 */
public class InnerWiimuUpnpBrowseListener extends DefaultRegistryListener {
	/**
	 * May be null; each use checks it, so without it the pools are still updated but nobody is
	 * notified.
	 */
	WiimuUpnpBrowseListener wiimuUpnpBrowseListener = null;

	public InnerWiimuUpnpBrowseListener(WiimuUpnpBrowseListener listener) {
		wiimuUpnpBrowseListener = listener;
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		super.localDeviceAdded(registry, device);
		deviceAdded(device);
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		super.localDeviceRemoved(registry, device);
		deviceRemoved(device);
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		super.remoteDeviceAdded(registry, device);
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry,
			RemoteDevice device, Exception ex) {
		super.remoteDeviceDiscoveryFailed(registry, device, ex);
	}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry,
			RemoteDevice device) {
		super.remoteDeviceDiscoveryStarted(registry, device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		super.remoteDeviceRemoved(registry, device);
		deviceRemoved(device);
	}

	/**
	 * Only deviceRemove takes this lock, so removals started from registry callbacks and from
	 * worker threads run one at a time.
	 */
	private ReentrantLock upnplock = new ReentrantLock();

	/**
	 * 新设备在线通知
	 */
	private void deviceAdded(Device device) {
		if (device == null) {
			return;
		}

		String devtype = device.getType().toString();
		
		// Type strings look like "urn:schemas-upnp-org:device:MediaServer:1", so a match falls
		// after index 0.
		if (devtype.indexOf("MediaServer") > 0) {
			DlnaPlayerData.me().addMediaServer(device);
			ZentaliaLog.logInfo("UPNP-SEARCH", "deviceAdded: addMediaServer1");
			return;
		}

		// A renderer is recorded here and then still goes on to the control-info query below.
		if (devtype.indexOf("MediaRenderer") > 0) {
			DlnaPlayerData.me().addMediaRenderer(device);
		} else {
			// Only the first embedded media server is taken; if none is found, the device is
			// treated as a player.
			for (int index = 0; index < device.getEmbeddedDevices().length; index++) {
				Device embeddedDevice = device.getEmbeddedDevices()[index];
				if (embeddedDevice.getType().toString().indexOf("MediaServer") > 0) {
					DlnaPlayerData.me().addMediaServer(embeddedDevice);
					ZentaliaLog.logInfo("UPNP-SEARCH", "deviceAdded: addMediaServer2");
					return;
				}
			}
		}

		// The item is not stored yet; it is stored only after the control-info reply passes the
		// checks in executeControlDeviceCallback.
		DeviceItem devItem = WiimuDeviceUtils.convertDeviceItem(device);
		ZentaliaLog.logInfo("UPNP-SEARCH", ":deviceAdded: IP=" + devItem.getDevStatus().getIP() + ": device online");
		// A separate thread per device keeps the registry callback from waiting on the network
		// request.
		ThreadGetControlDeviceInfo thread = new ThreadGetControlDeviceInfo(device, devItem);
		thread.start();
	}

	private class ThreadGetControlDeviceInfo extends Thread {
		/**
		 * Seven tries in all, counting the first.
		 */
		private final int MaxGetTime = 7;
		private int tryGetTime=0;
		Device device;
		DeviceItem devItem;

		public ThreadGetControlDeviceInfo(Device device, DeviceItem devItem) {
			this.device = device;
			this.devItem = devItem;
		}

		private void getControlDeviceInfo() {
			// tryGetTime rises once per call and a failed query calls this again, so after 7 failed
			// tries the device is given up.
			if (tryGetTime >= MaxGetTime) {
				// A device that is already known keeps its registry entry, so only a device that
				// never answered is dropped.
				if (WiimuUpnpDeviceManager.me().getDeviceItemByuuid(devItem.getUpnp_uuid())==null) {
					removeDeviceByRegister(device);
				}
				return;
			}
			// The count goes up before the request, so the check above sees every attempt,
			// including retries started from failure().
			tryGetTime++;
			try {
				WiimuUpnpActionCaller.getRenderingControlHelper().getControlDeviceInfo(device, new IWiimuActionCallback() {
							@Override
							public void success(final Map info) {
								ZentaliaLog.logInfo("UPNP-SEARCH", "GetControlDeviceInfo success");
								// Reaches the private outer method through outerListener(),
								// because this anonymous callback cannot name the enclosing
								// instance directly.
								outerListener().executeControlDeviceCallback(device, devItem, info);
							}

							@Override
							public void failure(Exception e) {
								ZentaliaLog.logInfo("UPNP-SEARCH", "GetControlDeviceInfo: "+devItem
										.getDevStatus().getIP()+" 请求设备状态失败："+ ((e != null) ? e.getMessage() : ""));
								// The retry runs on whatever thread delivers the callback, not on
								// this worker thread.
								getControlDeviceInfo();
							}
						});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void run() {
			super.run();
			getControlDeviceInfo();
		}

		final InnerWiimuUpnpBrowseListener outerListener() {
			return InnerWiimuUpnpBrowseListener.this;
		}
	}
	
	/**
	 * Only replies that carry MultiType are acted on; a null reply or an unknown MultiType value
	 * leaves the device unrecorded.
	 */
	private void executeControlDeviceCallback(Device device, DeviceItem devItem, final Map info) {
		if (info == null) {
			return;
		}
		if (info.containsKey("MultiType")) {
			String multitype = info.get("MultiType").toString();
			String slaveMask = info.get("SlaveMask").toString();
			if (multitype.equals("1")) {
				if (ZentaliaManager.getInstance().isWifiConnectAP||devItem.getDevStatus().getIP()
						.equals("10.10.10.254")) {
					devItem.setPendSlave("master");
				} else {
					devItem.setPendSlave("slave");
				}
			} else if (multitype.equals("0")) {
				devItem.setPendSlave("slave");		
			} else {
				return;
			}
			// Without Status the parsed state is skipped, but the device is still registered by
			// the branch below.
			if (info.containsKey("Status")) {
				String status = info.get("Status").toString();
				DeviceItemStatus itemstatus = WiimuDeviceUtils.getMasterDeviceStatus(status);
				ZentaliaLog.logDebug("UPNP-SEARCH",
						"getControlDeviceInfo: "+info.get("Status").toString());
				// A device the manager's filter rejects goes through the full removal path and is
				// not registered.
				if (!ZentaliaManager.getInstance().filter(itemstatus)) {
					ZentaliaLog.logDebug("UPNP-SEARCH",
							"getControlDeviceInfo: filter removed");
					deviceRemoved(device);
					return;
				} else {
					devItem.setDevStatus(itemstatus);
					devItem.getDevStatus().setInternet(1);
					// SlaveMask "1" maps to "mask" and any other value maps to "unmask".
					devItem.setPendMask(slaveMask.equals("1") ? "mask" : "unmask");
					devItem.getDevStatus().setSSID(itemstatus.getSSID());
					// 刷新设备名称与组名称
					devItem.getDevStatus().setDeviceName(itemstatus.getDeviceName());
					devItem.getDevStatus().setGroupName(itemstatus.getGroupName());
					devItem.getDevStatus().setProject(itemstatus.getProject());
					devItem.getDevStatus().setUpnp_version(itemstatus.getUpnp_version());
					// Copies the fresh status onto an item already stored under this uuid, so
					// holders of that object see it too.
					DeviceItem deviceItem = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(devItem.getUpnp_uuid());
					if (deviceItem!=null ) {
						deviceItem.setDevStatus(itemstatus);
					}
				}
			}
				
			// A master's old entry is removed, and any master with an equal status is cleared,
			// before it is added again, so the list does not show it twice.
			if (multitype.equals("1")) {
				WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(devItem.getUpnp_uuid());
				removeDeviceByStatusUUID(devItem);
				updateDlna(devItem);

				if (info.containsKey("SlaveList")) {
					List<DeviceItem> slavelist = WiimuDeviceUtils.getSlaveDevices(info.get("SlaveList").toString());
					if (slavelist != null) {
						int count = slavelist.size();
						for (int i = 0; i < count; i++) {
							DeviceItem item = slavelist.get(i);
							// Each slave is tied to its master through the router field and stored
							// under the uuid from its own status.
							item.getDevStatus().setRouter(devItem.getUpnp_uuid());
							item.setUpnp_uuid(item.getDevStatus().getUpnp_uuid());
							WiimuUpnpDeviceManager.me().addDeviceItem(item);
						}
					}
				}
			} else if (multitype.equals("0")) {
				// On the device's own Wi-Fi, a slave is tied to the first master in the list; with
				// no master listed, its router is left as is.
				boolean iswiimuwifi=WiimuWifiScanner.isWiimuWifi(ZentaliaManager
						.getInstance().getContext().getApplicationContext());
				if (iswiimuwifi) {
					List<DeviceItem> rootList = WiimuUpnpDeviceManager
							.me().getMasterUpnpDeviceItems();
					if (rootList != null && rootList.size() > 0) {
						DeviceItem master = rootList.get(0);
						devItem.getDevStatus().setRouter(master.getUpnp_uuid());
					}
				}
				updateDlna(devItem);
			}
		}
	}

	/**
	 * The UDN string serves as the uuid key for deviceRemove.
	 */
	private void deviceRemoved(Device device) {
		if (device == null) {
			return;
		}
		
		String udn = device.getIdentity().getUdn().toString();
		if (udn != null) {
			deviceRemove(udn);
		}

		DeviceType devtypeInfo = device.getType();
		
		if (devtypeInfo == null) {
			ZentaliaLog.logDebug("UPNP-SEARCH", "deviceRemoved: devtypeInfo== null");
			return;
		}
		
		String devtype = devtypeInfo.toString();
		ZentaliaLog.logDebug("UPNP-SEARCH", "deviceRemoved: devtypeInfo==" + devtype);
		if (devtype == null) {
			return;
		}
		
		// Media servers are never stored in the manager, so they are also dropped from
		// DlnaPlayerData here.
		if (devtype.indexOf("MediaServer") > 0) {
			ZentaliaLog.logDebug("UPNP-SEARCH", "deviceRemoved: MediaServer");
			DlnaPlayerData.me().removeMediaServer(device);
		}
	}

	/**
	 * Adds the item or updates it, then always pairs it with a new DlnaServiceProvider in place of
	 * any pooled one.
	 */
	private void updateDlna(final DeviceItem deviceItem){
		if (deviceItem==null) {
			return;
		}
		if (WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceItem.getUpnp_uuid())==null) {
			WiimuUpnpDeviceManager.me().addDeviceItem(deviceItem);
		}else {
			WiimuUpnpDeviceManager.me().updateDeivceItem(deviceItem);
		}
		DlnaServiceProvider dlnahelper = DlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
		if (dlnahelper != null) {
			DlnaServiceProviderPool.me().removeDlnaHelper(deviceItem.getUpnp_uuid());
			dlnahelper=null;
		}
		if (dlnahelper==null) {
			dlnahelper=new DlnaServiceProvider(deviceItem);
		}
		DlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(), dlnahelper);
		// The outer listener is told about the device first and then about the device paired with
		// its provider.
		if (wiimuUpnpBrowseListener!=null) {
			wiimuUpnpBrowseListener.deviceAdded(deviceItem);
			WiimuServiceProviderItem item=new WiimuServiceProviderItem();
			item.setDeviceItem(deviceItem);
			item.setServiceProvider(dlnahelper);
			wiimuUpnpBrowseListener.onServiceProviderListener(item);
		}
	}
	
	/**
	 * Does nothing until the upnp service is bound, because getRegistry returns null before then.
	 */
	private void removeDeviceByRegister(Device device){
		if (device==null) {
			return;
		}
		WiimuUpnpTemplate upnpTemplate=ZentaliaManager.getInstance().getWiimuUpnpTemplate();
		if (upnpTemplate==null) {
			return;
		}
		Registry registry = upnpTemplate.getRegistry();
		if (registry == null) {
			return;
		}
		// The cast picks the matching removeDevice overload; a device of any other type is left in
		// place.
		try {
			if (device instanceof LocalDevice) {
				registry.removeDevice((LocalDevice) device);
			} else if (device instanceof RemoteDevice) {
				registry.removeDevice((RemoteDevice) device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles only the first master that matches, by uuid or by equal status, whichever comes
	 * first in the list.
	 */
	private void removeDeviceByStatusUUID(DeviceItem deviceItem){
		List<DeviceItem> itemlist=WiimuUpnpDeviceManager.me().getMasterUpnpDeviceItems();
		if (itemlist==null||itemlist.isEmpty()) {
			return;
		}
		int count=itemlist.size();
		for (int i = 0; i < count; i++) {
			if(deviceItem.getUpnp_uuid().equals(itemlist.get(i).getUpnp_uuid())){
				// A uuid match is removed without notifying the UI and without touching the
				// registry.
				WiimuUpnpDeviceManager.me().removeDeviceItemWithNoUiNotify(deviceItem.getUpnp_uuid());
				DlnaServiceProviderPool.me().removeDlnaHelper(deviceItem.getUpnp_uuid());
				return;
			}else {
				if (deviceItem.getDevStatus().equals(itemlist.get(i).getDevStatus())) {
					// A status match is a different uuid for the same device, so it goes through
					// full removal with notification.
					deviceRemove(itemlist.get(i).getUpnp_uuid());
					return;
				}
			}
		}
	}
	
	/**
	 * An unknown uuid returns early and the finally block still releases the lock; any exception
	 * is swallowed.
	 */
	public void deviceRemove(String uuid) {
		try {
			upnplock.lock();
			DeviceItem removeDevice = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(uuid);
			if (removeDevice == null) {
				return;
			}
			// The renderer may be missing; removeDeviceByRegister then returns at once.
			Device device = DlnaPlayerData.me().getMediaRenderByuuid(uuid);
			removeDeviceByRegister(device);
			DlnaServiceProviderPool.me().removeDlnaHelper(uuid);
			DlnaPlayerData.me().removeMediaRenderByuuid(uuid);
			WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(uuid);
			if (wiimuUpnpBrowseListener != null) {
				// Notifies the listener last, passing the removed item, after the registry, the
				// pools and the manager no longer hold it.
				wiimuUpnpBrowseListener.deviceRemoved(removeDevice);
			}
		} catch (Exception e) {
			
		}finally{
			upnplock.unlock();
		}
	}
}

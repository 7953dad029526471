/*
 * Keeps one process-wide registry of discovered UPnP devices as DeviceItem objects, keyed by UPnP
 * uuid and kept in insertion order, behind a single ReentrantLock. addDeviceItem folds uuids that
 * differ only by a "uuid:" prefix, dashes, case or containment onto an existing key, but the
 * lookups and removals match keys exactly. Queries copy matching items into new lists while
 * holding the lock. lock and unlock are public so a caller can hold the lock across several calls,
 * and because the lock is reentrant, nested calls from the same thread do not block. clearAll also
 * empties the DLNA provider pool, the media server and renderer lists and the UDN manager.
 */
package com.android.wiimu.upnp.devmanager;

import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.DlnaServiceProviderPool;
import com.android.wiimu.upnp.WiimuUpnpTemplate;
import com.zentalia.log.ZentaliaLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.protocol.UpnpUDNManager;
import org.teleal.cling.registry.Registry;

public class WiimuUpnpDeviceManager {

    private static WiimuUpnpDeviceManager me = new WiimuUpnpDeviceManager();
	/**
	 * Insertion-ordered, so getAllDevices and the other scans return devices in the order they
	 * were first added.
	 */
	private LinkedHashMap<String, DeviceItem> upnpDevices = new LinkedHashMap<>();

	private ReentrantLock lock = new ReentrantLock();


	/**
	 * Strips every "uuid:" and "-" occurrence without changing case, so "uuid:AB-12" becomes
	 * "AB12"; an empty or null input gives "".
	 */
	private String filterUUID(String uuid) {
		if (TextUtils.isEmpty(uuid)) return "";
		String temp = uuid;
		if (uuid.contains("uuid:")) {
			temp = uuid.replaceAll("uuid:", "");
		}
		if (temp.contains("-")) {
			temp = temp.replaceAll("-", "");
		}
		return temp;
	}

	/**
	 * Matches when either normalized uuid contains the other, ignoring case: "uuid:ab-12-cd" and
	 * "AB12" become "ab12cd" and "ab12", and the first contains the second, so they match. An
	 * empty or null side never matches.
	 */
	private boolean isSameDevice(String uuid1, String uuid2) {
		if (TextUtils.isEmpty(uuid1) || TextUtils.isEmpty(uuid2)) {
			return false;
		}
		String fUUID1 = filterUUID(uuid1);
		String fUUID2 = filterUUID(uuid2);
		return fUUID1.toLowerCase().contains(fUUID2.toLowerCase()) || fUUID2.toLowerCase().contains(fUUID1.toLowerCase());
	}

    public static WiimuUpnpDeviceManager me()
    {
		return me;
	}
	
	/**
	 * Removes the device from the cling registry chosen by its concrete type while holding this
	 * manager's lock; any exception is printed and swallowed.
	 */
	private void removeDeviceByRegister(Device rmDevice) {
		WiimuUpnpTemplate wiimuUpnpTemplate = ZentaliaManager.getInstance().getWiimuUpnpTemplate();
		if (wiimuUpnpTemplate != null) {
			Registry registry = wiimuUpnpTemplate.getRegistry();
			if (registry != null && rmDevice != null) {
				try {
					lock();
					if (rmDevice instanceof LocalDevice) {
						registry.removeDevice((LocalDevice) rmDevice);
					} else if (rmDevice instanceof RemoteDevice) {
						registry.removeDevice((RemoteDevice) rmDevice);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					unlock();
				}
			}
		}
	}
	
	/**
	 * 添加新设备
	 * 
	 * @param deviceItem
	 */
	public void addDeviceItem(DeviceItem deviceItem) {
		if (deviceItem == null) {
			return;
		}
		lock();
		try
		{
			String upnpUUID = deviceItem.getUpnp_uuid();
			if (upnpDevices == null) {
				upnpDevices = new LinkedHashMap<>();
			}
			// If a stored key is the same device by isSameDevice, the new item is filed under that
			// key. containsKey is then true, so the first-seen item is kept and the new one is
			// dropped.
			for (Map.Entry<String, DeviceItem> lastUUIDset : upnpDevices.entrySet()) {
			    String lastUUID = lastUUIDset.getKey();
			    if (isSameDevice(upnpUUID, lastUUID)) {
			        upnpUUID = lastUUID;
			        break;
                }
            }
			// A null uuid matches no key and is stored under the null key if none is there yet;
			// the log line needs getDevStatus to be non-null.
			if (!upnpDevices.containsKey(upnpUUID)) {
				upnpDevices.put(upnpUUID, deviceItem);
				ZentaliaLog.logInfo("UPNP-SEARCH", "-> add into upnpDevices  "+deviceItem.getDevStatus().getSSID()+", uuid-> "+deviceItem.getUpnp_uuid());
			}
		} finally
		{
			unlock();
		}
	}
	
	public void clearAll() {
		lock();
		try
		{
			// clear all upnp data
			DlnaServiceProviderPool.me().clearPool();
			DlnaPlayerData.me().clearMediaServers();
			DlnaPlayerData.me().clearMediaRenderers();
			UpnpUDNManager.getIntance().clearAll();
			if (upnpDevices != null) {
				upnpDevices.clear();
			}
		} finally
		{
			unlock();
		}
	}

	public List<DeviceItem> getAllDevices() {
	    lock();
		List<DeviceItem> listDevs = new ArrayList<DeviceItem>();
		if(null != upnpDevices)
		{
			listDevs.addAll(upnpDevices.values());
		}
        unlock();
		return listDevs;
	}

	/**
	 * @param deviceMAC MAC address, compared ignoring case and '-' / ':' separators
	 */
	public DeviceItem getDeviceItemByMac(String deviceMAC) {
		if (TextUtils.isEmpty(deviceMAC)) return null;
		DeviceItem deviceItem = null;
		lock();
		for (Map.Entry<String, DeviceItem> entry : upnpDevices.entrySet()) {
			DeviceItem item = entry.getValue();
			// Both sides have '-' turned into ':' and are upper-cased, so "aa-bb-cc" finds a
			// stored "AA:BB:CC"; the first match in insertion order wins.
			if (item.getDevStatus() != null && !TextUtils.isEmpty(item.getDevStatus().getMac()) && item.getDevStatus().getMac().replace("-", ":").toUpperCase().equals(deviceMAC.replace("-", ":").toUpperCase())) {
				deviceItem = item;
				break;
			}
		}
		unlock();
		return deviceItem;
	}

	/**
	 * 通过UPNP UUID获取DeviceItem
	 * 
	 * @param upnpUuid
	 * @return
	 */
	public DeviceItem getDeviceItemByuuid(final String upnpUuid)
	{
		if(null == upnpDevices)
			return null;
		// Exact key lookup, with no isSameDevice folding, unlike addDeviceItem.
		if(!upnpDevices.containsKey(upnpUuid))
			 return null;
		lock();
		DeviceItem item =  upnpDevices.get(upnpUuid);
		unlock();
		return item;
	}

	/**
	 * 获取master 设备数量
	 * 
	 * @return
	 */
	public int getMasterDeviceItemsCount()
	{
		try
		{
			if(null == upnpDevices)
				return 0;
			int count = 0;
			lock();
			for (DeviceItem item : upnpDevices.values())
			{
				// Counts only an exact "master" value, while updateDeivceItem accepts any value
				// containing "master".
				if(item.getPendSlave().equals("master"))
					count++;
			}
			return count;
		} finally
		{
			unlock();
		}
	}
	
	/**
	 * Get master upnp components
	 * 
	 * @return
	 */
	public List<DeviceItem> getMasterUpnpDeviceItems()
	{
		List<DeviceItem> listItems = new ArrayList<DeviceItem>();
		if (null == upnpDevices) return listItems;
		lock();
		for (DeviceItem item : upnpDevices.values())
		{
			if (item.getPendSlave().equals("master"))
			{
				listItems.add(item);
			}
		}
		unlock();
		return listItems;
	}

	/**
	 * Masters and devices without a status are skipped. A slave belongs to the master when its
	 * master uuid matches by isSameDevice, so prefix, dash and case differences are ignored.
	 */
	public List<DeviceItem> getSlaveDeviceItems(final String master_uuid) {
		List<DeviceItem> listItems = new ArrayList<DeviceItem>();
		if (null == upnpDevices) return listItems;
		lock();
		for (DeviceItem item : upnpDevices.values()) {
			if (item.getPendSlave().equals("master"))
				continue;
			if (item.getDevStatus() != null && isSameDevice(item.getDevStatus().getMaster_uuid(), master_uuid)) {
				listItems.add(item);
			}
		}
		unlock();
		return listItems;
	}

	public boolean hasDevices() {
		if(null == upnpDevices)
			return false;
		return upnpDevices.size() > 0;
	}

	/**
	 * UUID是否存在
	 * 
	 * @param upnpUuid
	 * @return
	 */
	public boolean isExistDeviceItemByUUID(final String upnpUuid)
	{
		if(null == upnpDevices)
			return false;
		return upnpDevices.containsKey(upnpUuid);
	}
	
	public void lock()
	{
		lock.lock();
	}
	
	public void removeDeviceItemByuuid(final String upnpUuid)
	{
		lock();
		try
		{
			ZentaliaLog.logInfo("UPNP-SEARCH", "-> remove DeviceItemByuuid  "+upnpUuid);
			// Exact key removal; unlike removeDeviceItemWithNoUiNotify, this one logs the uuid.
			if(upnpDevices.containsKey(upnpUuid))
			{
				upnpDevices.remove(upnpUuid);
			}
		} finally
		{
			unlock();
		}
	}

	public void removeDeviceItemWithNoUiNotify(final String upnpUuid)
	{
		lock();
		try
		{
			if(upnpDevices.containsKey(upnpUuid))
			{
				upnpDevices.remove(upnpUuid);
			}
		}
		finally
		{
			unlock();
		}
	}
	
	public void unlock()
	{
		lock.unlock();
	}

	
	public void updateAnyDeivceItem(final DeviceItem deviceItem)
	{
		if (deviceItem == null)
		{
			return;
		}
		lock.lock();
		try
		{
			// Inserts or replaces under the exact uuid. Replacing keeps the entry's original
			// position in the insertion order, and a variant spelling of the uuid creates a second
			// entry.
			upnpDevices.put(deviceItem.getUpnp_uuid(), deviceItem);
		} finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * 更新设备信息
	 * 
	 * @param deviceItem
	 */
	public void updateDeivceItem(final DeviceItem deviceItem)
	{
		if(null == deviceItem)
		{
			return;
		}
		// Items whose pendSlave does not contain "master" are ignored, so slaves are never stored
		// through this path.
		if(!deviceItem.getPendSlave().contains("master"))
		{
			return;
		}
		lock.lock();
		try
		{
			upnpDevices.put(deviceItem.getUpnp_uuid(), deviceItem);
		} finally
		{
			lock.unlock();
		}
	}

}

/*
 * Sends multiroom group commands (join a group, leave one, kick out a slave) to a device over
 * HTTP, then confirms each change by polling the device's status on a background thread. Each
 * public method checks its inputs, builds a RequestItem from a device's IP and security setting,
 * and issues one GET whose path encodes the command. On a non-null response it updates the cached
 * DeviceItemStatus locally before the device confirms, then hands the listener to a JoinPoller or
 * LeavePoller, which later reports success or failure. Input errors are reported straight away on
 * the caller's thread; HTTP failures are reported through the request callback.
 */
package com.zentalia.group;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.log.SdkLog;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.request.RequestItem;

public class GroupController {
	/**
	 * Shared polling deadline in milliseconds, read by both pollers: 10 * 1000 gives ten seconds,
	 * after which a poll loop reports "time out". It is not final, so code in the package can
	 * change it.
	 */
	static long TIMEOUT_MS = 10 * 1000;
	/**
	 * Holds the most recently started poller thread. Each start replaces it, so only the latest
	 * one is referenced, and nothing here joins or stops it.
	 */
	Thread workerThread;

	public GroupController(){
	}
	
	/**
	 * Asks source to join the group whose master is target, so the command goes to source and
	 * names target's IP and uuid. Target must have a status with group 0 or below. The listener
	 * must be non-null, because the input checks call failed on it without a null check.
	 */
	public void  joinGroup(DeviceItem source, final DeviceItem target, LPGroupListener listener){
		if(source == null || target == null || source.getDevStatus() == null){
			listener.failed(new Exception("source and target can not be null."));
			return;
		}
		if(target.getDevStatus() == null || target.getDevStatus().getGroup() > 0){
			listener.failed(new Exception("target can not be Master"));
			return;
		}
		// The request is addressed to the source device, using its IP and security setting.
		RequestItem requestItem = new RequestItem.Builder()
				.ip(source.getDevStatus().getIP())
				.security(source.getDevStatus().getSecurity())
				.build();
		HttpApiClient httpApiClient = HttpApiClient.forItem(requestItem);
		String ip = target.getDevStatus().getIP();
		String uuid = target.getDevStatus().getUuid();
		// With target IP x and uuid u, the path appended to the base URL is
		// "multiroom:JoinGroup:IP=x:uuid=u".
		httpApiClient.get(HttpApiClient.buildBaseUrl(requestItem)+"multiroom:JoinGroup:IP="+ip+":uuid="+uuid, new DefaultResponseCallback() {
			@Override
			public void onSuccess(OkHttpResponseItem responseItem) {
				// A null response is treated as an error and routed through the onFailure below.
				if(responseItem == null){
					onFailure(new Exception("err"));
					return;
				}
				// Marks source as a slave locally, ahead of confirmation: group becomes 1, and
				// both master uuid and router are set to target's uuid.
				source.getDevStatus().setGroup(1);
				source.getDevStatus().setMaster_uuid(target.getDevStatus().getUuid());
				source.getDevStatus().setRouter(source.getDevStatus().getMaster_uuid());
				source.setPendSlave("slave");
				// 发现已经加入成功的设备开始轮询,看是否和预期状态一致
				startJoinPolling(source, target, listener);
			}

			@Override
			public void onFailure(Exception e) {
				if(listener != null) {
					listener.failed(e);
				}
			}
		});
	}
	
	/**
	 * Asks source to leave its group. A device with no status, or with group 0, counts as already
	 * out, so success is reported at once and no request is sent. The listener must be non-null on
	 * these early paths.
	 */
	public void leaveGroup(final DeviceItem source, final LPGroupListener listener){
		if(source == null){
			listener.failed(new Exception("source and target can not be null."));
			return;
		}
		if(source.getDevStatus() == null || source.getDevStatus().getGroup()==0){
			listener.success();
			return;
		}
		
		SdkLog.logInfo(SdkLog.TAG, "start leave group");
		RequestItem requestItem = new RequestItem.Builder()
				.ip(source.getDevStatus().getIP())
				.security(source.getDevStatus().getSecurity())
				.build();
		HttpApiClient httpApiClient = HttpApiClient.forItem(requestItem);
		// LeaveGroup takes no arguments and is sent to the leaving device itself.
		httpApiClient.get(HttpApiClient.buildBaseUrl(requestItem)+"multiroom:LeaveGroup", new DefaultResponseCallback() {
			@Override
			public void onSuccess(OkHttpResponseItem responseItem) {
				if(responseItem == null){
					onFailure(new Exception("err"));
					return;
				}
				SdkLog.logInfo(SdkLog.TAG, "leave group success & checkout status");
				// Clears the group state locally, marks the device "master" and re-adds it to the
				// device manager, then polls until the device itself reports group 0.
				source.getDevStatus().setGroup(0);
				source.getDevStatus().setRouter("");
				source.getDevStatus().setMaster_uuid("");
				source.setPendSlave("master");
				WiimuUpnpDeviceManager.me().addDeviceItem(source);
				startLeavePolling(source, listener);
			}

			@Override
			public void onFailure(Exception e) {
				SdkLog.logInfo(SdkLog.TAG, "leave group success failed:" + e.getLocalizedMessage());
				if(listener != null) {
					listener.failed(e);
				}
			}

		});
	}
	
	/**
	 * Kicks slave out of master's group. The command goes to the master and names the slave by its
	 * IP. Slave and both devices' statuses must be non-null, and the log lines reuse the
	 * leave-group text.
	 */
	public void kickSlave(final DeviceItem master, DeviceItem slave, final LPGroupListener listener){
		
		if(master == null){
			listener.failed(new Exception("source and target can not be null."));
			return;
		}
		
		SdkLog.logInfo(SdkLog.TAG, "start leave group");
		RequestItem requestItem = new RequestItem.Builder()
				.ip(master.getDevStatus().getIP())
				.security(master.getDevStatus().getSecurity())
				.build();
		HttpApiClient httpApiClient = HttpApiClient.forItem(requestItem);
		httpApiClient.get(HttpApiClient.buildBaseUrl(requestItem)+"multiroom:SlaveKickout:"+slave.getDevStatus().getIP(), new DefaultResponseCallback() {
			@Override
			public void onSuccess(OkHttpResponseItem responseItem) {
				if(responseItem == null){
					onFailure(new Exception("err"));
					return;
				}
				SdkLog.logInfo(SdkLog.TAG, "leave group success & checkout status");
				// On success the slave's cached state is reset as in leaveGroup, and the slave,
				// not the master, is polled for group 0.
				slave.getDevStatus().setGroup(0);
				slave.getDevStatus().setRouter("");
				slave.getDevStatus().setMaster_uuid("");
				slave.setPendSlave("master");
				WiimuUpnpDeviceManager.me().addDeviceItem(slave);
				startLeavePolling(slave, listener);
			}

			@Override
			public void onFailure(Exception e) {
				SdkLog.logInfo(SdkLog.TAG, "leave group success failed:" + e.getLocalizedMessage());
				if(listener != null) {
					listener.failed(e);
				}
			}

		});
	}
	
	/**
	 * Starts a JoinPoller stamped with the current time, which marks the start of its TIMEOUT_MS
	 * window.
	 */
	private void startJoinPolling(DeviceItem source, DeviceItem target, LPGroupListener listener){
		if(source == null || target == null){
			listener.failed(new Exception("source and target can not be null."));
			return;
		}
		long now = System.currentTimeMillis();
		workerThread = new Thread(new JoinPoller(this, now, listener, source, target));
		workerThread.start();
	}
	
	/**
	 * Starts a LeavePoller thread that watches only ditem, stamped with the current time.
	 */
	private void startLeavePolling(DeviceItem ditem, LPGroupListener listener){
		if(ditem == null){
			listener.failed(new Exception("source and target can not be null."));
			return;
		}
		long now = System.currentTimeMillis();
		workerThread = new Thread(new LeavePoller(this, now, listener, ditem));
		workerThread.start();
	}

}

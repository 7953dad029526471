/*
 * Runs the same loop as JoinPoller, but for leaving. It requests the device's status about once a
 * second until a LeaveStatusListener sets finished. Once TIMEOUT_MS has passed since startTime, it
 * logs a line and fails the listener with "time out".
 */
package com.zentalia.group;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.log.SdkLog;
import com.zentalia.request.ZentaliaRequestAction;

class LeavePoller implements Runnable{
	boolean finished;
	long startTime;
	LPGroupListener listener;
	DeviceItem source;
	GroupController controller;

	LeavePoller(GroupController controller, long startTime, LPGroupListener listener, DeviceItem source){
		this.controller = controller;
		this.startTime = startTime;
		this.listener = listener;
		this.source = source;
		this.finished = false;
	}


	@Override
	public void run() {
		while(!finished){
			if((System.currentTimeMillis() - startTime)>GroupController.TIMEOUT_MS){
				SdkLog.logInfo(SdkLog.TAG, "leave group success & checkout status timeout");
				if(listener != null){
					listener.failed(new Exception("time out"));
				}
				break;
			}
			
			ZentaliaRequestAction.getInstance().getDeviceStatus(source, new LeaveStatusListener(this));

			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}

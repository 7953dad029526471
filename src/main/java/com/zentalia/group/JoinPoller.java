/*
 * Polls the joining device's status about once a second on its own thread. It stops when a
 * JoinStatusListener sets finished, or when TIMEOUT_MS has passed since startTime, in which case
 * the listener gets a "time out" failure. Each round sends a new asynchronous status request
 * without waiting for the previous one, so several requests can be in flight at once.
 */
package com.zentalia.group;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.request.ZentaliaRequestAction;

class JoinPoller implements Runnable{
	
	long startTime;
	/**
	 * Set true by JoinStatusListener once the join is confirmed. The loop checks it before each
	 * round.
	 */
	boolean finished;
	LPGroupListener listener;
	DeviceItem source;
	DeviceItem target;
	GroupController controller;
	
	JoinPoller(GroupController controller, long startTime, LPGroupListener listener, DeviceItem source, DeviceItem target){
		this.controller = controller;
		this.startTime = startTime;
		this.listener = listener;
		this.source = source;
		this.target = target;
		this.finished = false;
	}

	@Override
	public void run() {
		while(!finished){
			if((System.currentTimeMillis() - startTime)>GroupController.TIMEOUT_MS){
				if(listener != null){
					listener.failed(new Exception("time out"));
				}
				break;
			}

			ZentaliaRequestAction.getInstance().getDeviceStatus(source, new JoinStatusListener(this));

			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Callback for group operations: success when the change is confirmed or not needed, failed with
 * the cause on bad input, a request error or a timeout.
 */
package com.zentalia.group;

public interface LPGroupListener {
	public void success();
	
	public void failed(Exception ex);
}

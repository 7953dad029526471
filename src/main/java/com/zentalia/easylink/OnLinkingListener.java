/*
 * Progress events from EasylinkSender: start, elapsed time, stop, timeout and send failure.
 */
package com.zentalia.easylink;

public interface OnLinkingListener {
	void onStart();
	void onSending(int elapsedMillis, int durationMillis);
	void onLinkCompleted(String hostApSsid, String hostApUuid);
	void onStop();
	void onTimeout();
	void onSendFailure(Exception e);
}

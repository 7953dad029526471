/*
 * Asks a device to join or leave a multiroom group by sending a command to the address and
 * security settings taken from that device's status, and reports the outcome through
 * LPGroupListener. joinGroup and leaveGroup validate their input, send the command, and hand the
 * result to JoinGroupCallback or LeaveGroupCallback. The async variants start a thread that runs
 * JoinGroupTask or LeaveGroupTask instead, passing this instance and the start time.
 */
package com.zentalia.group;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.network.RequestClient;
import com.zentalia.request.RequestConfig;

/**
 * Group
 */
public class LPGroup {
    /**
     * Static, so every instance shares it: 10 * 1000 = 10000 milliseconds.
     */
    static long timeoutMillis = 10 * 1000;
    /**
     * Holds only the thread started last; each async call overwrites it, and earlier threads keep
     * running without a reference.
     */
    Thread worker;
    /**
     * join group
     * @param deviceItem source
     * @param targetDeviceItem target
     * @param listener callback listener
     */
    final void joinGroupAsync(DeviceItem deviceItem, final DeviceItem targetDeviceItem, final LPGroupListener listener) {
        // Input errors go to the listener instead of being thrown, so the listener itself must not
        // be null.
        if (deviceItem == null || targetDeviceItem == null) {
            listener.failed(new Exception("source and target can not be null."));
            return;
        }
        // Captured before the thread starts, so the task can measure elapsed time from the moment
        // of the call.
        final long start = System.currentTimeMillis();
        worker = new Thread(new JoinGroupTask(this, start, listener, deviceItem, targetDeviceItem));
        worker.start();
    }

    /**
     * leave group
     * @param deviceItem source
     * @param listener callback listener
     */
    final void leaveGroupAsync(DeviceItem deviceItem, final LPGroupListener listener) {
        if (deviceItem == null) {
            listener.failed(new Exception("source and target can not be null."));
            return;
        }
        final long start = System.currentTimeMillis();
        worker = new Thread(new LeaveGroupTask(this, start, listener, deviceItem));
        worker.start();
    }


    /**
     * join group
     * @param deviceItem device
     * @param targetDeviceItem target device
     * @param listener callback listener
     */
    public void joinGroup(DeviceItem deviceItem, final DeviceItem targetDeviceItem, final LPGroupListener listener) {
        // The source status is required because its IP and security settings address the request.
        if (deviceItem == null || targetDeviceItem == null || deviceItem.getDevStatus() == null) {
            listener.failed(new Exception("source and target can not be null."));
            return;
        }
        // A target with group value above 0 is refused: group 1 fails here, and group 0 goes on to
        // send the command.
        if (targetDeviceItem.getDevStatus() == null || targetDeviceItem.getDevStatus().getGroup() > 0) {
            listener.failed(new Exception("target can not be Master"));
            return;
        }

        // The command goes to the source device, which is told which target to join.
        RequestConfig request = new RequestConfig.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        RequestClient client = RequestClient.getInstance(request);
        String targetIP = targetDeviceItem.getDevStatus().getIP();
        String uuid = targetDeviceItem.getDevStatus().getUuid();
        // Builds the base URL followed by multiroom:JoinGroup:IP=<target IP>:uuid=<target uuid>.
        client.request(RequestClient.getBaseUrl(request) + "multiroom:JoinGroup:IP=" + targetIP + ":uuid=" + uuid, new JoinGroupCallback(this, deviceItem, targetDeviceItem, listener));
    }

    /**
     * leave group
     * @param deviceItem device to leave
     * @param listener callback listener
     */
    public void leaveGroup(DeviceItem deviceItem, final LPGroupListener listener) {
        if (deviceItem == null) {
            listener.failed(new Exception("source and target can not be null."));
            return;
        }
        // A missing status or group 0 counts as not grouped, so success is reported without any
        // request.
        if (deviceItem.getDevStatus() == null || deviceItem.getDevStatus().getGroup() == 0) {
            listener.success();
            return;
        }

        RequestConfig request = new RequestConfig.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        RequestClient client = RequestClient.getInstance(request);

        // The command carries no group argument; it acts on the device's current group.
        String command = RequestClient.getBaseUrl(request) + "multiroom:LeaveGroup";
        client.request(command, new LeaveGroupCallback(this, deviceItem, listener));
    }

    /**
     * Validation failures reach failed synchronously on the caller's thread, before any request is
     * sent.
     */
    public interface LPGroupListener {
        /**
         * callback success
         */
        void success();

        /**
         * callback failed
         * @param e error
         */
        void failed(Exception e);
    }
}

/*
 * Connects to a speaker over BLE, hands it Wi-Fi credentials through the inherited bleManager,
 * then waits for the speaker to appear on the network. Both connect overloads stop scanning first;
 * the BluetoothDevice overload wraps the device and delegates to the LPBluetoothDevice overload.
 * When the BLE connection succeeds, startOnlineCheck polls the UPnP device list for the speaker's
 * uuid every 2 s. It reports onSuccess with the matching DeviceItem, or onFailed with code 4101
 * once more than 40 s have passed. The online check runs only when the callback is an
 * LPBLECallback; for any other callback type, BLE success produces no further report.
 */
package com.zentalia.ble.presenter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.ble.entity.LPBluetoothDevice;
import com.zentalia.ble.utils.BLELog;

import java.util.Timer;
import java.util.TimerTask;

public class BLESpeakerConnector extends LPBLEServiceManager {
    /**
     * 音响上线后的定时检测定时器
     */
    private Timer onlineTimer;

    public BLESpeakerConnector(Context context) {
        super(context);
    }

    /**
     * 定时查询设备列表（UPNP列表），判断音响是否上线
     */
    private void startOnlineCheck(final String uuid, final LPBLECallback callback) {
        // Cancels any earlier check first, so a second connect does not leave two pollers
        // reporting on one callback.
        if (onlineTimer != null) {
            onlineTimer.cancel();
            onlineTimer = null;
        }
        onlineTimer = new Timer();
        // Taken once before scheduling, so the 40 s limit counts from the start of the check, not
        // from each poll.
        final long startTime = System.currentTimeMillis();
        BLELog.i("LPBLEServiceManager", "speaker online check");
        onlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //如果超过40s还没上线，就认为超时
                if (System.currentTimeMillis() - startTime > 40 * 1000) {
                    BLELog.e("LPBLEServiceManager", "speaker online timeout!");
                    if (callback != null) {
                        callback.onFailed(4101, "speaker online timeout!");
                    }
                    // Cancels this task so no more polls or callbacks follow; onlineTimer keeps
                    // the Timer object until the next check replaces it.
                    this.cancel();
                    return;
                }
                //是否在设备列表中
                DeviceItem deviceItem = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(uuid);
                if (deviceItem != null) {
                    BLELog.i("LPBLEServiceManager", "speaker online successfully!");
                    if (callback != null) {
                        callback.onSuccess(deviceItem);
                    }
                    this.cancel();
                }
            }
        }, 0, 2 * 1000);

    }

    /**
     * 音响连接
     *
     * @param device               音响的BluetoothDevice
     * @param ssid                 wifi名字
     * @param password             wifi密码
     * @param connectionCallback callback
     */
    public void connect(final BluetoothDevice device, String ssid, String password, final BLEConnectionCallback connectionCallback) {
        stopScan();
        // The device's MAC address is used as its identification.
        LPBluetoothDevice lpdevice = new LPBluetoothDevice.Builder().setBluetoothDevice(device).setIdentification(device.getAddress()).build();
        connect(lpdevice, ssid, password, connectionCallback);
    }

    /**
     * 音响连接
     *
     * @param device               音响的LPBluetoothDevice
     * @param ssid                 wifi名字
     * @param password             wifi密码
     * @param connectionCallback callback
     */
    public void connect(LPBluetoothDevice device, String ssid, String password, final BLEConnectionCallback connectionCallback) {
        stopScan();
        // If bleManager is null, nothing is attempted and the callback is never called.
        if (bleManager != null) {
            bleManager.connectBLEDevice(device, ssid, password, new LPBLEConnectionListener() {
                @Override
                public void onFailed(int errcode, String errMsg) {
                    if (connectionCallback != null) {
                        connectionCallback.onFailed(errcode, errMsg);
                    }
                }

                @Override
                public void onSuccess(LPBluetoothDevice device) {
                    //连接成功，开始检测音响是否上线
                    String uuid = device.getUuid();
                    if (connectionCallback != null && connectionCallback instanceof LPBLECallback) {
                        // The uuid comes from the device returned by the BLE connection, not from
                        // the device passed in.
                        startOnlineCheck(uuid, (LPBLECallback) connectionCallback);
                    }

                }
            });
        }
    }
}

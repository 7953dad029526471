/*
 * Manages one BLE connection to a given device through FastBle. connect posts the connection to
 * the main thread. On success the manager resolves the configured service and characteristic and
 * creates a BleWriteManager for writes; then, on the worker Handler, it requests a larger MTU,
 * subscribes to notifications and finally tells the BLEGattListener. Notifications are parsed as
 * framed responses, reassembled across packets with ChunkAssembler, and the completed text goes to
 * every registered BLECharacteristicChangedListener. writeCommand encodes a command with
 * PacketCodec and queues it on the write session. Delayed steps are tagged with this manager, so
 * disconnect or a link drop cancels any that are still pending.
 */
package com.lp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.lp.ble.config.GattConfig;
import com.lp.ble.protocol.BleDeviceInfo;
import com.lp.ble.protocol.ChunkAssembler;
import com.lp.ble.protocol.PacketCodec;
import com.lp.ble.utils.BLEHexUtils;
import com.lp.ble.utils.BLELog;
import com.lp.ble.utils.BleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.clj.fastble.BleManager;

public class BLEServiceManager {

    /**
     * FastBle handle for the device, set by connect and cleared by disconnect; most operations
     * return early while it is null.
     */
    private BleDevice bleDevice;
    /**
     * Response still being reassembled from notification chunks. A new framed packet replaces it,
     * and a complete response resets it to null.
     */
    private ChunkAssembler pendingResponse;
    /**
     * Empty until resolveUuids succeeds. While empty, writeCommand fails, and enableNotification
     * and disableNotification do nothing.
     */
    private String serviceUuid = "";
    private String characteristicUuid = "";
    /**
     * Write queue for the current connection, released and replaced on each successful connect.
     */
    private BleWriteManager gattSession;
    /**
     * Single connection listener, replaced by connect and cleared on disconnect.
     */
    private BLEGattListener listener;
    private boolean connected = false;
    /**
     * Built from GattConfig.Builder defaults. A replacement set through setConfig takes effect at
     * the next successful connection, when resolveUuids reads it.
     */
    GattConfig config = new GattConfig.Builder().build();
    /**
     * Write chunk size in bytes: the ATT MTU minus its 3-byte header, never below 20.
     */
    private int mtu = 20;
    private BleDeviceInfo device;
    /**
     * Guarded by synchronizing on the list itself; the same listener may appear more than once.
     */
    private ArrayList<BLECharacteristicChangedListener> listeners = new ArrayList<>();

    public BleDeviceInfo getDevice() {
        return device;
    }

    /**
     * Reports FastBle's view of the link, and false while connect has not yet set bleDevice.
     */
    public boolean isConnected() {
        if (bleDevice != null && device != null) {
            return BleManager.getInstance().isConnected(bleDevice);
        }
        return false;
    }

    private String getLogPrefix() {
        if (device == null) {
            return "";
        }
        return "[" + device.getDevice().getName() + "] ";
    }


    public BLEServiceManager(BleDeviceInfo device) {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        this.device = device;
    }

    /**
     * Copies the list under the lock so listeners are called outside it and can add or remove
     * listeners during dispatch; returns null when the list is empty.
     */
    private Object[] getListenersSnapshot() {
        synchronized (listeners) {
            return listeners.size() > 0 ? listeners.toArray() : null;
        }
    }

    private void connectDevice() {
        if (bleDevice == null) return;
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            // Failures are counted across retries of this callback. addAndGet returns 1, 2 and 3
            // for the first three failures, each of which schedules a reconnect 500 ms later; it
            // returns 4 for the next failure, which goes to listener.onConnectFail instead.
            private static final int MAX_CONNECT_RETRIES = 3;
            AtomicInteger failCount = new AtomicInteger(0);

            @Override
            public void onStartConnect() {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onStartConnect");
                connected = false;
                if (listener != null) {
                    listener.onStartConnect();
                }
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onConnectFail:" + exception.getDescription());
                connected = false;
                if(failCount.addAndGet(1) <= MAX_CONNECT_RETRIES) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onConnectFail recononect to remote device");
                            // Reuses this same callback so failCount keeps counting across
                            // retries.
                            BleManager.getInstance().connect(device, asCallback());
                        }
                    }, 500);
                }else{
                    BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "BLE connection failed");
                    if (listener != null) {
                        listener.onConnectFail(new Exception(exception.getDescription()));
                    }
                }

            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onConnectSuccess:" + status);
                connected = true;
                // 解析 service 和 characteristic
                if (!resolveUuids(gatt)) {
                    // On failure resolveUuids has already reported onFailed to the listener, so
                    // nothing further is scheduled.
                    return;
                }
                // Drops the write queue left from an earlier connection before binding a new one
                // to this device and the resolved UUIDs.
                if(gattSession != null){
                    gattSession.release();
                }
                gattSession = new BleWriteManager(device,serviceUuid,characteristicUuid);
                // The three steps run 500 ms apart on the worker thread, so the MTU request and
                // the notification subscription are issued before the listener hears
                // onConnectSuccess. A disconnect in between cancels whatever has not run yet.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestMtu(device);
                    }
                }, 500);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(device);
                    }
                }, 1000);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnectSuccess(gatt, status);
                        }
                    }
                }, 1500);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onDisConnected isActiveDisConnected:" + isActiveDisConnected + "  status:" + status);
                connected = false;
                // Captured first because clearGattListener nulls the field before the listener is
                // told.
                BLEGattListener currentListener = listener;
                releaseGatt();
                removePendingCallbacks();
                clearGattListener();
                // Runs while serviceUuid and characteristicUuid still hold the values resolved for
                // this connection.
                disableNotification(device);
                if (currentListener != null) {
                    currentListener.onDisConnected(isActiveDisConnected, gatt, status);
                }
            }

            private BleGattCallback asCallback() {
                return this;
            }
        });
    }

    private void releaseGatt() {
        if (gattSession != null) {
            gattSession.release();
        }
    }

    private void removePendingCallbacks() {
        Handler handler = BLEManager.getInstance().getWorkHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(this);
        }
    }

    private void clearGattListener() {
        this.listener = null;
    }

    /**
     * Log text: the configured service UUID, then in brackets the UUIDs the device offers, or a
     * note that it offers none.
     */
    private String describeServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        List<BluetoothGattService> serviceList = gatt.getServices();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(config.getServiceUuid() + "    [");
        if (serviceList != null && serviceList.size() > 0) {
            for (BluetoothGattService service : serviceList) {
                stringBuffer.append(service.getUuid() + "  ");
            }
            stringBuffer.append("]");
        } else {
            stringBuffer.append("service is empty");
        }
        return stringBuffer.toString();
    }

    /**
     * need mtu > 23
     */
    private void requestMtu(BleDevice device) {
        if(device == null) return;
        // Asks for 512; the device may grant less, which is reported through onMtuChanged. A
        // failure is only logged and leaves the 20-byte chunk size in place.
        BleManager.getInstance().setMtu(device,512, new BleMtuChangedCallback() {

            @Override
            public void onSetMTUFailure(BleException exception) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onSetMTUFailure:" + exception.getDescription());
            }

            @Override
            public void onMtuChanged(int mtu) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onMtuChanged:" + mtu);
                // For example, a granted MTU of 185 gives 182-byte chunks, 23 gives 20, and
                // anything smaller is also raised to 20.
                int resolvedMtu = mtu - 3;
                BLEServiceManager.this.mtu = resolvedMtu > 20 ? resolvedMtu : 20;
                // Makes FastBle split long writes into chunks of this size.
                BleManager.getInstance().setSplitWriteNum(BLEServiceManager.this.mtu);
            }
        });
    }

    /**
     * Gatt断开
     */
    public void disconnect() {
        // Teardown order: release queued writes, cancel delayed connect steps, drop the listener,
        // stop notifications, then disconnect. Because the listener is cleared before FastBle
        // reports the disconnect, onDisConnected finds no listener to call.
        releaseGatt();
        removePendingCallbacks();
        clearGattListener();
        if (bleDevice != null) {
            disableNotification(bleDevice);
            BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + "disConnect");
            BleManager.getInstance().disconnect(bleDevice);
            bleDevice = null;
        }
    }

    private void enableNotification(BleDevice device) {
        if(device == null) return;
        // Skips when the UUIDs were never resolved, for example after resolveUuids failed.
        if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) return;
        BleManager.getInstance().notify(device, serviceUuid, characteristicUuid, new BleNotifyCallback() {
            @Override
            public void onNotifyFailure(BleException exception) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onNotifyFailure:" + exception.getDescription());
            }

            @Override
            public void onNotifySuccess() {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onNotifySuccess");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onCharacteristicChanged:" + BLEHexUtils.toHexString(data));
                // Each raw notification is parsed and reassembled here.
                onDataReceived(data);
            }
        });
    }

    /**
     * 移除特征通知监听
     */
    public void removeCharacteristicChangedListener(BLECharacteristicChangedListener listener) {
        synchronized (listeners) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // stays registered once.
            listeners.remove(listener);
        }
    }

    /**
     * 添加Gatt监听
     *
     * @param gattListener
     */
    public void connect(BLEGattListener gattListener) {
        // Throws if BLEManager.init has not run, since the context and the main Handler come from
        // there.
        if(BLEManager.getInstance().getContext() == null){
            throw new RuntimeException("not call LPBLEManager.getInstance().init()");
        }
        if(getDevice() == null){
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "mBluetoothDevice null");
            return;
        }
        // Code 4103 is reported when FastBle cannot wrap the Android device.
        final BleDevice bleDevice = BleManager.getInstance().convertBleDevice(getDevice().getDevice());
        if(bleDevice == null){
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "convertBleDevice is null, return.");
            if(gattListener!=null)gattListener.onFailed(4103, "convertBleDevice null, return.");
            return;
        }

        this.bleDevice = bleDevice;
        // Replaces any earlier listener. connectDevice runs on the main thread, and its callbacks
        // read this field later.
        this.listener = gattListener;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        });
    }

    public void setConfig(GattConfig config) {
        // Null is ignored, keeping the previous config.
        if (config != null) {
            this.config = config;
        }
    }

    /**
     * 解析 service 和 characteristic
     *
     * @param gatt 蓝牙服务服务
     * @return
     */
    private boolean resolveUuids(BluetoothGatt gatt) {
        // Cleared first so that a failed lookup leaves both empty, which disables notifications
        // and writes until a later connection resolves them.
        serviceUuid = "";
        characteristicUuid = "";
        // UUID.fromString throws IllegalArgumentException if the configured string is not a valid
        // UUID.
        BluetoothGattService service = gatt.getService(UUID.fromString(config.getServiceUuid()));
        if (service == null) {
            BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + describeServices(gatt));
            BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "service == null, return;");
            // Code 4099 means the configured service is missing; 4100 below means the
            // characteristic is missing from that service.
            if (listener!=null) listener.onFailed(4099, "service == null");
            return false;
        }
        serviceUuid = service.getUuid().toString();
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(config.getCharacteristicUuid()));
        if (characteristic == null) {
            BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + describeCharacteristics(service));

            BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "characteristic == null, return;");
            if (listener!=null) listener.onFailed(4100, "characteristic == null");
            return false;
        }

        characteristicUuid = characteristic.getUuid().toString();
        return true;
    }

    /**
     * Same log format as describeServices, listing the characteristics of one service.
     */
    private String describeCharacteristics(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(config.getCharacteristicUuid() + "    [");
        if (characteristics != null && characteristics.size() > 0) {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                stringBuffer.append(characteristic.getUuid() + "  ");
            }
            stringBuffer.append("]");
        } else {
            stringBuffer.append("characteristic is empty");
        }
        return stringBuffer.toString();
    }

    /**
     * disableNotification
     *
     * @param device
     */
    private void disableNotification(BleDevice device) {
        if(device == null) return;
        if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) return;
        BleManager.getInstance().stopNotify(device, serviceUuid, characteristicUuid);
    }

    /**
     * @param responses
     * 扩展响应包: magic 2B | cmd 2B | seq 2B | response 2B | totalPacket 2B | packLen 2B | data
     * <p>
     * 普通响应包: magic 2B | seq 2B | packLen 2B | data
     * <p>
     * 不以 magic 开头的数据是上一个响应包的后续数据
     */
    private void onDataReceived(byte[] responses) {
        // Bytes 0-1 are read as the magic and bytes 2-3 as a little-endian command; in plain
        // packets those same two bytes are the sequence.
        byte[] magicBytes2B = BleUtils.copyRange(responses, 0, 2);
        byte[] cmdBytes2B = BleUtils.copyRange(responses, 2, 2);
        int cmd = BleUtils.bytesToIntLittleEndian(cmdBytes2B);
        int magic = BleUtils.bytesToIntLittleEndian(magicBytes2B);
        // magic 0x4C50, extended response command 0x8000
        if (magic == PacketCodec.HEADER_MAGIC && cmd == PacketCodec.CODE_EXTENDED_RESPONSE) {
            // Shorter than the 12-byte extended header: the packet is dropped and any pending
            // response is left as it was.
            if (responses.length < 12) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "response command format error! return.");
                return;
            }
            byte[] seqBytes2B = BleUtils.copyRange(responses, 4, 2);
            byte[] responseBytes2B = BleUtils.copyRange(responses, 6, 2);
            byte[] bytesTotalPacket2B = BleUtils.copyRange(responses, 8, 2);
            byte[] packLenBytes2B = BleUtils.copyRange(responses, 10, 2);
            BleUtils.bytesToIntLittleEndian(seqBytes2B);
            int responseCode = BleUtils.bytesToIntLittleEndian(responseBytes2B);
            int totalPacket = BleUtils.bytesToIntLittleEndian(bytesTotalPacket2B);
            int totalLength = BleUtils.bytesToIntLittleEndian(packLenBytes2B);
            // Everything after the 12-byte header is the first chunk; for example, a 20-byte
            // notification carries 8 data bytes here.
            byte[] data = BleUtils.copyRange(responses, 12, responses.length - 12);
            // Any unfinished earlier response is discarded in favour of this one.
            pendingResponse = new ChunkAssembler.Builder(totalPacket, responseCode, totalLength).build();
            pendingResponse.append(data);
            // When the first chunk already completes the response, listeners get the text at once
            // and no continuation is expected.
            if (pendingResponse != null && pendingResponse.toStringIfComplete() != null) {
                notifyListeners(pendingResponse.getSequence(), pendingResponse.toStringIfComplete());
                pendingResponse = null;
            }
        } else if (magic == PacketCodec.HEADER_MAGIC) {
            if (responses.length < 6) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "response command format error! return.");
                return;
            }
            // Plain packets carry the sequence in bytes 2-3, the length in bytes 4-5 and data from
            // offset 6, and have no packet count, so 0 is passed.
            int seq = BleUtils.bytesToIntLittleEndian(cmdBytes2B);
            byte[] packLenBytes2B = BleUtils.copyRange(responses, 4, 2);
            int totalLength = BleUtils.bytesToIntLittleEndian(packLenBytes2B);
            byte[] data = BleUtils.copyRange(responses, 6, responses.length - 6);
            pendingResponse = new ChunkAssembler.Builder(0, seq, totalLength).build();
            pendingResponse.append(data);
            if (pendingResponse != null && pendingResponse.toStringIfComplete() != null) {
                notifyListeners(pendingResponse.getSequence(), pendingResponse.toStringIfComplete());
                pendingResponse = null;
            }
        } else {
            // A packet without the magic continues the pending response; if nothing is pending, it
            // is dropped.
            if (pendingResponse == null) {
                BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "dataReceived mBleResponse is null");
                return;
            }
            pendingResponse.append(responses);
            if (pendingResponse != null && pendingResponse.toStringIfComplete() != null) {
                notifyListeners(pendingResponse.getSequence(), pendingResponse.toStringIfComplete());
                pendingResponse = null;
            }
        }
    }

    private String formatResponseCode(int responseCode) {
        // %4x pads with spaces, which are then turned into zeros: 0x12 becomes "0x0012" and 0x8000
        // stays "0x8000".
        return String.format("0x%4x", responseCode).replace(" ", "0");
    }

    private void notifyListeners(int responseCode, String ret) {
        BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "onCharacteristicChanged responsedCode:" + formatResponseCode(responseCode) + "     result:" + ret);
        // Each listener is called in registration order, on the thread that delivered the
        // notification.
        Object[] snapshot = getListenersSnapshot();
        if (snapshot != null) {
            for (int i = 0; i < snapshot.length; i++) {
                ((BLECharacteristicChangedListener) snapshot[i]).onCharacteristicChanged(responseCode, ret);
            }
        }
    }

    /**
     * 注册特征通知监听
     */
    public void addCharacteristicChangedListener(BLECharacteristicChangedListener listener) {
        synchronized (listeners) {
            // There is no duplicate check, so adding the same listener twice makes it receive
            // every response twice.
            listeners.add(listener);
        }
    }

    /**
     *
     * @param commandCode
     *            命令
     * @param content
     *            内容
     */
    public void writeCommand(int commandCode, String content, BLEWriteListener l) {
        // Fails fast through l when there is no device, the link is down or the UUIDs were not
        // resolved; l may be null.
        if (bleDevice == null ||!isConnected() || TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "writeCommand return");
            if (l != null) l.onWriteFailure(new Exception("writeCommand return"));
            return;
        }
        // A null encoding is reported to l as a command error.
        byte[] cmd = PacketCodec.encodePacket(commandCode, content);
        if (cmd == null) {
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "cmd error: " + commandCode + "  " + content);
            if (l != null) l.onWriteFailure(new Exception("cmd error: " + commandCode));
            return;
        }
        BLELog.logInfo(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "writeCmd code: " + formatResponseCode(commandCode) + "  cmd:" + content + "  command length: " + cmd.length + "  command to hex: " + BLEHexUtils.toHexString(cmd));
        if (gattSession != null) {
            // Queued on the current connection's write session; without a session, l is told of
            // the failure.
            gattSession.enqueueWrite(cmd, l);
        } else if (l != null) {
            l.onWriteFailure(new Exception("no gatt session"));
        }
    }

    /**
     * Runs the task on the main looper; the task is dropped with a log if BLEManager.init has not
     * created the main Handler.
     */
    private void postToMainThread(final Runnable runnable) {
        if (runnable == null) return;
        Handler mainHandler = BLEManager.getInstance().getMainHandler();
        if (mainHandler == null) {
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "mainHandler is null, return.");
            return;
        }
        mainHandler.post(runnable);
    }

    private void postDelayed(final Runnable runnable, long delay) {
        if (runnable == null) return;
        Handler handler = BLEManager.getInstance().getWorkHandler();
        if (handler == null) {
            BLELog.logError(BLEManager.LOG_TAG, BLEManager.getThreadTag() + getLogPrefix() + "handler is null, return.");
            return;
        }
        // Uses this manager as the token so that removePendingCallbacks cancels only this
        // manager's delayed steps. The worker Handler is created asynchronously after init, so a
        // call made before it exists is dropped.
        handler.postAtTime(runnable, this, SystemClock.uptimeMillis() + delay);
    }


}

/*
 * Stand-in for FastBle (com.clj.fastble, not served): written from this project's callers, only the members they use.
 * It does the work over Android's own Bluetooth classes: BluetoothLeScanner for scans, BluetoothGatt for connections
 * (connect, then service discovery), MTU, notifications (the 0x2902 descriptor), split writes and disconnects.
 * Every callback is delivered on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance holds all state, and init must run before any other call, since the
 * context and the main-thread handler it sets are used by every later call. At most one Scan runs
 * at a time, held in the scan field until it finishes. Each device's connection is a Link, stored
 * by MAC address, and the Link itself receives the GATT events for that connection. A Link holds
 * at most one Write in progress, and starting a new write replaces it, so the older one's
 * remaining packets are no longer sent. Results reach the app's callbacks through onMain, which
 * posts them to the main looper.
 */
@SuppressWarnings({"deprecation", "MissingPermission"})
public class BleManager {
    /** The client characteristic configuration descriptor, which turns a characteristic's notifications on and off. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler mainHandler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private int splitWriteNum = 20;
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private boolean isBluetoothOn() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    private void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return device == null ? null : new BleDevice(device);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Scanning

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) scanRule = config;
    }

    /** Scans until the rule's timeout or cancelScan; each device is reported once, then the list of all found. */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBluetoothOn() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null || scan != null) {
            onMain(() -> callback.onScanStarted(false));
            return;
        }
        scan = new Scan(scanner, callback);
        scan.start();
    }

    public void cancelScan() {
        if (scan != null) scan.finish();
    }

    private class Scan extends ScanCallback {
        private final BluetoothLeScanner scanner;
        private final BleScanCallback callback;
        private final Map<String, BleDevice> found = new LinkedHashMap<>();
        private final Runnable timeout = this::finish;

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        void start() {
            List<ScanFilter> filters = new ArrayList<>();
            if (scanRule.getServiceUuids() != null) {
                for (UUID uuid : scanRule.getServiceUuids()) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                }
            }
            scanner.startScan(filters, new ScanSettings.Builder().build(), this);
            onMain(() -> callback.onScanStarted(true));
            mainHandler.postDelayed(timeout, scanRule.getScanTimeOut());
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record);
            onMain(() -> {
                if (scan != this || found.containsKey(device.getMac())) return;
                found.put(device.getMac(), device);
                callback.onScanning(device);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            finish();
        }

        void finish() {
            if (scan != this) return;
            scan = null;
            mainHandler.removeCallbacks(timeout);
            if (isBluetoothOn()) scanner.stopScan(this);
            List<BleDevice> list = new ArrayList<>(found.values());
            onMain(() -> callback.onScanFinished(list));
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Connections

    /** Connects, then discovers the services; onConnectSuccess comes once both are done. */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Link link = new Link(bleDevice, callback);
        Link old = links.put(bleDevice.getMac(), link);
        if (old != null && old.gatt != null) old.gatt.close();
        onMain(callback::onStartConnect);
        BluetoothGatt gatt = isBluetoothOn()
                ? bleDevice.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE) : null;
        if (gatt == null) {
            links.remove(bleDevice.getMac(), link);
            onMain(() -> callback.onConnectFail(bleDevice, new OtherException("Bluetooth is off or connectGatt failed")));
        } else if (link.gatt == null) {
            link.gatt = gatt;
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link != null && link.connected;
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link == null || link.gatt == null) return;
        link.activeDisconnect = true;
        if (link.connected) {
            link.gatt.disconnect();
        } else {
            links.remove(bleDevice.getMac(), link);
            link.gatt.close();
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Link link = connectedLink(bleDevice);
        if (link == null) {
            onMain(() -> callback.onSetMTUFailure(new OtherException("not connected")));
            return;
        }
        link.mtuCallback = callback;
        if (!link.gatt.requestMtu(mtu)) {
            link.mtuCallback = null;
            onMain(() -> callback.onSetMTUFailure(new OtherException("requestMtu refused")));
        }
    }

    /** The packet size of split writes: the MTU less the 3-byte ATT header. */
    public void setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
    }

    /** Turns notifications on (locally and in the device's 0x2902 descriptor); each one then reaches the callback. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        String error = characteristic == null ? "characteristic not found" : descriptor == null ? "no 0x2902 descriptor"
                : !link.gatt.setCharacteristicNotification(characteristic, true) ? "setCharacteristicNotification refused" : null;
        if (error == null) {
            link.notifyCallbacks.put(characteristic.getUuid(), callback);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!link.gatt.writeDescriptor(descriptor)) {
                link.notifyCallbacks.remove(characteristic.getUuid());
                error = "writeDescriptor refused";
            }
        }
        if (error != null) {
            BleException exception = new OtherException(error);
            onMain(() -> callback.onNotifyFailure(exception));
        }
    }

    public void stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || link.notifyCallbacks.remove(characteristic.getUuid()) == null) return;
        link.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes data to the characteristic; with split, in packets of the split size, each sent once the previous one is
     * written (with sendNext, interval ms after it).
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, boolean split,
                      boolean sendNext, long interval, BleWriteCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, characteristicUuid);
        if (data == null || data.length == 0 || characteristic == null) {
            BleException exception = new OtherException(characteristic == null ? "not connected or characteristic not found" : "data is empty");
            onMain(() -> callback.onWriteFailure(exception));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        int size = split ? splitWriteNum : data.length;
        for (int from = 0; from < data.length; from += size) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + size)));
        }
        link.write = new Write(link, characteristic, packets, sendNext ? interval : -1, callback);
        link.write.next();
    }

    private Link connectedLink(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link != null && link.connected ? link : null;
    }

    private class Write {
        final Link link;
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final long interval;
        final BleWriteCallback callback;
        int written;

        Write(Link link, BluetoothGattCharacteristic characteristic, List<byte[]> packets, long interval, BleWriteCallback callback) {
            this.link = link;
            this.characteristic = characteristic;
            this.packets = packets;
            this.interval = interval;
            this.callback = callback;
        }

        void next() {
            if (link.write != this) return;
            characteristic.setValue(packets.get(written));
            if (!link.gatt.writeCharacteristic(characteristic)) fail("writeCharacteristic refused");
        }

        void written(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("write failed, gatt status " + status);
                return;
            }
            byte[] packet = packets.get(written);
            int current = ++written;
            onMain(() -> callback.onWriteSuccess(current, packets.size(), packet));
            if (current == packets.size()) {
                link.write = null;
            } else if (interval >= 0) {
                mainHandler.postDelayed(this::next, interval);
            } else {
                next();
            }
        }

        void fail(String description) {
            if (link.write == this) link.write = null;
            BleException exception = new OtherException(description);
            onMain(() -> callback.onWriteFailure(exception));
        }
    }

    /** One device's GATT connection and what is waiting on it. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean activeDisconnect;
        volatile BleMtuChangedCallback mtuCallback;
        volatile Write write;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) ended(gatt, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                ended(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                ended(gatt, status);
                return;
            }
            connected = true;
            onMain(() -> callback.onConnectSuccess(device, gatt, status));
        }

        /** The link is gone: a drop or disconnect once connected, else a failed connection attempt. */
        private void ended(BluetoothGatt gatt, int status) {
            boolean wasConnected = connected;
            connected = false;
            links.remove(device.getMac(), this);
            gatt.close();
            Write pending = write;
            if (pending != null) pending.fail("disconnected");
            if (wasConnected) {
                onMain(() -> callback.onDisConnected(activeDisconnect, device, gatt, status));
            } else {
                onMain(() -> callback.onConnectFail(device, new OtherException("connection failed, gatt status " + status)));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback mtuCallback = this.mtuCallback;
            this.mtuCallback = null;
            if (mtuCallback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onMain(() -> mtuCallback.onMtuChanged(mtu));
            } else {
                onMain(() -> mtuCallback.onSetMTUFailure(new OtherException("mtu change failed, gatt status " + status)));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (!CLIENT_CONFIG.equals(descriptor.getUuid())
                    || !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
            if (notifyCallback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onMain(notifyCallback::onNotifySuccess);
            } else {
                notifyCallbacks.remove(uuid);
                onMain(() -> notifyCallback.onNotifyFailure(new OtherException("descriptor write failed, gatt status " + status)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Write pending = write;
            if (pending != null && pending.characteristic.getUuid().equals(characteristic.getUuid())) pending.written(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback == null || value == null) return;
            byte[] data = value.clone();
            onMain(() -> notifyCallback.onCharacteristicChanged(data));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }
}

/*
 * Runs Bluetooth LE scans through one shared instance and turns each advertisement into a
 * BleDeviceInfo for a single listener. startScan picks one of three paths: the FastBle library
 * when the ScanConfig is enabled, BluetoothLeScanner on API 21 and up, or
 * BluetoothAdapter.startLeScan below that. stopScan makes the same choice, so the config must not
 * switch paths between a start and its stop. All three kinds of callback feed notifyScanResult,
 * which parses the scan record, drops invalid or filtered devices and forwards the rest. The
 * scanning flag makes repeated starts and stops do nothing, and the library's finish callback and
 * the platform's failure callback also clear it.
 */
package com.lp.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.lp.ble.config.DeviceFilter;
import com.lp.ble.config.ScanConfig;
import com.lp.ble.protocol.BleDeviceInfo;
import com.lp.ble.utils.BLEHexUtils;
import com.lp.ble.utils.BLELog;
import com.lp.ble.utils.BleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ble 扫描结果 管理器
 */
public class BLEScanManager {
    private static final String TAG = "LPBLEServiceManager";
    /**
     * Created eagerly; getInstance hands it out only after BLEManager has a context.
     */
    private static final BLEScanManager INSTANCE = new BLEScanManager();
    /**
     * True from startScan until stopScan, a library finish or a platform scan failure; both
     * startScan and stopScan read it before doing anything.
     */
    private boolean scanning;
    /**
     * Receives the results of whichever scan is running; each startScan that passes the Bluetooth
     * state check replaces it, even while a scan is already running.
     */
    private BLEScanListener listener;
    private DeviceFilter deviceFilter;
    private ScanConfig scanConfig;

    /**
     * Created lazily on first start and set back to null on stop, so a stop that finds no callback
     * does nothing and sends no finish event.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback;

    private BLEScanManager() {
        scanConfig = new ScanConfig.Builder().build();
        // The default filter accepts only devices whose platform value is 64 and rejects null,
        // until setDeviceFilter supplies another.
        deviceFilter = new DeviceFilter() {
            @Override
            public boolean match(BleDeviceInfo bleDeviceInfo) {
                if (bleDeviceInfo == null) {
                    return false;
                }
                if (bleDeviceInfo.getPlatform() == 64) {
                    return true;
                }
                return false;
            }
        };
    }

    public static BLEScanManager getInstance() {
        // Throws when BLEManager has no context yet, because every platform path gets the
        // Bluetooth system service from that context.
        if (BLEManager.getInstance().getContext() == null) {
            throw new RuntimeException("not call LPBLEManager.getInstance().init()");
        }
        return INSTANCE;
    }

    /**
     * 设置scan config
     */
    public void setScanConfig(ScanConfig scanConfig) {
        // A null argument is ignored and the previous config stays, so scanConfig is never null
        // for the start and stop paths.
        if (scanConfig == null) {
            // 扫描配置不能为空
            return;
        }
        this.scanConfig = scanConfig;
    }

    public void setDeviceFilter(DeviceFilter deviceFilter) {
        // A null argument is ignored, which lets notifyScanResult call match without a null check.
        if (deviceFilter == null) {
            // 过滤器不能为null
            return;
        }
        this.deviceFilter = deviceFilter;
    }

    /**
     * 开始扫描
     */
    public void startScan(BLEScanListener listener) {

        // 检查蓝牙状态
        BLEManager bleManager = BLEManager.getInstance();
        int state = bleManager.checkBluetoothState();
        // Any positive state from BLEManager ends the call here, before the listener is stored or
        // the flag is set, and no callback is made.
        if (state > 0) {
            return;
        }

        // Stored before the scanning check, so a second call during a scan moves the running
        // scan's results to the new listener.
        this.listener = listener;

        // 如果已经开始扫描，就直接返回
        if (scanning) {
            return;
        }

        BLELog.logInfo(TAG, BLEManager.getThreadTag() + "start BLE Scan");

        // Set before any platform call. The early returns in startLegacyScan and startLollipopScan
        // leave it true, so stopScan must run before another start does anything.
        scanning = true;

        if (scanConfig.isEnabled()) {
            // The largest int timeout keeps the library scan running until cancelScan. A non-empty
            // tag must parse as a UUID, because UUID.fromString throws IllegalArgumentException
            // otherwise.
            BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder().setScanTimeOut(Integer.MAX_VALUE);
            if (!TextUtils.isEmpty(scanConfig.getTag())) {
                builder.setServiceUuids(new UUID[]{UUID.fromString(scanConfig.getTag())});
            }

            // The rule is installed before scan so that this run uses the service UUID filter.
            BleManager.getInstance().initScanRule(builder.build());
            BleManager.getInstance().scan(createScanListener());
            return;
        }

        // API 21 and above use BluetoothLeScanner; older devices fall back to the adapter's
        // LeScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startLollipopScan();
        } else {
            startLegacyScan();
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        if (!scanning) {
            // 已经停止扫描
            return;
        }

        BLELog.logInfo(TAG, BLEManager.getThreadTag() + "stop BLE Scan");

        // Cleared first, so it reads false even when the stop path below returns early on a
        // missing manager, adapter or scanner.
        scanning = false;

        // Must take the branch that startScan took, because each path stops only the kind of scan
        // it started.
        if (scanConfig.isEnabled()) {
            BleManager.getInstance().cancelScan();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopLollipopScan();
        } else {
            stopLegacyScan();
        }
    }

    /**
     * <5.0的SDK中的扫描
     */
    private void startLegacyScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) BLEManager.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothManager null");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothAdapter null");
            return;
        }

        // Reused by later scans until stopLegacyScan clears it.
        if (leScanCallback == null) {
            leScanCallback = createLeScanCallback();
        }

        // Null means no service UUID filter, so every advertising device is reported.
        UUID[] scanTags = null;

        if (!TextUtils.isEmpty(scanConfig.getTag())) {
            scanTags = new UUID[]{UUID.fromString(scanConfig.getTag())};
        }

        bluetoothAdapter.startLeScan(scanTags, leScanCallback);
    }

    /**
     * >=5.0的SDK中的扫描
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) BLEManager.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothManager null");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothAdapter null");
            return;
        }

        // getBluetoothLeScanner returns null while Bluetooth is off, so this also catches a radio
        // that was turned off after the state check.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothLeScanner null");
            return;
        }

        if (scanCallback == null) {
            scanCallback = createScanCallback();
        }

        BLELog.logInfo(TAG, BLEManager.getThreadTag() + "BleScanConfig.SCAN_MODE " + scanConfig.getScanMode());

        // Filters come from the optional tag and the mode from ScanConfig; the same callback
        // instance is needed later to stop the scan.
        bluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
    }

    /**
     * <5.0的sdk，停止扫描
     */
    private void stopLegacyScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) BLEManager.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothManager null");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothAdapter null");
            return;
        }

        // The finish event fires only when a legacy callback is held, and startLegacyScan creates
        // one just before it starts scanning.
        if (leScanCallback != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            // Cleared so that the next startLegacyScan builds a new callback.
            leScanCallback = null;

            if (listener != null) {
                listener.onScanFinished();
            }
        }
    }

    /**
     * >=5.0的sdk 停止扫描
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopLollipopScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) BLEManager.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothManager null");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothAdapter null");
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            BLELog.logError(TAG, BLEManager.getThreadTag() + "bluetoothLeScanner null");
            return;
        }

        // Same rule as the legacy stop: the listener hears nothing unless a callback is held.
        if (scanCallback != null) {
            bluetoothLeScanner.stopScan(scanCallback);
            scanCallback = null;

            if (listener != null) {
                listener.onScanFinished();
            }
        }
    }

    /**
     * 构造SDK>=21的过滤器
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> buildScanFilters() {
        // Holds one filter at most; an empty list lets the platform report every device.
        List<ScanFilter> result = new ArrayList<>();

        // 设置扫描tag
        if (!TextUtils.isEmpty(scanConfig.getTag())) {
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(scanConfig.getTag())))
                    .build();
            result.add(scanFilter);
        }

        return result;
    }

    /**
     * 构造sdk>=21的配置器
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        // 设置扫描模式
        builder.setScanMode(scanConfig.getScanMode());

        return builder.build();
    }

    /**
     * 通告扫描结果
     */
    private void notifyScanResult(String action, BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every record is logged as hex before filtering, including records that are dropped
        // later.
        BLELog.logInfo(TAG, "scanResult:" + BLEHexUtils.toHexString(scanRecord));
        byte[] manufacturerData = BleUtils.parseManufacturerData(scanRecord);
        String deviceName = BleUtils.parseServiceData(scanRecord);

        // The MAC address is stored as the advertised name, the manufacturer bytes as raw data and
        // the parsed service data as the device name; isValid and the filter judge these fields.
        BleDeviceInfo deviceInfo = new BleDeviceInfo.Builder()
                .setDevice(device)
                .setAdvertisedName(device.getAddress())
                .setRawData(manufacturerData)
                .setDeviceName(deviceName)
                .build();

        // Both checks must pass; with the default filter this means a valid record whose platform
        // value is 64.
        if (!deviceInfo.isValid() || !deviceFilter.match(deviceInfo)) {
            // 广播无效或者过滤器没过
            return;
        }

        BLELog.logInfo(TAG, BLEManager.getThreadTag() + action + "  address: " + device.getAddress() + ", name: " + device.getName() + ", rssi: " + rssi);

        // If startScan was given no listener, results are still parsed and filtered but then
        // dropped.
        if (listener != null) {
            listener.onScanResult(deviceInfo);
        }
    }

    /**
     * 创建 < sdk 5.0的scan 回调
     */
    private BluetoothAdapter.LeScanCallback createLeScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                notifyScanResult("onLeScan", device, rssi, scanRecord);
            }
        };
    }

    /**
     * 创建sdk >=5.0的scan 回调
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result with no record is passed on as null bytes, which the filter then drops.
                notifyScanResult("onScanResult", result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are only logged and never reach notifyScanResult; the settings
                // built here set only the scan mode.
                super.onBatchScanResults(results);

                BLELog.logInfo(TAG, BLEManager.getThreadTag() + "onBatchScanResults");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                BLELog.logError(TAG, BLEManager.getThreadTag() + "onScanFailed:" + errorCode);
                // A failed start clears the flag so that a later startScan can try again, while
                // scanCallback is kept and reused.
                scanning = false;
                if (listener != null) {
                    listener.onScanFailed(errorCode);
                }
            }
        };
    }

    /**
     * 创建扫描回调
     */
    private BleScanCallback createScanListener() {
        return new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                BLELog.logInfo(TAG, BLEManager.getThreadTag() + "onScanStarted: " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                 // Library results go through the same parsing and filtering as platform results.
                 notifyScanResult("onScanning", bleDevice.getDevice(), bleDevice.getRssi(), bleDevice.getScanRecord());
            }

            @Override
            public void onScanFinished(List<BleDevice> list) {
                // The library can end a scan without stopScan, so the flag is cleared here too;
                // otherwise the next startScan would return early.
                scanning = false;
                BLELog.logInfo(TAG, BLEManager.getThreadTag() + "onScanFinished");

                if (listener != null) {
                    listener.onScanFinished();
                }
            }
        };
    }
}

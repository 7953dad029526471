/*
 * Process-wide singleton that initialises FastBle once and keeps the application context, a
 * main-thread Handler and a background worker Handler, which the BLE classes use to schedule work.
 * init must run before checkBluetoothState, isBluetoothEnabled or a connection, because those read
 * the context. Calls to init after the first are ignored. The worker Handler is created on its own
 * thread once that thread's looper is ready, so getWorkHandler can return null for a short time
 * after init returns.
 */
package com.lp.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.clj.fastble.BleManager;

/**
 *
 *  说明：初始化sdk
 *
 */
public class BLEManager {

  public static final String LOG_TAG = "LPBLEServiceManager";
  private static final String FASTBLE_TAG = "Github FastBle API";
  /**
   * Default for timeout; setTimeout replaces it only with a positive value.
   */
  private static final int DEFAULT_TIMEOUT = 200;
  private static final BLEManager INSTANCE = new BLEManager();
  private int timeout = DEFAULT_TIMEOUT;
  private Context context;
  private Handler workHandler;
  private Handler mainHandler;

  public static BLEManager getInstance() {
    return INSTANCE;
  }



  public Context getContext() {
    return context;
  }

  public int getTimeout() {
    return timeout;
  }

  /**
   * 判断蓝牙未开启
   *
   * @return 如果返回 true，说明已经开启
   */
  public boolean isBluetoothEnabled() {
    // True only when every check in checkBluetoothState passes, so an old OS version or a device
    // without BLE also gives false. It throws if init has not run.
    return checkBluetoothState() == BLEScanListener.NONE;
  }

  Handler getMainHandler() {
    return mainHandler;
  }

  /**
   * 初始化 fastble
   *
   * @param app
   */
  public void init(Application app) {
    if (app == null) {
      throw new IllegalArgumentException("init application null");
    }
    // Only the first application is kept; later calls return here without re-initialising FastBle
    // or starting another worker thread.
    if (this.context != null) {
      return;
    }
    context = app;
    BleManager.getInstance().init(app);
    mainHandler = new Handler(Looper.getMainLooper());
    HandlerThread workerThread = new HandlerThread("thread handler") {
      @Override
      protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Assigned on the worker thread rather than the caller's, which is why the field stays
        // null until that looper is prepared.
        workHandler = new Handler(this.getLooper());
      }
    };
    workerThread.start();
  }

  /**
   * 设置超时
   * @param outTime
   */
  public void setTimeout(int outTime) {
    if (outTime > 0) {
      timeout = outTime;
    }
  }

  /**
   * @return
   */
  int checkBluetoothState() {
    if(getContext() == null){
      throw new RuntimeException("not call LPBLEManager.getInstance().init()");
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return BLEScanListener.ERROR_OS_VERSION;
    }
    // Use this check to determine whether BLE is supported on the device. Then
    // you can selectively disable BLE-related features.
    if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return BLEScanListener.ERROR_FEATURE_BLUETOOTH_LE;
    }
    final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager == null) {
      return BLEScanListener.ERROR_BLUETOOTH_SERVICE;
    }
    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      return BLEScanListener.ERROR_BLUETOOTH_DISABLED;
    }
    return BLEScanListener.NONE;
  }

  Handler getWorkHandler() {
    return this.workHandler;
  }

  static String getThreadTag(){
    return "[Thread ID:"+ Thread.currentThread().getId() + "] ";
  }

}

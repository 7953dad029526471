/*
 * One test walks the Bluetooth LE jobs of RNBLEManager and RNAppManager in order, because the
 * app's singletons keep state from one step to the next. The steps are: scan, the list event,
 * connect, device info, the network list, joining a network, disconnect, a link dropped by the
 * speaker, a failed scan, and Bluetooth switched off and on across a remade MainActivity. answer()
 * gets each result by advancing the main looper while waiting for a message. call pairs a
 * JavaScript call with its answer, and run lets delayed steps and JavaScript work settle.
 */
package com.galsaza.harmanbar.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.MainApplication;
import com.galsaza.harmanbar.manager.BLESetupManager;
import com.galsaza.harmanbar.rn.RNBLEManager;
import com.lp.ble.BLEWriteListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SpeakerBle;

/** The Bluetooth LE jobs as JavaScript calls them, against the stand-in speaker: one flow, as the singletons are the app's. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    private JavaScriptSide js;

    /** The next promise result or callback, the app's clock running with real time (the GATT steps are delayed). */
    private JavaScriptSide.Message answer() throws Exception {
        // Up to 2000 rounds. Each round advances the looper clock 10 ms so delayed GATT steps
        // fire, then waits up to 5 ms for a message: about 20 s of app time in all.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            JavaScriptSide.Message message = js.next(5);
            if (message != null) return message;
        }
        throw new AssertionError("no answer");
    }

    private Object call(String module, String method, Object... args) throws Exception {
        js.call(module, method, args);
        return answer().value();
    }

    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        JavaScriptSide.idle();
    }

    @Test
    public void scanConnectAskJoinDropAndBluetoothOff() throws Exception {
        // Both are set before the activity is built, so the app finds BLE supported and switched
        // on from the start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        SpeakerBle.start();
        js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        assertEquals(true, call("RNAppManager", "isBTOn"));

        // The startScan promise resolves only after the scan ends. advertise returns 1 while the
        // scan runs and 0 once stopScan has ended it.
        js.call("RNBLEManager", "startScan");
        assertEquals(1, SpeakerBle.advertise());
        assertEquals(0, answer().value());
        // The list event carries a JSON array as a string; getBLEDeviceList must return that very
        // string.
        String list = (String) js.events("LPBLEListChangedNotify").get(0).value();
        JSONObject speaker = new JSONArray(list).getJSONObject(0);
        assertEquals(SpeakerBle.NAME, speaker.getString("name"));
        assertEquals("JBL Bar 5.1", speaker.getString("model"));
        String mac = speaker.getString("mac");
        // The reported mac is the lower-case form of the speaker's address, and it is the form
        // connectBLE is given below.
        assertEquals(SpeakerBle.MAC.toLowerCase(), mac);
        assertEquals(list, call("RNBLEManager", "getBLEDeviceList"));
        js.call("RNBLEManager", "stopScan");
        assertEquals(0, SpeakerBle.advertise());

        // An address the scan never reported answers 1. The scanned one answers 0 and raises
        // BLE_CONNECT_STATUS with 0.
        assertEquals(1, call("RNBLEManager", "connectBLE", "00:11:22:33:44:55"));
        assertEquals(0, call("RNBLEManager", "connectBLE", mac));
        assertEquals(0, js.events("BLE_CONNECT_STATUS").get(0).value());
        assertEquals(true, call("RNBLEManager", "isConnectBLE"));

        assertEquals(SpeakerBle.NAME, new JSONObject((String) call("RNBLEManager", "getDeviceInfo")).getString("name"));
        // 0x1007 comes back in several notifications; the filter keeps the strongest of each name, none hidden
        JSONArray networks = new JSONObject((String) call("RNBLEManager", "getWLANList")).getJSONArray("aplist");
        assertEquals(5, networks.length());
        // The first entry is Home, and its rssi is a string, not a number.
        assertEquals("Home", networks.getJSONObject(0).getString("ssidShow"));
        assertEquals("-48", networks.getJSONObject(0).getString("rssi"));
        // two requests before the speaker answers: each caller gets its own answer, once
        List<Object> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        RNBLEManager ble = (RNBLEManager) js.modules.get("RNBLEManager");
        ble.getWLANList(args -> first.add(args[0]));
        ble.getWLANList(args -> second.add(args[0]));
        // Up to 300 rounds of 10 ms, until both callbacks have fired.
        for (int i = 0; i < 300 && (first.isEmpty() || second.isEmpty()); i++) run(10);
        assertEquals(1, first.size());
        assertEquals(first, second);

        // A wrong password answers ERROR_CONNECT_FAIL. The right one answers 0 and a second value,
        // a JSON string whose ssid reads Home.
        js.call("RNBLEManager", "connectWLAN", "{\"ssid\":\"486F6D65\",\"pwd\":\"wrong\"}");
        assertEquals(BLESetupManager.ERROR_CONNECT_FAIL, answer().value());
        js.call("RNBLEManager", "connectWLAN", "{\"ssid\":\"486F6D65\",\"pwd\":\"secret123\"}");
        JavaScriptSide.Message joined = answer();
        assertEquals(0, joined.value());
        assertEquals("Home", new JSONObject((String) joined.values.get(1)).getString("ssid"));

        // After disconnectBLE the link is down, yet a new connect to the same mac succeeds.
        js.call("RNBLEManager", "disconnectBLE");
        assertEquals(false, call("RNBLEManager", "isConnectBLE"));
        assertEquals(0, call("RNBLEManager", "connectBLE", mac));
        // drop cuts the link from the speaker's side. After 100 ms the third BLE_CONNECT_STATUS
        // event carries 1 and isConnectBLE answers false.
        assertTrue(SpeakerBle.drop());
        run(100);
        assertEquals(1, js.events("BLE_CONNECT_STATUS").get(2).value());
        assertEquals(false, call("RNBLEManager", "isConnectBLE"));
        List<Exception> refused = new CopyOnWriteArrayList<>();
        // With no link, a raw write through the app's BLE manager reports failure to its listener
        // exactly once, and before any looper time passes.
        MainApplication.instance.getBleManager().writeCommand(4097, "", new BLEWriteListener() {
            @Override public void onWriteSuccess(int current, int total, byte[] justWrite) { }
            @Override public void onWriteFailure(Exception exception) { refused.add(exception); }
        });
        assertEquals(1, refused.size());

        // a result without a scan record is dropped; a scan the phone fails to start answers 1
        js.call("RNBLEManager", "startScan");
        // The callback of the latest active scan is taken from Robolectric's scanner shadow and
        // fed by hand: first a result built with a null scan record, then a failure.
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
        ScanCallback scan = scans.get(scans.size() - 1).scanCallback();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SpeakerBle.MAC), null, -60, 0));
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // Only the failure answers the startScan promise, with 1.
        assertEquals(1, answer().value());

        // Switching Bluetooth off raises LPBLEStateChangeNotify with 0, and isBTOn then answers
        // false.
        SpeakerBle.bluetooth(false);
        run(100);
        assertEquals(0, js.events("LPBLEStateChangeNotify").get(0).value());
        assertEquals(false, call("RNAppManager", "isBTOn"));
        // the screen is made again: Bluetooth changes still reach JavaScript, and closing it again is fine
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        SpeakerBle.bluetooth(true);
        run(100);
        // The second state event, 1, arrives after the first screen is gone, so the app's listener
        // does not depend on that screen.
        assertEquals(1, js.events("LPBLEStateChangeNotify").get(1).value());
        screen.pause().stop().destroy();
    }
}

/*
 * Stand-in for the speaker's Bluetooth LE side (the real speaker cannot be had here), over Robolectric's Bluetooth
 * shadows. It advertises to the phone's running LE scans (manufacturer data 4C 50 | platform | version | pid | mac,
 * service data DF FD + its product code), accepts a GATT connection with its service and characteristic (write +
 * notify, with the 0x2902 descriptor), reassembles the app's packets (50 4C | code LE16 | length LE16 | content) and
 * answers as notifications: 0x1001 its device information JSON, 0x1007 its Wi-Fi networks, the join code
 * (BLESetupManager.CODE_CONNECT_WLAN, content {"ssid": hex or plain name, "pwd": password}) with its device information
 * once the password fits that network, else {"result": error}. An answer that does not fit one notification goes in
 * the extended form 50 4C | 00 80 | seq | code | packets | total length | data, then raw continuations.
 * It can drop the link, and turns the phone's Bluetooth off and on (the system's state broadcast included).
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galsaza.harmanbar.manager.BLESetupManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class SpeakerBle {
    public static final String MAC = "F0:C1:02:AA:31:7E";
    public static final String NAME = "JBL Bar 5.1-317E";
    /** The product code in its service data: "8120" is a JBL Bar 5.1. */
    private static final byte[] PRODUCT = {(byte) 0x81, 0x20};
    private static final int PLATFORM = 64, VERSION = 1, PID = 0x0521;
    private static final UUID SERVICE = UUID.fromString("65786365-6C70-6F69-6E74-2E636F6D0000");
    private static final UUID CHARACTERISTIC = UUID.fromString("65786365-6C70-6F69-6E74-2E636F6D0002");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int DEVICE_INFO = 0x1001, NETWORKS = 0x1007;
    /** The networks it sees: name, password, rssi, channel, auth, encry; the same name twice is two access points. */
    private static final String[][] NETWORKS_SEEN = {
            {"Home", "secret123", "-48", "6", "WPA2PSK", "AES"},
            {"Home", "secret123", "-71", "44", "WPA2PSK", "AES"},
            {"Garden", "tulips2024", "-63", "1", "WPA2PSK", "AES"},
            {"Cafe Free", "", "-77", "11", "OPEN", "NONE"},
            {"", "", "-55", "3", "WPA2PSK", "AES"},
            {"Office 5G", "w0rkw0rk", "-82", "149", "WPA2PSK", "AES"},
            {"Neighbour", "unknown!", "-88", "9", "WPA2PSK", "TKIP"},
            {"Garden", "tulips2024", "-59", "40", "WPA2PSK", "AES"},
    };

    private SpeakerBle() {
    }

    private static Application application;
    private static BluetoothDevice device;
    private static BluetoothGatt gatt;
    private static BluetoothGattCallback app;
    private static BluetoothGattCharacteristic characteristic;
    private static boolean notifying;
    private static int mtu;
    private static int seq;
    private static String joined = "";
    private static ByteArrayOutputStream incoming;
    private static int incomingCode, incomingLength;

    /** The console's commands; the speaker is ready from here on. */
    public static void register() {
        start();
        Console.command("ble", "ble advertise        the speaker advertises once to the phone's running LE scans\n"
                        + "ble drop             the speaker drops its Bluetooth link\n"
                        + "ble off|on           the phone's Bluetooth turns off / on",
                args -> {
                    switch (args.get(0)) {
                        case "advertise": Console.print("speaker advertised to " + advertise() + " scan(s)"); break;
                        case "drop": Console.print(drop() ? "speaker dropped the link" : "speaker has no link"); break;
                        case "off": case "on": bluetooth(args.get(0).equals("on")); break;
                        default: throw new IllegalArgumentException("ble advertise|drop|off|on");
                    }
                });
    }

    /** Makes the speaker for this run of the app (a test's new Application gets a new speaker). */
    public static void start() {
        if (application == RuntimeEnvironment.getApplication()) return;
        application = RuntimeEnvironment.getApplication();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(SpeakerBle::accept);
        gatt = null;
        joined = "";
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Sends one advertisement to each running scan whose filters let it through; returns how many got it. */
    public static int advertise() {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) return 0;
        // Signal strength is always -52 here, and each call is a single advertisement. A real
        // speaker keeps advertising, and its signal varies.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -52, SystemClock.elapsedRealtimeNanos());
        int count = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) passes |= filter.matches(result);
            if (callback == null || !passes) continue;
            post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            count++;
        }
        return count;
    }

    private static byte[] advertisement() {
        byte[] mac = new byte[6];
        String[] parts = MAC.split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(15);
        record.write(0xFF);
        record.write(new byte[]{0x4C, 0x50, 0, PLATFORM, 0, VERSION, (byte) (PID >> 8), (byte) PID}, 0, 8);
        record.write(mac, 0, 6);
        record.write(new byte[]{5, 0x16, (byte) 0xDF, (byte) 0xFD, PRODUCT[0], PRODUCT[1]}, 0, 6);
        return record.toByteArray();
    }

    /** A new GATT connection from the phone: the speaker's service appears and the link comes up. */
    private static void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Listening(app));
        gatt = newGatt;
        notifying = false;
        mtu = 23;
        incoming = null;
        post(() -> shadow.notifyConnection(MAC));
    }

    /** Hands everything on to the app's callback, and hears the MTU, the notification switch and each written chunk. */
    private static final class Listening extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listening(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The MTU the app asks for is taken as is. On a real link both sides settle on the
            // smaller of their two MTUs.
            SpeakerBle.mtu = mtu;
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            received(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /** One written chunk: a packet's start (50 4C | code | length) or the rest of the packet being received. */
    private static void received(byte[] chunk) {
        if (incoming == null) {
            if (chunk.length < 6 || chunk[0] != 0x50 || chunk[1] != 0x4C) return;
            incomingCode = (chunk[2] & 0xFF) | (chunk[3] & 0xFF) << 8;
            incomingLength = (chunk[4] & 0xFF) | (chunk[5] & 0xFF) << 8;
            incoming = new ByteArrayOutputStream();
            incoming.write(chunk, 6, chunk.length - 6);
        } else {
            incoming.write(chunk, 0, chunk.length);
        }
        if (incoming.size() < incomingLength) return;
        String content = new String(incoming.toByteArray(), 0, incomingLength, StandardCharsets.UTF_8);
        int code = incomingCode;
        incoming = null;
        String answer = answer(code, content);
        if (answer != null) post(() -> send(code, answer.getBytes(StandardCharsets.UTF_8)));
    }

    private static String answer(int code, String content) {
        try {
            if (code == DEVICE_INFO) return deviceInfo();
            if (code == NETWORKS) return networks();
            if (code == BLESetupManager.CODE_CONNECT_WLAN) return join(new JSONObject(content));
            return null;
        } catch (JSONException e) {
            return "{\"result\":\"bad request\"}";
        }
    }

    private static String deviceInfo() throws JSONException {
        return new JSONObject().put("name", NAME).put("mac", MAC).put("uuid", "FF31F0C1-02AA-317E-0000-000000000521")
                .put("project", "JBL_Bar_5.1").put("firmware", "4.6.415145").put("ssid", joined)
                .put("ip", joined.isEmpty() ? "" : "127.0.0.1").toString();
    }

    private static String networks() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < NETWORKS_SEEN.length; i++) {
            String[] network = NETWORKS_SEEN[i];
            list.put(new JSONObject().put("ssid", hex(network[0])).put("bssid", String.format("a4:2b:b0:7c:%02x:%02x", i, 17 * i))
                    .put("rssi", network[2]).put("channel", network[3]).put("auth", network[4]).put("encry", network[5])
                    .put("extch", "0"));
        }
        return new JSONObject().put("res", "success").put("aplist", list).toString();
    }

    /** Joins the named network (hex as listed, or plain) when the password is that network's. */
    private static String join(JSONObject request) throws JSONException {
        String ssid = request.optString("ssid");
        for (String[] network : NETWORKS_SEEN) {
            if (network[0].isEmpty() || !(ssid.equalsIgnoreCase(hex(network[0])) || ssid.equals(network[0]))) continue;
            if (!network[1].equals(request.optString("pwd"))) return "{\"result\":\"wrong password\"}";
            joined = network[0];
            return deviceInfo();
        }
        return "{\"result\":\"no such network\"}";
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Notifies the answer: one plain packet when it fits the MTU, else the extended form and raw continuations. */
    private static void send(int code, byte[] data) {
        if (gatt == null || !notifying) return;
        int room = mtu - 3;
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        int taken;
        if (6 + data.length <= room) {
            first.write(new byte[]{0x50, 0x4C, (byte) code, (byte) (code >> 8), (byte) data.length, (byte) (data.length >> 8)}, 0, 6);
            taken = data.length;
        } else {
            taken = room - 12;
            int packets = 1 + (data.length - taken + room - 1) / room;
            seq++;
            first.write(new byte[]{0x50, 0x4C, 0x00, (byte) 0x80, (byte) seq, (byte) (seq >> 8), (byte) code, (byte) (code >> 8),
                    (byte) packets, (byte) (packets >> 8), (byte) data.length, (byte) (data.length >> 8)}, 0, 12);
        }
        first.write(data, 0, taken);
        notify(first.toByteArray());
        for (int from = taken; from < data.length; from += room) {
            notify(Arrays.copyOfRange(data, from, Math.min(data.length, from + room)));
        }
    }

    private static void notify(byte[] value) {
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The speaker ends the link (the phone hears a disconnection it did not ask for). */
    public static boolean drop() {
        BluetoothGatt dropped = gatt;
        if (dropped == null) return false;
        gatt = null;
        post(() -> shadowOf(dropped).notifyDisconnection(MAC));
        return true;
    }

    /** The phone's Bluetooth goes off (ending any link) or on, and the system broadcasts the new state. */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int previous = adapter.getState();
        if (!on) drop();
        if (on) adapter.enable(); else adapter.disable();
        // One broadcast is sent, even when the state did not change. Android broadcasts
        // STATE_TURNING_OFF or STATE_TURNING_ON first, and only on a change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState())
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }
}

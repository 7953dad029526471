/*
 * Stand-in for the phone the app runs on: console commands that set what Android reports through Robolectric's
 * shadows - the Wi-Fi radio and the network it joined, location, the Bluetooth adapter, installed apps with a launch
 * activity, a Wi-Fi network coming and going (the registered network callbacks hear it); and the app's log files.
 * The phone starts with Bluetooth LE, its adapter on, Wi-Fi on and location on.
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galsaza.harmanbar.utils.log.LogManager;
import com.syvetix.DebugLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private Phone() {
    }

    public static void register() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Console.command("wifi", "wifi on|off          the Wi-Fi radio\nwifi ssid [\"NAME\"]   the network Wi-Fi has joined (none without NAME)",
                args -> {
                    if (args.get(0).equals("ssid")) ssid(args.size() > 1 ? args.get(1) : null);
                    else wifi(on(args.get(0)));
                });
        Console.command("location", "location on|off      location services",
                args -> location(on(args.get(0))));
        Console.command("bluetooth", "bluetooth on|off|none  the adapter (none: the phone has none)",
                args -> bluetooth(args.get(0)));
        Console.command("app", "app PACKAGE on|off   an app with a launch activity is installed / not installed",
                args -> app(args.get(0), on(args.get(1))));
        Console.command("network", "network wifi|lost    a Wi-Fi network becomes the default network / is lost",
                args -> {
                    if (!args.get(0).matches("wifi|lost")) throw new IllegalArgumentException("say wifi or lost");
                    network(args.get(0).equals("wifi"));
                });
        Console.command("logs", "logs                 the app's log files (flushed first), last lines", args -> logs());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static boolean on(String word) {
        if (word.equals("on")) return true;
        if (word.equals("off")) return false;
        throw new IllegalArgumentException("say on or off, not " + word);
    }

    public static void wifi(boolean on) {
        wifi().setWifiEnabled(on);
    }

    public static void location(boolean on) {
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(on);
    }

    /** The network Wi-Fi has joined; null for none. */
    public static void ssid(String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (name != null) shadowOf(info).setSSID(name);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** on, off (a Bluetooth LE adapter), or none (the phone has no adapter). */
    public static void bluetooth(String state) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, !state.equals("none"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(!state.equals("none"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        int previous = adapter.getState();
        // The adapter goes straight to on or off and one broadcast follows. Android passes through
        // STATE_TURNING_ON or STATE_TURNING_OFF and broadcasts each step.
        shadowOf(adapter).setEnabled(on(state));
        // Android tells the apps when the adapter turns on or off
        if (adapter.getState() != previous) app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    /** Installs or removes an app with a launch activity. */
    public static void app(String name, boolean installed) {
        PackageManager packageManager = app().getPackageManager();
        // The launch activity is always PACKAGE.MainActivity here. A real app names its launch
        // activity as it likes.
        ComponentName launcher = new ComponentName(name, name + ".MainActivity");
        if (!installed) {
            shadowOf(packageManager).removeActivity(launcher);
            shadowOf(packageManager).removePackage(name);
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(packageManager).installPackage(info);
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
    }

    private static void logs() throws Exception {
        LogManager.flushLogs();
        Thread.sleep(300); // the flush runs on the log's own thread
        File[] files = new File(DebugLog.getConfig().getAppLogDirPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            List<String> lines = Files.readAllLines(file.toPath());
            Console.print(file + ":");
            for (String line : lines.subList(Math.max(0, lines.size() - 10), lines.size())) Console.print("  " + line);
        }
    }

    /** The Wi-Fi network becomes the default (callbacks hear onAvailable) or goes, leaving none (onLost). */
    public static void network(boolean available) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, available);
        // Robolectric's Wi-Fi network already has the Wi-Fi transport in its capabilities
        shadow.setActiveNetworkInfo(wifi);
        shadow.setDefaultNetworkActive(available);
    }
}

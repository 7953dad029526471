/*
 * Calls RNAppManager methods from the JavaScript side and compares their answers and launched
 * activities with phone states set through Phone. Each test gets a fresh app reference and
 * JavaScriptSide. The ask helper returns a method's resolved value, and the started helper takes
 * the next activity the app started.
 */
package com.galsaza.harmanbar.phone;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.BuildConfig;
import com.galsaza.harmanbar.utils.log.LogManager;
import com.syvetix.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RNAppManager's jobs as the JavaScript side calls them, on phone states set through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class RNAppManagerTest {
    private Application app;
    private JavaScriptSide js;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        js = new JavaScriptSide(app);
    }

    private Object ask(String method) throws Exception {
        return js.await("RNAppManager", method).value();
    }

    private Intent started() {
        // Robolectric removes the intent it returns, so each call sees the next activity launched,
        // or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void queriesFollowThePhone() throws Exception {
        Phone.wifi(false);
        Phone.location(false);
        Phone.bluetooth("off");
        Phone.app("com.spotify.music", false);
        assertEquals(false, ask("isWiFiOn"));
        assertEquals(false, ask("isGpsEnabled"));
        assertEquals(false, ask("isBTOn"));
        // The checked package is set as not installed here and installed below, so isSpotifyExist
        // must follow it.
        assertEquals(false, ask("isSpotifyExist"));
        Phone.wifi(true);
        Phone.location(true);
        Phone.bluetooth("on");
        Phone.app("com.spotify.music", true);
        assertEquals(true, ask("isWiFiOn"));
        assertEquals(true, ask("isGpsEnabled"));
        assertEquals(true, ask("isBTOn"));
        assertEquals(true, ask("isSpotifyExist"));
    }

    @Test
    public void getCurrentSSIDDropsAndroidsQuotes() throws Exception {
        Phone.ssid("My Home");
        // Android reports the SSID in double quotes, and the module strips them. A null SSID
        // becomes an empty string.
        assertEquals("My Home", ask("getCurrentSSID"));
        Phone.ssid(null);
        assertEquals("", ask("getCurrentSSID"));
    }

    @Test
    public void getAppVersionIsBuildConfigs() throws Exception {
        assertEquals(BuildConfig.VERSION_NAME, ask("getAppVersion"));
    }

    @Test
    public void openBTEnablesTheAdapterElseOpensBluetoothSettings() throws Exception {
        Phone.bluetooth("off");
        // With the adapter present but off, openBT turns it on, returns true and starts no
        // activity.
        assertEquals(true, ask("openBT"));
        assertEquals(true, ask("isBTOn"));
        assertNull(started());
        Phone.bluetooth("none");
        // In the "none" state openBT cannot enable the adapter, so it returns false and opens the
        // Bluetooth settings screen.
        assertEquals(false, ask("openBT"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
    }

    @Test
    public void toSpotifyOpensSpotifyWhenInstalledElseItsStorePage() throws Exception {
        Phone.app("com.spotify.music", true);
        js.call("RNAppManager", "toSpotify");
        // When the package is installed, its own launch intent is started. Otherwise its store
        // page URL is opened.
        assertEquals("com.spotify.music", started().getComponent().getPackageName());
        Phone.app("com.spotify.music", false);
        js.call("RNAppManager", "toSpotify");
        assertEquals("https://play.google.com/store/apps/details?id=com.spotify.music", started().getDataString());
    }

    @Test
    public void launchersStartTheirActivity() throws Exception {
        js.call("RNAppManager", "toBTSetting");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
        js.call("RNAppManager", "toWiFiSetting");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        js.call("RNAppManager", "toEnableGps");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        js.call("RNAppManager", "toSpotifyLearn");
        Intent learn = started();
        assertEquals(Intent.ACTION_VIEW, learn.getAction());
        assertEquals("https://spotify.com/connect", learn.getDataString());
    }

    @Test
    public void printLogWritesTheLineToTheLogFile() throws Exception {
        js.call("RNAppManager", "printLog", "hello");
        // The log file is written off the calling thread. The loop below therefore rereads every
        // file in the log directory every 20 ms for up to 5 seconds, and treats a missing
        // directory as empty.
        LogManager.flushLogs();
        String logs = "";
        for (long end = System.currentTimeMillis() + 5000; !logs.contains("hello") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            File[] files = new File(DebugLog.getConfig().getAppLogDirPath()).listFiles();
            for (File file : files == null ? new File[0] : files) logs += new String(Files.readAllBytes(file.toPath()));
        }
        // The written line carries the debug level, the RN_UI tag and the message.
        assertTrue(logs, logs.contains("d/RN_UI: printLog: message=hello"));
    }
}

/*
 * Checks speaker discovery as JavaScript sees it through RNSetupManager and the
 * LPDeviceListChanged event, with SpeakerNsd making speakers appear and leave under Robolectric.
 * Each test builds its own app with start(). foreground() and background() move the app between
 * states, and the foreground flag lets end() background whatever is still up. passSeconds advances
 * the main looper clock, which is what lets the 15 s removal grace run out. event(n) polls with
 * real sleeps, because removals arrive from a worker thread. listeners and logs read Robolectric's
 * NSD shadow and log store to count active discoveries and reports.
 */
package com.galsaza.harmanbar.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.manager.DeviceDiscovery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.teleal.cling.protocol.UpnpUDNManager;

import java.time.Duration;
import java.util.List;

import standin.AndroidStart;
import standin.SpeakerNsd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speaker discovery: the device list, its event, the searches, the foreground rule and the 15 s grace. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private static final String CHANGED = "LPDeviceListChanged";
    private ActivityController<MainActivity> app;
    private JavaScriptSide js;
    private boolean foreground;

    @After
    public void end() {
        if (foreground) background();
        // Some tests set this property to false before start(); clearing it keeps it from reaching
        // the next test.
        System.clearProperty("harmanbar.nsd");
    }

    /** Each test is a new process, started as Android does. */
    private void start() {
        app = AndroidStart.start();
        foreground = true;
        js = new JavaScriptSide(RuntimeEnvironment.getApplication());
    }

    private void background() {
        AndroidStart.background(app);
        foreground = false;
    }

    private void foreground() {
        // restart then resume brings the same activity back to the foreground, as a return to the
        // app would.
        app.restart().resume();
        foreground = true;
    }

    private static void passSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<?> listeners(String type) {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        // The shadow can give null for a type that was never discovered; an empty list stands in
        // for it so the count reads 0.
        List<?> listeners = shadowOf(nsd).getDiscoveryListeners(type);
        return listeners == null ? List.of() : listeners;
    }

    private static long logs(String tag, String start) {
        // Counts the log lines of a tag whose message starts with the given text.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private String deviceList() throws Exception {
        return (String) js.await("RNSetupManager", "LPGetDeviceList").value();
    }

    /** Waits for the n-th list event (removals arrive from a worker thread) and returns its list. */
    private String event(int n) throws Exception {
        // At most about 5 s of polling.
        for (int i = 0; i < 500 && js.events(CHANGED).size() < n; i++) {
            JavaScriptSide.idle();
            Thread.sleep(10);
        }
        assertTrue("no list event " + n, js.events(CHANGED).size() >= n);
        return (String) js.events(CHANGED).get(n - 1).value();
    }

    @Test
    public void foregroundStartsDiscoveryAndBackgroundStopsIt() {
        start();
        // There is one discovery listener for the speaker type while the app is in the foreground,
        // none in the background, and one again after the return.
        assertEquals(1, listeners(SpeakerNsd.TYPE).size());
        background();
        assertEquals(0, listeners(SpeakerNsd.TYPE).size());
        foreground();
        assertEquals(1, listeners(SpeakerNsd.TYPE).size());
    }

    @Test
    public void deviceListAndItsEventFollowTheSpeakers() throws Exception {
        start();
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        String list = event(1);
        // The pattern fixes the JSON field order, and a uuid and deviceId of the form 00:22:6C
        // followed by three pairs of any characters.
        assertTrue(list, list.matches("\\[\\{\"uuid\":\"00:22:6C:..:..:..\",\"ip\":\"127.0.0.1\",\"deviceName\":\"Living Room\","
                + "\"deviceId\":\"00:22:6C:..:..:..\",\"recordTXT\":\\{\"model\":\"JBL Bar 5.1\"}}]"));
        assertEquals(list, deviceList());
        // A speaker of another model still raises a second event, but the list is unchanged, so
        // the Kitchen speaker is not in it.
        SpeakerNsd.appear("Kitchen", SpeakerNsd.OTHER_MODEL, SpeakerNsd.TYPE);
        assertEquals(list, event(2));
        // The speaker that left stays listed until 15 s of looper time have passed; then the third
        // event carries an empty list.
        SpeakerNsd.leave("Living Room", true);
        passSeconds(15);
        assertEquals("[]", event(3));
        assertEquals("[]", deviceList());
    }

    @Test
    public void isDeviceOnlineAnswersForTheOperateDevice() throws Exception {
        start();
        assertEquals(false, js.await("RNSetupManager", "isDeviceOnline").value());
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        // The first listed speaker becomes the operate device, and isDeviceOnline follows it from
        // then on.
        DeviceDiscovery.INSTANCE.setOperateDevice(DeviceDiscovery.INSTANCE.getDevicesWithModel().get(0));
        assertEquals(true, js.await("RNSetupManager", "isDeviceOnline").value());
        SpeakerNsd.leave("Living Room", true);
        passSeconds(15);
        // Waits for the removal to arrive before asking again.
        event(2);
        assertEquals(false, js.await("RNSetupManager", "isDeviceOnline").value());
    }

    @Test
    public void startSearchRestartsDiscovery() throws Exception {
        start();
        // In the background discovery is off. startSearch brings one listener back, and within a
        // second the waiting speaker is listed.
        background();
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        js.call("RNSetupManager", "startSearch");
        assertEquals(1, listeners(SpeakerNsd.TYPE).size());
        passSeconds(1);
        assertTrue(event(1).contains("Living Room"));
    }

    @Test
    public void startSearchConfigLooksForSpeakersInSetupWhateverTheirMaker() throws Exception {
        System.setProperty("harmanbar.nsd", "false");
        start();
        // A speaker in setup advertises the config type with a manufacturer of its own. Nothing is
        // listed until startSearchConfig, which leaves no listener for the normal type.
        SpeakerNsd.appear("Setup", SpeakerNsd.MODEL, SpeakerNsd.CONFIG_TYPE, "Acme01");
        assertEquals(0, js.events(CHANGED).size());
        js.call("RNSetupManager", "startSearchConfig");
        assertEquals(0, listeners(SpeakerNsd.TYPE).size());
        passSeconds(1);
        assertTrue(event(1).contains("\"deviceName\":\"Setup\""));
    }

    /** On this branch the module and the app share the one LPServiceManager. */
    @Test
    public void reResolveDeviceDropsSpeakersNoLongerThere() throws Exception {
        System.setProperty("harmanbar.nsd", "false");
        start();
        background();
        foreground();
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        SpeakerNsd.appear("Kitchen", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        event(2);
        // Kitchen leaves but is not removed at once. reResolveDevice restarts discovery, so after
        // the 15 s grace (16 s of looper time) only the speaker found again is kept, in the fourth
        // event.
        SpeakerNsd.leave("Kitchen", false);
        js.call("RNSetupManager", "reResolveDevice", "127.0.0.1");
        passSeconds(16);
        String list = event(4);
        assertTrue(list, list.contains("Living Room") && !list.contains("Kitchen"));
    }

    /** A foreground start restarts the app's LPServiceManager, so a resolve is not reported once more per start. */
    @Test
    public void foregroundStartsKeepOneDiscoveryManager() throws Exception {
        System.setProperty("harmanbar.nsd", "false");
        start();
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        event(1);
        // Reports per resolve with one manager started. LPServiceManager reports each resolve to
        // every manager started and not stopped, so a second live manager after the new foreground
        // start would make this ratio grow.
        long reportsPerResolve = logs("local_tag", "LPServiceAdd") / logs("NSD_Tag", "onServiceResolved");
        background();
        foreground();
        SpeakerNsd.appear("Kitchen", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        // Two seconds of looper time let the Kitchen speaker be found and resolved.
        passSeconds(2);
        assertTrue(deviceList().contains("Kitchen"));
        assertEquals(reportsPerResolve * logs("NSD_Tag", "onServiceResolved"), logs("local_tag", "LPServiceAdd"));
    }

    /** A speaker not seen again within 15 s of losing it, or of a new foreground start, is removed; one seen is kept. */
    @Test
    public void staleSpeakersGoAfterTheirGrace() throws Exception {
        start();
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        SpeakerNsd.appear("Kitchen", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        SpeakerNsd.leave("Living Room", true);
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        // Living Room left and came back within its grace, so after 16 s the event count is still
        // 3 and no removal has happened.
        passSeconds(16);
        assertEquals(3, js.events(CHANGED).size());
        background();
        // Kitchen leaves while the app is in the background. After the new foreground start it is
        // still listed at 14 s and gone at 15 s, in the fifth event.
        SpeakerNsd.leave("Kitchen", true);
        foreground();
        passSeconds(14);
        assertTrue(deviceList().contains("Kitchen"));
        passSeconds(1);
        String list = event(5);
        assertTrue(list, list.contains("Living Room") && !list.contains("Kitchen"));
        assertFalse(deviceList().contains("Kitchen"));
    }

    /** The UDN list can be searched while a discovery thread adds a device to it. */
    @Test
    public void udnListIsSearchedWhileADeviceIsAdded() throws Exception {
        // UpnpUDNManager is a shared singleton, so it is cleared before and after the test.
        UpnpUDNManager udns = UpnpUDNManager.getIntance();
        udns.clearAll();
        for (String udn : new String[]{"uuid:a-1", "uuid:b-2"}) {
            // Each instance's getIP adds another UDN from a second thread and joins it before
            // returning. The list therefore grows while isContainIP walks it.
            udns.addUDN(new UpnpUDNManager.UpnpUDNInstance(udn, "http://10.0.0.1/d.xml") {
                @Override
                public String getIP() { // another device is found while the search reads this one
                    Thread discovery = new Thread(() -> udns.addUDN(new UpnpUDNManager.UpnpUDNInstance("uuid:c" + udn.substring(5), "http://10.0.0.2/d.xml")));
                    discovery.start();
                    try { discovery.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
                    return super.getIP();
                }
            });
        }
        assertFalse(udns.isContainIP("10.0.0.9"));
        assertTrue(udns.isContainIP("10.0.0.2"));
        udns.clearAll();
    }
}

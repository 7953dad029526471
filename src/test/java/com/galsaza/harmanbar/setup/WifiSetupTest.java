/*
 * Runs the app's Wi-Fi setup calls through RNSetupManager against SpeakerHttps and SpeakerNsd. It
 * covers listing the speaker's networks, joining one, saving the password, finding the speaker
 * again and reading the phone's network. Before each test, RxJava's io scheduler is swapped for a
 * TestScheduler, the speaker gets its networks and the phone sits on the speaker's network, and
 * then the app starts. The answer helper moves the io clock and the main looper forward together
 * until a reply arrives. After each test the app goes to the background and RxJava's hooks are
 * reset.
 */
package com.galsaza.harmanbar.setup;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.utils.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.AndroidStart;
import standin.SpeakerHttps;
import standin.SpeakerNsd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi setup through the speaker's HTTPS API: the speaker's networks, joining one, the phone's network. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    /**
     * The network description connectAp receives, with the SSID hex-encoded as the speaker reports
     * it.
     */
    private static final String HOME = "{\"ssid\":\"" + AppUtil.bytesToHex("home") + "\",\"channel\":\"6\",\"auth\":\"WPA2PSK\",\"encry\":\"AES\"}";
    /** The app's background work (Schedulers.io) runs in steps of this clock, one second each. */
    private final TestScheduler io = new TestScheduler();
    private ActivityController<MainActivity> app;
    private JavaScriptSide js;

    @Before
    public void start() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        SpeakerHttps.start();
        // home is added twice, at 9 and at 80, so the listing has to merge it to the stronger
        // entry.
        SpeakerHttps.addAccessPoint("home", "secret", 9);
        SpeakerHttps.addAccessPoint("cafe", "", 50);
        SpeakerHttps.addAccessPoint("home", "secret", 80);
        SpeakerHttps.phoneOnSpeakerAp();
        app = AndroidStart.start();
        js = new JavaScriptSide(RuntimeEnvironment.getApplication());
    }

    /** The app goes to the background, so the next test's start brings it to the foreground again. */
    @After
    public void end() {
        AndroidStart.background(app);
        RxJavaPlugins.reset();
    }

    /** Calls RNSetupManager.method and lets the app run, a second at a time, until it answers. */
    private JavaScriptSide.Message answer(String method, Object... args) throws Exception {
        js.call("RNSetupManager", method, args);
        // Allows up to 60 simulated seconds and waits 20 ms of real time each round before moving
        // both clocks on. It returns null if no reply came in that time.
        for (int second = 0; second < 60; second++) {
            JavaScriptSide.Message message = js.next(20);
            if (message != null) return message;
            io.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return null;
    }

    @Test
    public void getApListListsEachNetworkOnceWithItsStrongestAccessPoint() throws Exception {
        String list = (String) answer("getApList").value();
        // home comes first at RSSI 80, the stronger of its two entries, and cafe follows at 50.
        // ssid stays hex while ssidShow holds the decoded name.
        assertTrue(list, list.matches("\\{\"res\":\"3\",\"aplist\":\\[\\{[^}]*\"rssi\":\"80\",\"ssid\":\"686F6D65\",\"ssidShow\":\"home\"},"
                + "\\{[^}]*\"rssi\":\"50\",\"ssid\":\"63616665\",\"ssidShow\":\"cafe\"}]}"));
    }

    /** The speaker sees no network at the first three polls; the fourth poll's list is still the answer. */
    @Test
    public void getApListWaitsForTheLastPoll() throws Exception {
        SpeakerHttps.clearAccessPoints();
        js.call("RNSetupManager", "getApList");
        // The first 12 seconds cover the three polls that see no network. cafe is added before the
        // next 6 seconds reach the fourth poll, whose list must be the answer.
        io.advanceTimeBy(12, TimeUnit.SECONDS);
        SpeakerHttps.addAccessPoint("cafe", "", 50);
        io.advanceTimeBy(6, TimeUnit.SECONDS);
        String list = (String) js.next(1000).value();
        assertTrue(list, list.contains("\"ssidShow\":\"cafe\""));
    }

    @Test
    public void connectApResolvesWhetherTheSpeakerJoined() throws Exception {
        // With a wrong password the call resolves false and the speaker joins nothing.
        assertEquals(false, answer("connectAp", "home", "wrong", HOME).value());
        assertNull(SpeakerHttps.joined());
        assertEquals(true, answer("connectAp", "home", "secret", HOME).value());
        assertEquals("home", SpeakerHttps.joined());
    }

    @Test
    public void afterTheJoinTheSpeakerIsBackOnlineAndThePasswordIsSaved() throws Exception {
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        // The password lookup returns an empty string before any join has saved one.
        assertEquals("", answer("getSSIDPwd", "home").value());
        assertEquals(true, answer("isZentaliaAp").value());
        assertEquals(true, answer("connectAp", "home", "secret", HOME).value());
        assertEquals(true, answer("isDeviceOnlineWithTimeOut").value());
        assertEquals("secret", answer("getSSIDPwd", "home").value());
    }

    @Test
    public void isZentaliaApTellsWhetherThePhoneSitsOnTheSpeakersNetwork() throws Exception {
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        JavaScriptSide.Message onSpeaker = answer("isZentaliaAp");
        assertEquals(true, onSpeaker.value());
        // On the speaker's network the reply's second value carries the speaker's address and the
        // name it announced.
        assertTrue(String.valueOf(onSpeaker.values.get(1)).contains("\"ip\":\"127.0.0.1\",\"deviceName\":\"Living Room\""));
        SpeakerHttps.phoneOnHomeNetwork("home");
        assertEquals(false, answer("isZentaliaAp").value());
    }

    @Test
    public void getSSIDAndToSystemSettingShowThePhonesNetwork() throws Exception {
        // The phone's current network is still the speaker's access point, as set before the test.
        assertEquals(SpeakerHttps.SPEAKER_AP, answer("getSSID").value());
        js.call("RNSetupManager", "toSystemSetting");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
    }
}

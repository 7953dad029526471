/*
 * Drives the Alexa jobs of the RNAlexaManager module through JavaScriptSide, as JavaScript would
 * call them, under Robolectric, against SpeakerAlexa and a speaker that SpeakerNsd makes
 * discoverable. The setup method starts a new app for each test and waits until ServiceManager
 * holds the discovered speaker. It keeps that speaker's uuid, which every job is addressed by.
 * signInScreen and page open CBLActivity from the intent the app starts and wait for the URL its
 * WebView loads. Sign-in results arrive later through js.next: 0 once signed in, 1 when the
 * speaker stops and 2 when the user leaves the screen.
 */
package com.galsaza.harmanbar.alexa;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.view.CBLActivity;
import com.zentalia.bonjour.manage.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import standin.AndroidStart;
import standin.SpeakerAlexa;
import standin.SpeakerNsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Alexa jobs of RNAlexaManager against the stand-in speaker, and the sign-in screen they open. */
@RunWith(RobolectricTestRunner.class)
public class AlexaTest {
    private static final String ALEXA = "RNAlexaManager";
    private ActivityController<MainActivity> app;
    private ActivityController<CBLActivity> screen;
    private JavaScriptSide js;
    private String uuid;

    /** A fresh app (its discovery singletons too) that has found the signed-out speaker. */
    @Before
    public void start() throws Exception {
        SpeakerAlexa.start();
        app = AndroidStart.start();
        js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        SpeakerNsd.appear("Living Room", SpeakerNsd.MODEL, SpeakerNsd.TYPE);
        // Polls at most 500 times at 10 ms, about 5 s, idling the JavaScript side each round so
        // discovery results get delivered; if no speaker turns up, get(0) below throws and the
        // test fails in setup.
        for (int i = 0; i < 500 && ServiceManager.getAll().isEmpty(); i++) {
            JavaScriptSide.idle();
            Thread.sleep(10);
        }
        // Every job below is addressed by this uuid, except in the test for an unknown speaker,
        // which passes "nobody".
        uuid = ServiceManager.getAll().get(0).getUuid();
    }

    /** The app goes to the background, so the next test's app comes to the foreground anew. */
    @After
    public void end() {
        // JUnit makes a new instance for each test, so screen stays null unless that test called
        // signInScreen.
        if (screen != null) screen.pause().stop().destroy();
        AndroidStart.background(app);
    }

    /** alexaSignIn starts the screen; it is opened as Android would. */
    private ActivityController<CBLActivity> signInScreen() throws Exception {
        // Robolectric records the intent the app started rather than opening the screen. The test
        // checks that it targets CBLActivity, then builds the activity from it through its full
        // setup lifecycle.
        js.call(ALEXA, "alexaSignIn", uuid);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CBLActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(CBLActivity.class, intent).setup();
        return screen;
    }

    /** The page the screen's WebView shows, once it has one (the screen may first ask the speaker). */
    private static String page(ActivityController<CBLActivity> screen) throws Exception {
        // The WebView is taken as the first child of the content view, so the screen's layout must
        // put it there.
        WebView web = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Up to about 5 s of polling, as the screen may need an answer from the speaker before it
        // loads anything.
        for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            JavaScriptSide.idle();
            Thread.sleep(10);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void signInWithTheSpeakersPage() throws Exception {
        assertEquals(false, js.await(ALEXA, "isAlexaLogin", uuid).value());
        ActivityController<CBLActivity> screen = signInScreen();
        assertEquals(SpeakerAlexa.pageUrl(), page(screen));
        // completeSignIn finishes the sign-in on the speaker's side. The alexaSignIn promise then
        // resolves 0 within 10 s and the screen finishes itself.
        assertTrue(SpeakerAlexa.completeSignIn());
        assertEquals(0, js.next(10_000).value());
        assertTrue(screen.get().isFinishing());
        assertEquals(true, js.await(ALEXA, "isAlexaLogin", uuid).value());
    }

    /** Without an earlier isAlexaLogin the screen asks the speaker for its page; leaving it resolves 2. */
    @Test
    public void leavingTheScreenResolves2() throws Exception {
        ActivityController<CBLActivity> screen = signInScreen();
        assertEquals(SpeakerAlexa.pageUrl(), page(screen));
        // Pressing back, with no sign-in done, is what makes the promise resolve 2.
        screen.get().onBackPressed();
        assertEquals(2, js.next(10_000).value());
        assertTrue(screen.get().isFinishing());
    }

    /** A stopping speaker (state 4) resolves 1; isAlexaLogin then answers false and has the speaker reset. */
    @Test
    public void stoppingSpeakerResolves1() throws Exception {
        signInScreen();
        SpeakerAlexa.stop();
        assertEquals(1, js.next(10_000).value());
        assertEquals(false, js.await(ALEXA, "isAlexaLogin", uuid).value());
        // The reset happens asynchronously after the promise resolves, so the state is polled for
        // about 5 s before the check.
        for (int i = 0; i < 500 && SpeakerAlexa.state() != SpeakerAlexa.SIGNED_OUT; i++) Thread.sleep(10);
        assertEquals(SpeakerAlexa.SIGNED_OUT, SpeakerAlexa.state());
    }

    @Test
    public void languageRoundTrip() throws Exception {
        // The new language is accepted with true and reads back unchanged.
        assertEquals(true, js.await(ALEXA, "setAlexaLanguage", uuid, "de-DE").value());
        assertEquals("de-DE", js.await(ALEXA, "getAlexaLanguage", uuid).value());
    }

    @Test
    public void signOutResetsTheSpeaker() throws Exception {
        // Signing in on the speaker's side alone, without the screen, is enough for isAlexaLogin
        // to answer true.
        SpeakerAlexa.completeSignIn();
        assertEquals(true, js.await(ALEXA, "isAlexaLogin", uuid).value());
        assertEquals(true, js.await(ALEXA, "alexaSignOut", uuid).value());
        // The reset has already happened by the time the sign-out promise resolves, so no polling
        // is needed here.
        assertEquals(SpeakerAlexa.SIGNED_OUT, SpeakerAlexa.state());
    }

    @Test
    public void unknownSpeakerGetsTheCodesOwnAnswers() throws Exception {
        // A uuid that matches no speaker gets fixed answers: false, 2, an empty string and false.
        // isAlexaLogin answers a number here, not a boolean.
        assertEquals(false, js.await(ALEXA, "alexaSignOut", "nobody").value());
        assertEquals(2, js.await(ALEXA, "isAlexaLogin", "nobody").value());
        assertEquals("", js.await(ALEXA, "getAlexaLanguage", "nobody").value());
        assertEquals(false, js.await(ALEXA, "setAlexaLanguage", "nobody", "de-DE").value());
    }

    /** Without the Alexa app: false and its store page; with it: true and the app itself. */
    @Test
    public void alexaAppInstalledOrNot() throws Exception {
        // Robolectric's package manager knows of no Alexa app at first, so gotoAlexaApp opens its
        // store page instead.
        assertEquals(false, js.await(ALEXA, "installedAlexa").value());
        js.call(ALEXA, "gotoAlexaApp");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app", store.getDataString());

        // The package is made known by adding one activity with a MAIN/LAUNCHER filter. After
        // that, installedAlexa answers true and gotoAlexaApp starts that very component.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("com.amazon.dee.app", "com.amazon.dee.app.MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        assertEquals(true, js.await(ALEXA, "installedAlexa").value());
        js.call(ALEXA, "gotoAlexaApp");
        assertEquals(launcher, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}

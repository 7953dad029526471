/*
 * Starts the app as Android would and checks that its React Native host exposes, by name, the six
 * modules JavaScript calls, and that the application hands out one host instance every time.
 */
package com.galsaza.harmanbar.app;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;
import com.galsaza.harmanbar.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidStart;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startedAppsReactNativeHostYieldsTheSixModules() {
        ActivityController<MainActivity> app = AndroidStart.start();
        JavaScriptSide js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"RNAlexaManager", "RNAppManager", "RNBLEManager", "RNSetupManager",
                "LPNetworkObserverRN", "FeedBackRNManager"}) {
            // The message lists the module names present, so a failure shows which one is missing.
            assertTrue(name + " in " + js.modules.keySet(), js.modules.containsKey(name));
        }
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // assertSame checks identity: two calls must return the same host object, not equal
        // copies.
        assertSame(application.getReactNativeHost(), application.getReactNativeHost());
        // Backgrounding leaves the app's foreground state as the other tests expect to find it.
        AndroidStart.background(app);
    }
}

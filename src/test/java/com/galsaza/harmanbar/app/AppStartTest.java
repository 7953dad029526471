package com.galsaza.harmanbar.app;

import com.facebook.react.JavaScriptSide;
import com.galsaza.harmanbar.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startedAppsReactNativeHostYieldsTheSixModules() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JavaScriptSide js = new JavaScriptSide(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"RNAlexaManager", "RNAppManager", "RNBLEManager", "RNSetupManager",
                "LPNetworkObserverRN", "FeedBackRNManager"}) {
            assertTrue(name + " in " + js.modules.keySet(), js.modules.containsKey(name));
        }
    }
}

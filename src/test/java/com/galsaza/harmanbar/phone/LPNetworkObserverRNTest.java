/*
 * Calls LPNetworkObserverRN through the JavaScript side while Phone switches Wi-Fi on and off. It
 * checks the state the module resolves and the change notifications it emits, where 1 means
 * connected and 0 not connected.
 */
package com.galsaza.harmanbar.phone;

import com.facebook.react.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Phone;

import static org.junit.Assert.assertEquals;

/** LPNetworkObserverRN's jobs as the JavaScript side calls them, with a Wi-Fi network set through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class LPNetworkObserverRNTest {
    private final JavaScriptSide js = new JavaScriptSide(RuntimeEnvironment.getApplication());

    private List<Object> events() {
        // Returns the value of every LPNetworkStateChangeNotify event received so far, so the list
        // only grows during a test.
        return js.events("LPNetworkStateChangeNotify").stream().map(JavaScriptSide.Message::value).collect(Collectors.toList());
    }

    @Test
    public void currentNetworkStateResolvesThenNotifiesWifiComingAndGoing() throws Exception {
        assertEquals(0, js.await("LPNetworkObserverRN", "LPCurrentNetworkState").value());
        Phone.network(true);
        Phone.network(false);
        // Each switch emits exactly one event, with 1 for on and 0 for off.
        assertEquals(Arrays.asList(1, 0), events());
        Phone.network(true);
        assertEquals(1, js.await("LPNetworkObserverRN", "LPCurrentNetworkState").value());
        Phone.network(false);
        // The list still holds the first two events, so the expected list is 1, 0 followed by 1, 0
        // from the second cycle.
        assertEquals(Arrays.asList(1, 0, 1, 0), events());
    }

    @Test
    public void localNetworkStateResolvesOne() throws Exception {
        // The local network state resolves to 1 without any network having been set.
        assertEquals(1, js.await("LPNetworkObserverRN", "LPLocalNetworkState").value());
    }
}

/*
 * Checks ApListFilter on hand-built access-point lists. Each list is run through filterApList, and
 * the result is turned into "ssidShow@rssi" strings in the order it was returned.
 */
package com.galsaza.harmanbar.setup;

import com.galsaza.harmanbar.model.ApListResult;
import com.galsaza.harmanbar.utils.ApListFilter;
import com.galsaza.harmanbar.utils.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The speaker's access-point list as the setup screens get it. */
@RunWith(RobolectricTestRunner.class)
public class ApListFilterTest {
    private static ApListResult.ApList ap(String ssid, String rssi) {
        // Builds an entry from only an SSID and an RSSI, with the other fields fixed. The SSID is
        // passed in hex, as the speaker reports it.
        return new ApListResult.ApList("WPA2PSK", rssi + ssid, "1", "AES", "0", rssi, ssid, null);
    }

    private static List<String> shown(ApListResult.ApList... aps) {
        List<String> shown = new ArrayList<>();
        for (ApListResult.ApList ap : ApListFilter.INSTANCE.filterApList(new ApListResult("4", Arrays.asList(aps))).getAplist()) {
            shown.add(ap.getSsidShow() + "@" + ap.getRssi());
        }
        return shown;
    }

    @Test
    public void oneEntryPerSsidWithItsStrongestAccessPointByNumber() {
        String home = AppUtil.bytesToHex("home");
        String cafe = AppUtil.bytesToHex("cafe");
        // The RSSIs are compared as numbers: among 9, 80 and 10 for home, 80 wins, where a text
        // comparison would pick "9". Each SSID stays at the place of its first entry.
        assertEquals(Arrays.asList("home@80", "cafe@7"), shown(ap(home, "9"), ap(cafe, "7"), ap(home, "80"), ap(home, "10")));
        // With negative values the larger number is the stronger one, so -45 beats -80.
        assertEquals(Arrays.asList("home@-45"), shown(ap(home, "-80"), ap(home, "-45")));
    }

    @Test
    public void ssidsAreHexDecodedAndEmptyOrAllZeroOnesDropped() {
        // The SSIDs "0000", empty and null are dropped. "zz" is not hex, so it is kept, is shown
        // as an empty name, and comes out as "@2".
        assertEquals(Arrays.asList("Café 5G@1", "@2"),
                shown(ap(AppUtil.bytesToHex("Café 5G"), "1"), ap("0000", "3"), ap("", "3"), ap(null, "3"), ap("zz", "2")));
    }
}

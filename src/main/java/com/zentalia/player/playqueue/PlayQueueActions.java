/*
 * Static wrappers for key-mapping and preset actions of the play-queue service. Each call goes to
 * the shared play-queue helper, and any exception thrown during the call is reported through
 * reportError on the supplied callback.
 */
package com.zentalia.player.playqueue;

import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.zentalia.player.action.DlnaDevicePlayer;

import org.teleal.cling.model.meta.Device;

public class PlayQueueActions extends DlnaDevicePlayer {
    public static void setKeyMapping(String keyMapping, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().setKeyMapping(keyMapping, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The public signature takes the device first, but the helper takes the preset first. Keep
     * this order in mind when changing either side.
     */
    public static void setSpotifyPreset(Device device, int preset, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().setSpotifyPreset(preset, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The key mapping comes back on the callback. Nothing is stored here between a get and a later
     * set.
     */
    public static void getKeyMapping(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getKeyMapping(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }
}

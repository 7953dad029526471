/*
 * Static wrappers that send AVTransport actions to a UPnP device through the shared AVTransport
 * helper. Each method passes its arguments and callback to the helper unchanged, and the device's
 * answer arrives later on that callback. Any exception thrown while the call is being made is
 * caught and reported at once through reportError on the same callback. Callers therefore handle
 * success and failure in one place, and neither path runs when the callback is null.
 */
package com.zentalia.player.avtransport;

import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.zentalia.player.action.DlnaDevicePlayer;

import org.teleal.cling.model.meta.Device;

public class AvTransportActions extends DlnaDevicePlayer {
    /**
     * The position value is forwarded as given. Nothing here checks its range or converts its
     * units, so both depend on the helper and the device.
     */
    public static void seek(int position, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().seek(position, device, actionCallback);
        } catch (Exception e) {
            // The failure is reported before this method returns. Callers must be ready for
            // failure() to run on their own thread, and not only later as an asynchronous reply.
            reportError(e, actionCallback);
        }

    }

    /**
     * The URI and its metadata travel together as one request. The metadata string is not parsed
     * or checked here.
     */
    public static void setAvTransportUri(String uri, String metaData, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().setAVTransportURI(uri, metaData, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * This has the same catch-and-report shape as the other queries. The result map's keys are set
     * by the helper, not by this class.
     */
    public static void getInfoEx(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getInfoEx(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void getMediaInfo(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getMediaInfo(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }

    }

    public static void getPositionInfo(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getPositionInfo(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The transport state comes back on the callback's success map. Nothing is cached here, so
     * each call makes a new request.
     */
    public static void getTransportInfo(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getTransportInfo(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void getTransportSettings(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getTransportSettings(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * For next, previous, play, pause and stop, track and playback changes happen on the device.
     * This class keeps no local state that could drift from it.
     */
    public static void next(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().next(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void pause(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().pause(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void play(Device device, IWiimuActionCallback actionCallback) {
        try{
            WiimuUpnpActionCaller.getAVTransportHelper().play(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void previous(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().previous(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * Stop goes through the same path as pause. Whether a later play resumes or starts over is up
     * to the device.
     */
    public static void stop(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getAVTransportHelper().stop(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }
}

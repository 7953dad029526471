/*
 * Static helpers shared by the device action classes. They turn exceptions and UPnP failure
 * responses into an Exception passed to an IWiimuActionCallback, pass success maps straight
 * through, and hand Cling action callbacks to the control point reached through the
 * ZentaliaManager singleton. Every report method does nothing when the listener is null.
 */
package com.zentalia.player.action;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.upnp.IWiimuActionCallback;

import java.util.Map;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ActionCallbackNotResponse;
import org.teleal.cling.model.message.UpnpResponse;

public abstract class DlnaDevicePlayer {

    public static void reportError(Throwable throwable, IWiimuActionCallback listener) {
        if (listener != null) {
            // Only the message is carried over, so the caller never sees the original exception
            // type or its stack trace.
            listener.failure(new Exception(throwable.getMessage()));
        }
    }

    public static void reportFailure(String functionName, UpnpResponse response, String msg, IWiimuActionCallback listener) {
        String resString = response == null ? "" : response.toString();
        String msgString = msg == null ? "" : msg;
        String preStr = functionName != null ? functionName : "none-func";
        // For example, a null function name, a null response and msg "timeout" give the message
        // "none-func failure ---->,timeout".
        reportError(new IllegalStateException(preStr+" failure ---->" + resString + "," + msgString), listener);
    }

    public static void reportSuccess(Map actionParam, IWiimuActionCallback listener) {
        if (listener != null) {
            listener.success(actionParam);
        }
    }
    public static void execute(ActionCallback callback) {
        ZentaliaManager.getInstance().getWiimuUpnpTemplate().getControlPoint().execute(callback);
    }

    /**
     * This overload is picked by the static type of the argument, for actions whose callback type
     * expects no response.
     */
    public static void execute(ActionCallbackNotResponse callbackNotResponse) {
        ZentaliaManager.getInstance().getWiimuUpnpTemplate().getControlPoint().execute(callbackNotResponse);
    }


}

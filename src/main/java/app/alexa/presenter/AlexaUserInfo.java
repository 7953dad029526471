/*
 * Finds the media renderer registered under the given UPnP uuid and asks the play-queue helper for
 * its user info of type "ALEXA"; the outcome arrives through the supplied callback.
 */
package app.alexa.presenter;

import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;

import org.teleal.cling.model.meta.Device;

public class AlexaUserInfo {
    public static void fetchUserInfo(String upnpUuid, IWiimuActionCallback callback) {
        Device targetDmr = DlnaPlayerData.me().getMediaRenderByuuid(upnpUuid);
        WiimuUpnpActionCaller.getPlayQueueHelper().getUserInfo(targetDmr, "ALEXA", callback);
    }
}

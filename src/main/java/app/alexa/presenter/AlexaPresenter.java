/*
 * Adapts device objects to the uuid-and-IP calls of AlexaRequestPresenter and supplies the HTTP
 * transport those calls use. Each public wrapper pulls the UPnP uuid and IP from a DeviceItem and
 * delegates. It does nothing when the device or its status is null, so the callback is then never
 * invoked. sendRequest resolves the device again by UPnP uuid, sends a GET, and relays the decoded
 * body or the error to the IAlexaPresenter. requestUserInfo instead goes over UPnP through
 * AlexaUserInfo and relays the "Result" entry.
 */
package app.alexa.presenter;

import android.content.Context;
import android.webkit.WebView;

import app.alexa.model.AlexaLoginParams;
import app.alexa.model.AlexaSessionParams;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.alexa.request.presenter.AlexaRequestPresenter;
import com.zentalia.alexa.request.presenter.IAlexaLogin;
import com.zentalia.alexa.request.presenter.IAlexaPresenter;
import com.zentalia.alexa.request.presenter.IAlexaSplashListener;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.request.RequestItem;

import java.util.Map;

public class AlexaPresenter extends AlexaRequestPresenter {

    public AlexaPresenter(Context context) {
        super(context);
    }

    /**
     * Looks up the currently known device by UPnP uuid in the shared device manager; sendRequest
     * uses it so the address reflects the manager's current state.
     */
    private static DeviceItem findDevice(String upnpUuid) {
        return WiimuUpnpDeviceManager.me().getDeviceItemByuuid(upnpUuid);
    }

    public void loginWithDevice(DeviceItem device, WebView webView, AlexaSessionParams sessionParams, IAlexaLogin presenter) {
        if (device != null && device.getDevStatus() != null)
            loginWithWebView(device.getUpnp_uuid(), device.getDevStatus().getIP(), webView, sessionParams, presenter);
    }

    /**
     * Gathers the UPnP uuid, uuid, IP and Alexa version from the device status into
     * AlexaLoginParams; it is the only wrapper that builds that object before delegating.
     */
    public void showSplash(DeviceItem device, WebView webView, IAlexaSplashListener listener) {
        if (device != null && device.getDevStatus() != null) {
            String upnpUuid = device.getUpnp_uuid();
            String uuid = device.getDevStatus().getUuid();
            String ip = device.getDevStatus().getIP();
            String alexaVer = device.getDevStatus().getAlexa_ver();
            AlexaLoginParams alexaLoginParams = new AlexaLoginParams.AlexaLoginParamsBuilder().setUpnpUuid(upnpUuid).setUuid(uuid).setIp(ip)
                    .setAlexaVer(alexaVer)
                    .build();
            openSplashScreen(alexaLoginParams, webView, listener);
        }
    }

    public void getLanguage(DeviceItem device, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            getLanguage(device.getUpnp_uuid(), device.getDevStatus().getIP(), presenter);
    }

    public void setLanguage(DeviceItem device, String language, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            setLanguage(device.getUpnp_uuid(), device.getDevStatus().getIP(), language, presenter);
    }

    /**
     * Sends a GET to the device's base URL with the command appended, using the device's IP and
     * security setting; returns silently when no device matches the uuid.
     */
    @Override
    protected void sendRequest(String upnpUuid, String ip, String command, IAlexaPresenter presenter) {
        // The ip argument is not read: the address and security setting come from the looked-up
        // device, and an unknown uuid returns without calling the presenter.
        DeviceItem device = findDevice(upnpUuid);
        if (device == null) {
            return;
        }
        RequestItem item = new RequestItem.Builder()
                .ip(device.getDevStatus().getIP())
                .security(device.getDevStatus().getSecurity())
                .build();

        // A command from AlexaCommands such as "getAsrStatus" is appended directly after the base
        // URL built from the same RequestItem.
        String baseUrl = HttpApiClient.buildBaseUrl(item);
        String url = baseUrl + command;
        HttpApiClient.forItem(item)
                .get(url, new DefaultResponseCallback() {
                    @Override
                    public void onSuccess(OkHttpResponseItem resp) {
                        // A null response is routed through onFailure, so the presenter sees a
                        // failure rather than no call at all.
                        if (resp == null)
                            onFailure(new Exception("err"));
                        else {
                            // Decodes the body with the platform default charset.
                            String msg = new String(resp.bytes);
                            // Each presenter call is guarded, so with a null presenter the request
                            // is sent and its result is dropped.
                            if (presenter != null) {
                                presenter.onSuccess(msg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (presenter != null) {
                            presenter.onFailure(e);
                        }
                    }
                });
    }

    public void getAsrStatus(DeviceItem device, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            getAsrStatus(device.getUpnp_uuid(), device.getDevStatus().getIP(), presenter);
    }

    public void setPrompt(DeviceItem device, String state, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            setPrompt(device.getUpnp_uuid(), device.getDevStatus().getIP(), state, presenter);
    }

    public void queryStatus(DeviceItem device, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            queryStatus(device.getUpnp_uuid(), device.getDevStatus().getIP(), presenter);
    }

    public void logOut(DeviceItem device, IAlexaPresenter presenter) {
        if (device != null && device.getDevStatus() != null)
            logOut(device.getUpnp_uuid(), device.getDevStatus().getIP(), presenter);
    }

    /**
     * Fetches user info over UPnP instead of HTTP; the map entry "Result" is passed to the
     * presenter as a string.
     */
    public void requestUserInfo(String upnpUuid, IAlexaPresenter presenter) {
        try {
            AlexaUserInfo.fetchUserInfo(upnpUuid, new IWiimuActionCallback() {
                @Override
                public void success(Map map) {
                    Object result = map.get("Result");
                    // A missing Result is turned into a failure with the message "Result error"
                    // and reported through the same failure path.
                    if (result == null) {
                        failure(new Exception("Result error"));
                    } else {
                        if (presenter != null) {
                            presenter.onSuccess(result.toString());
                        }
                    }
                }

                @Override
                public void failure(Exception ex) {
                    if (presenter != null) {
                        presenter.onFailure(ex);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the request are only printed, so in that case the
            // presenter receives neither success nor failure.
            e.printStackTrace();
        }
    }
}

/*
 * Sends commands to networked devices and turns their replies into callbacks. Each request method
 * builds a RequestItem from the device's current status (IP and security), gets a URL from
 * RequestUrls, and issues a GET or POST through HttpApiClient.forItem, mostly with NetworkConfig's
 * default headers. Replies arrive in DefaultResponseCallback subclasses, which decode the body,
 * parse it with WiimuDeviceUtils, JSONObject or AesUtils, and report to the caller's listener
 * interface. The only shared state is the lazily created singleton, and getDeviceStatus also
 * replaces the DeviceItem's status, which later requests read for their address.
 */
package com.zentalia.request;

import android.text.TextUtils;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.utils.ByteIntConverter;
import com.android.wiimu.utils.GsonUtil;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.network.DefaultResponseCallback;
import com.zentalia.network.HttpApiClient;
import com.zentalia.network.NetworkConfig;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.tvs.AesUtils;
import com.zentalia.tvs.GetTvsProfileCallback;
import com.zentalia.tvs.TvsProfile;
import com.zentalia.tvs.TvsProfileRecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZentaliaRequestAction {
    private static ZentaliaRequestAction instance = null;
    /**
     * The instance is created lazily under a lock on the class. The null test is repeated inside
     * the lock so that two callers who both pass the first test do not each construct one.
     */
    public static ZentaliaRequestAction getInstance() {
        if (instance == null) {
            synchronized (ZentaliaRequestAction.class) {
                if (instance == null) {
                    instance = new ZentaliaRequestAction();
                }
            }
        }
        return instance;
    }
    private ZentaliaRequestAction() {
    }

    /**
     * IP and security are read from the device's current status on every call, so a status
     * replaced by getDeviceStatus changes where later requests go. deviceItem and its status must
     * be non-null.
     */
    private RequestItem buildRequestItem(DeviceItem deviceItem) {
        return new RequestItem.Builder().ip(deviceItem.getDevStatus().getIP()).security(deviceItem.getDevStatus().getSecurity()).build();
    }
    /**
     * 杀掉从设备
     *
     * @param deviceItem        主设备
     * @param slaveDevIp        从设备的ip地址
     * @param iExitGroupRequest 回调
     */
    public void kickSlave(DeviceItem deviceItem, String slaveDevIp, final IExitGroupRequest iExitGroupRequest) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getSlaveKickoutUrl(requestItem, slaveDevIp);
        // A null response becomes a failure. Otherwise the body is decoded as UTF-8 and passed on
        // as success without checking its content, so device error text still reaches onSucess.
        DefaultResponseCallback callback = new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception exception) {
                if (null != iExitGroupRequest) {
                    iExitGroupRequest.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                if (responseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                // If decoding fails, the empty string stays and success is still reported with "".
                String response = "";
                try {
                    response = new String(responseItem.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (null != iExitGroupRequest) {
                    iExitGroupRequest.onSucess(response);
                }
            }
        };
        // A fresh list holding only Accept-Language is used here, instead of NetworkConfig's
        // default headers.
        List<HttpApiClient.Header> headers = new ArrayList<>();
        headers.add(new HttpApiClient.Header("Accept-Language", "en-us"));
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,callback);
    }


    /**
     * The caller's callback receives the raw response unchanged; no parsing or null check happens
     * here.
     */
    public void ungroup(DeviceItem deviceItem,  DefaultResponseCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getUngroupUrl(requestItem);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,callback);
    }

    public void connectToMasterAp(DeviceItem deviceItem, final DeviceItem slaveItem, DeviceItem masterItem) {
        //join to master
        slaveItem.getDevStatus().getIP();
        // The master IP comes from deviceItem, while SSID, channel and key come from masterItem;
        // the command itself goes to slaveItem.
        String masterDevIp = deviceItem.getDevStatus().getIP();

        DeviceItemStatus devItemStatus = masterItem.getDevStatus();
        String ssid = devItemStatus.getSSID();
        String channel = devItemStatus.getWifiChannel();
        // ssid.getBytes() uses the platform default charset, and the hex text goes in as produced,
        // without the upper-casing that connectToMasterApWithCallback applies.
        String hexSsid = ByteIntConverter.bytesToHexString(ssid.getBytes());
        String psk = devItemStatus.getPsk();
        // An empty key selects an open network: psk "" gives auth=OPEN, encry=NONE and an empty
        // pwd field, while any non-empty key gives WPA2PSK with AES. A null psk would throw here.
        String auth = psk.length() != 0 ? "WPA2PSK" : "OPEN";
        String encryption = psk.length() != 0 ? "AES" : "NONE";
        // Fields are colon-separated key=value pairs after the master IP. chext=1 here, whereas
        // connectToMasterApWithCallback sends chext=0 and omits the multiroom:ConnnectAP prefix.
        String command = "multiroom:ConnnectAP:" + masterDevIp +
                ":ConnectMasterAp:ssid=" + hexSsid +
                ":ch=" + channel +
                ":auth=" + auth +
                ":encry=" + encryption +
                ":pwd=" + ByteIntConverter.bytesToHexString(psk.getBytes()) +
                ":chext=1";

        RequestItem requestItem = buildRequestItem(slaveItem);
        String url = RequestUrls.getCommandUrl(requestItem, command);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        // Both overrides only call the DefaultResponseCallback behaviour, so the caller gets no
        // result from this method.
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url, new DefaultResponseCallback() {

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
            }

            @Override
            public void onSuccess(OkHttpResponseItem response) {
                super.onSuccess(response);
            }
        });
    }

    /**
     * Unlike connectToMasterAp, SSID, channel and key come from slaveItem's status, the
     * ConnectMasterAp command goes to deviceItem, and the hex values are upper-cased.
     */
    public void connectToMasterApWithCallback(DeviceItem deviceItem, final DeviceItem slaveItem, DefaultResponseCallback callback) {
        //join to master
        DeviceItemStatus devItemStatus = slaveItem.getDevStatus();
        DeviceItemStatus masterStatus = deviceItem.getDevStatus();
        String ssid = devItemStatus.getSSID();
        String masterIP = masterStatus.getIP();
        String channel = devItemStatus.getWifiChannel();
        String hexSsid = ByteIntConverter.bytesToHexString(ssid.getBytes()).toUpperCase();
        String psk = devItemStatus.getPsk();
        String auth = psk.length() != 0 ? "WPA2PSK" : "OPEN";
        String encryption = psk.length() != 0 ? "AES" : "NONE";
        String command = "ConnectMasterAp:ssid=" + hexSsid +
                ":ch=" + channel +
                ":auth=" + auth +
                ":encry=" + encryption +
                ":pwd=" + ByteIntConverter.bytesToHexString(psk.getBytes()).toUpperCase() +
                ":chext=0";
        // The request is addressed with deviceItem's IP and security, and the caller's callback
        // gets the raw reply.
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getCommandUrl(requestItem, command);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url, callback);
    }

    /**
     * @param deviceItem                设备信息
     * @param iDeviceItemStatusListener 设备状态回调
     * @description 获取设备状态信息
     */
    public void getDeviceStatus(DeviceItem deviceItem, final IDeviceItemStatusListener iDeviceItemStatusListener) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getStatusExUrl(requestItem);
        WiimuLogger.logV("getStatusEx", "url: " + url);

        // Uses plain get with no header list, unlike the other requests in this class.
        HttpApiClient.forItem(requestItem).get(url, new DefaultResponseCallback() {
            public void onSuccess(OkHttpResponseItem responseItem) {
                if (responseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                // Any exception in decoding, parsing or the listener's own onSuccess is caught and
                // routed to onFailure, so a listener that throws also receives onFailed.
                try {
                    String response = new String(responseItem.bytes, "UTF-8");
                    ZentaliaLog.logInfo("ZENTALIA_SDK", "get status success result: " + response);
                    // The parsed status replaces deviceItem's status, so the next buildRequestItem
                    // for this device uses the IP and security just reported.
                    DeviceItemStatus status = WiimuDeviceUtils.getMasterDeviceStatus(response);

                    if(deviceItem != null) {
                        deviceItem.setDevStatus(status);
                    }

                    if (null != iDeviceItemStatusListener) {
                        iDeviceItemStatusListener.onSuccess(status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // A null exception is logged with an empty message and passed to the listener
                // unchanged.
                WiimuLogger.logV("getStatusEx", "failure: " + (exception != null ? exception.getMessage() : ""));
                if (null != iDeviceItemStatusListener) {
                    iDeviceItemStatusListener.onFailed(exception);
                }
            }
        });
    }
    /**
     * Callbacks for getDeviceStatus: onSuccess gets the parsed status, and onFailed gets network,
     * null-response or parsing errors.
     */
    public interface IDeviceItemStatusListener {
        void onSuccess(DeviceItemStatus status);

        void onFailed(Throwable th);
    }

    /**
     * @param deviceItem        设备信息
     * @param iDevicePwdRequest 回调
     * @description 获取wifi的密码
     */
    public void getWifiSecurity(DeviceItem deviceItem, final IDevicePwdRequest iDevicePwdRequest) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getNetworkUrl(requestItem);
        DefaultResponseCallback callback = new DefaultResponseCallback() {
            public void onSuccess(OkHttpResponseItem responseItem) {
                if (responseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                String result = "";
                try {
                    result = new String(responseItem.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A trailing comma before the closing brace is removed so JSONObject can parse the
                // body. For example, {"a":"b",} of length 10 is cut to its first 8 characters
                // {"a":"b" and gets } appended, giving {"a":"b"}. Bodies of 7 characters or fewer
                // are left as they are.
                if (result.length() > 7 && result.endsWith("\",}")) {
                    int index = result.length();
                    if (index > 0) {
                        String newStr = result.substring(0, index - 2);
                        newStr = newStr + "}";
                        result = new String(newStr);
                    }
                }
                String psk = "";
                String type = "";
                try {
                    // securemode "0" reports an empty psk, and "1" reports psk if present or ""
                    // otherwise. Any other value, or a parse failure, falls through to the final
                    // onSucess below.
                    JSONObject jb = new JSONObject(result);
                    type = jb.getString("securemode");
                    if (type.equals("0")) {
                        if (null != iDevicePwdRequest) {
                            iDevicePwdRequest.onSucess("", type);
                        }
                        return;
                    } else if (type.equals("1")) {
                        if (jb.has("psk")) {
                            psk = jb.getString("psk");
                        }
                        if (null != iDevicePwdRequest) {
                            iDevicePwdRequest.onSucess(psk, type);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for an unrecognised securemode or a JSON error. Success is still
                // reported, with psk "" and type set to the value read, or "" if securemode could
                // not be read.
                if (null != iDevicePwdRequest) {
                    iDevicePwdRequest.onSucess(psk, type);
                }
            }

            public void onFailure(Exception exception) {
                if (null != iDevicePwdRequest) {
                    iDevicePwdRequest.onFailure(exception);
                }
            }
        };
        // Default headers plus Accept-Language are sent here, unlike kickSlave and
        // getSlaveDevices, which send Accept-Language alone.
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        headers.add(new HttpApiClient.Header("Accept-Language", "en-us"));
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,callback );
    }

    /**
     * Result listener for getWifiSecurity. secureMode carries the device's securemode string, and
     * "0" is paired with an empty psk.
     */
    public interface IDevicePwdRequest {
        void onSucess(String psk, String secureMode);

        void onFailure(Throwable th);
    }


    /**
     * @param deviceItem           设备信息
     * @param iSlaveDevicesRequest 回调
     * @description 获取从设备列表
     */
    public void getSlaveDevices(DeviceItem deviceItem, final ISlaveDevicesRequest iSlaveDevicesRequest) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getSlaveListUrl(requestItem);
        DefaultResponseCallback callback = new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception exception) {
                if (null != iSlaveDevicesRequest) {
                    iSlaveDevicesRequest.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                if (responseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                // A failed UTF-8 decode leaves "", and that empty text is still handed to
                // WiimuDeviceUtils.getSlaveDevices, whose list goes to onSuccess as returned.
                String response = "";
                try {
                    response = new String(responseItem.bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                List<DeviceItem> devList = WiimuDeviceUtils.getSlaveDevices(response);
                if (null != iSlaveDevicesRequest) {
                    iSlaveDevicesRequest.onSuccess(devList);
                }

            }
        };
        // Same header choice as kickSlave: only Accept-Language, not the defaults.
        List<HttpApiClient.Header> headers = new ArrayList<>();
        headers.add(new HttpApiClient.Header("Accept-Language", "en-us"));
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,callback);
    }


    public interface ISlaveDevicesRequest {
        void onSuccess(List<DeviceItem> list);

        void onFailure(Throwable th);
    }


    /**
     * Like ungroup, this hands the raw reply to the caller's callback, with default headers.
     */
    public void getTvsState(DeviceItem deviceItem,  DefaultResponseCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getTvsStateUrl(requestItem);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,callback);
    }

    /**
     * 断开tvs服务
     *
     * @param deviceItem 设备信息
     * @param callback   回调
     */
    public void logoutTvs(DeviceItem deviceItem, final RequestCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getTvsLogoutUrl(requestItem);
        DefaultResponseCallback responseCallback = new DefaultResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                // The body is decoded with the platform default charset and counts as success only
                // when it is exactly OK. Any other text becomes the failure message.
                String result = new String(responseItem.bytes);
                if (callback != null) {
                    if (TextUtils.equals(result, "OK")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception(result));
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // The base DefaultResponseCallback handling runs before the caller is told of the
                // failure.
                super.onFailure(exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        };
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,responseCallback);
    }

    /**
     * @param deviceItem 设备信息
     * @param callback   回调
     * @description 获取TVS配置信息
     */
    public void getTvsProfile(final DeviceItem deviceItem, final GetTvsProfileCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getTvsDevInfoUrl(requestItem);
        DefaultResponseCallback responseCallback = new DefaultResponseCallback() {
            public void onSuccess(OkHttpResponseItem responseItem) {
                // The body is decrypted with AesUtils using the first 16 characters of the device
                // uuid as key. A uuid shorter than 16 characters throws here before any callback
                // runs.
                String result = AesUtils.decrypt(new String(responseItem.bytes), deviceItem.getDevStatus().getUuid().substring(0, 16));
                WiimuLogger.logV("TVS_TAG", "get tvs Profile onSuccess");
                TvsProfile profile = null;
                // The profile is created only when there is a callback, and its dsn is the full
                // uuid, not the 16-character key.
                if (null != callback) {
                    profile = new TvsProfile();
                    profile.setDsn(deviceItem.getDevStatus().getUuid());
                }
                // Empty text, "unknown command" and "Failed" are treated as device errors and
                // reported through onFailure with that text.
                if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "unknown command")
                        && !TextUtils.equals(result, "Failed")) {
                    if (null != callback) {
                        // JSON errors are only printed, and the callback still gets the profile
                        // with dsn and whichever fields were read before the error. The
                        // client_secret value is stored through setProductId.
                        try {
                            JSONObject jb = new JSONObject(result);
                            if (jb.has("client_secret")) {
                                profile.setProductId(jb.getString("client_secret"));
                            }
                            if (jb.has("client_id")) {
                                profile.setClientId(jb.getString("client_id"));
                            }
                            if (jb.has("mode")) {
                                profile.setMode(jb.getInt("mode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(profile);
                    }
                } else if (null != callback) {
                    onFailure(new Exception(result));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (null != callback) {
                    callback.onFailure(exception);
                }
            }
        };
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url,responseCallback);
    }


    /**
     * 发送指令
     *
     * @param deviceItem 设备信息
     * @param callback   回调
     */
    public void sendCommand(DeviceItem deviceItem, String cmd, DefaultResponseCallback callback) {
        // cmd is appended to the base URL as is by RequestUrls.getCommandUrl, so it must hold the
        // full command text.
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getCommandUrl(requestItem, cmd);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url, callback);
    }

    /**
     * Listener used by kickSlave; onSucess receives the decoded reply text, even when it is empty.
     */
    public interface IExitGroupRequest {
        void onSucess(String response);

        void onFailure(Throwable throwable);
    }


    /**
     * 设置TVS clientID
     *
     * @param deviceItem 设备信息
     * @param deviceName
     * @param productId
     * @param clientId
     * @param callback   回调
     */
    public void setTvsClientId(DeviceItem deviceItem, String deviceName, String productId, String clientId, int mode, final RequestCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getSetTvsClientIdUrl(requestItem);
        DefaultResponseCallback responseCallback = new DefaultResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                // Same "OK" test as logoutTvs, decoded with the platform default charset.
                String result = new String(responseItem.bytes);
                if (callback != null) {
                    if (TextUtils.equals(result, "OK")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception(result));
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        };
        // A null productId and a null or empty clientId both become "", so the serialized record
        // carries empty strings rather than nulls. deviceName is passed on as given.
        if(productId == null) {
            productId = "";
        }

        if(TextUtils.isEmpty(clientId)) {
            clientId = "";
        }

        TvsProfileRecord tvsProfileRecord = new TvsProfileRecord(deviceName, productId, clientId, mode);
        // The record serialized by GsonUtil is sent as the POST body; the URL itself carries no
        // arguments.
        String body = GsonUtil.parseBeanToJson(tvsProfileRecord);

        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        // postText takes the callback before the headers and body, an argument order unlike
        // getWithHeaders.
        HttpApiClient.forItem(requestItem).postText(url, responseCallback, headers, body);
    }

    /**
     * Convenience overload that always sends mode 0.
     */
    public void setTvsClientId(DeviceItem deviceItem, String deviceName, String productId, String clientId, RequestCallback callback) {
        setTvsClientId(deviceItem, deviceName, productId, clientId, 0, callback);
    }

    /**
     * The wrapper forwards success and failure to the caller's callback when it is non-null. A
     * failure also runs the base DefaultResponseCallback handling first.
     */
    public void setDeviceName(DeviceItem deviceItem, String name, DefaultResponseCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getSetDeviceNameUrl(requestItem, name);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url, new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }


    /**
     * Same flow as setDeviceName, but the name goes out through the setHexDeviceName command,
     * exactly as the caller passes it.
     */
    public void setHexDeviceName(DeviceItem deviceItem, String hexName, DefaultResponseCallback callback) {
        RequestItem requestItem = buildRequestItem(deviceItem);
        String url = RequestUrls.getSetHexDeviceNameUrl(requestItem, hexName);
        List<HttpApiClient.Header> headers = NetworkConfig.getDefaultHeaders();
        HttpApiClient.forItem(requestItem).getWithHeaders(headers, url, new DefaultResponseCallback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}

/*
 * Keeps one speaker's DeviceItem in step with its UPnP renderer. It subscribes to AVTransport,
 * RenderingControl and PlayQueue events and polls getInfoEx on a timer, copying each reply into
 * the item's media info and status. Before each request the renderer Device is looked up again by
 * the item's UPnP uuid, so a missing renderer affects only that request. execute() must come
 * first: it stores the WiimuUpnpServiceProvider that the event and result callbacks forward to,
 * and it starts the polling. stop() halts polling only. AVTransport and RenderingControl
 * subscriptions retry on failure, each using its own counter held in this object.
 */
package com.android.wiimu.upnp;

import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemMeidaInfo;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.android.wiimu.upnp.sucription.IWiimuSubscriptionEventCallback;
import com.android.wiimu.upnp.sucription.SubscriptionTools;
import com.android.wiimu.upnp.sucription.WiimuUpnpSubscritionCaller;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.request.ZentaliaRequestAction;

import config.ServiceSwitches;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;

public class DlnaServiceProvider {
    /**
     * Polling timer. execute() creates it when it is null and stop() cancels it and sets it back
     * to null, so a null value means no polling is scheduled.
     */
    public Timer dlnatimer;
    /**
     * Renderer found by the last reloadMediaRender() call. It is null when DlnaPlayerData has no
     * renderer for the uuid, and the subscribe methods then log and return.
     */
    Device mediaRender;
    WiimuUpnpServiceProvider wiimuUpnpServiceProvider;
    /**
     * Checked at the top of each timer tick so that ticks after stop() do nothing; stop() sets it
     * and execute() clears it.
     */
    private boolean isStop = false;

    /**
     * Construction time in ms. Internet-access readings are not applied until NET_DELAY_TIME has
     * passed since this moment.
     */
    private long showNetDelayTime = 0;

    /**
     * Settle window of 9000 ms. If polling starts right after construction, the ticks near 0 s and
     * 5 s leave the internet flag alone, and the tick near 10 s is the first to set it.
     */
    private final long NET_DELAY_TIME = 9000;

    /**
     * Becomes false after the first full parse on a device with upnp version 1000 or above. Only
     * that first poll takes the channel from getInfoEx.
     */
    private boolean firstLoad = true;
    /**
     * Count of consecutive failed AVTransport subscribe attempts. It returns to 0 when any event
     * arrives or when the retry limit ends the attempts.
     */
    int avtransportSubscriptTime = 0;
    /**
     * Count of consecutive failed RenderingControl subscribe attempts, kept separately from the
     * AVTransport count and reset the same way.
     */
    int renderingControlSubscriptTime = 0;
    /**
     * Retry limit. A count from 0 to 4 still subscribes and 5 stops, so five failures in a row
     * give five attempts before the count drops back to 0.
     */
    final  int MaxSubscriptTime = 4;
    /**
     * Speaker whose state this object reads and writes. The poll, the slave-flag handling and the
     * status callback all change this same item.
     */
    private DeviceItem deviceItem;

    /**
     * Only records the item and the start of the internet-flag delay. No network request is made
     * until execute().
     */
    public DlnaServiceProvider(final DeviceItem deviceItem) {

        this.deviceItem = deviceItem;
        this.showNetDelayTime = System.currentTimeMillis();
    }

    /**
     * Runs once for each execute(), before the timer is scheduled. It starts the three event
     * subscriptions, then one full getInfoEx snapshot, then the media-info request, in that order.
     */
    private void initServiceProvider() {

        makeDlnaSubscriptionAll();
        refreshUIGetInfoEx();
        makeDlnaMediaInfo();
    }


    /**
     * Subscribes to RenderingControl events and passes each parsed LastChange map to the service
     * provider. On failure it raises the counter and calls itself again, so retries chain through
     * the failed callback rather than a loop.
     */
    private void makeDlnaSubscriptionRenderingControl() {

        // 重试次数超过上限后重置计数并停止订阅
        if(renderingControlSubscriptTime > MaxSubscriptTime ){
            renderingControlSubscriptTime = 0;
            return;
        }

        // Fetches the renderer afresh by uuid on every attempt, so each retry uses whatever
        // DlnaPlayerData holds at that moment.
        reloadMediaRender();
        if(null == this.mediaRender){
            ZentaliaLog.logInfo("UPNP-SEARCH","mediaRender is null makeDlnaSubscriptionRenderingControl");
            return;
        }

        try{
            WiimuUpnpSubscritionCaller.getInstance().subscriptEventRenderingControl(this.mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void ended(GENASubscription genaSubscription, CancelReason cancelReason, UpnpResponse upnpResponse) {

                    ZentaliaLog.logError("SDK_TAG","RenderingControl:Subscription:ended:"+genaSubscription.getSubscriptionId());

                }

                @Override
                public void established(GENASubscription genaSubscription) {

                    ZentaliaLog.logInfo("SDK_TAG","RenderingControl:Subscription:established:"+genaSubscription.getSubscriptionId());

                }

                @Override
                public void eventReceived(GENASubscription genaSubscription) {

                    ZentaliaLog.logInfo("SDK_TAG","RenderingControl:Subscription:eventReceived:"+genaSubscription+"  "+genaSubscription.getCurrentValues());

                    // A delivered event shows the subscription is working, so the failure count
                    // restarts at 0.
                    renderingControlSubscriptTime = 0;

                    // The map comes from SubscriptionTools and is passed on without any check. If
                    // execute() has not yet set a provider, the map is dropped.
                    Map<String, String> renderingControllLastChanges = SubscriptionTools.getInstance().getRenderingControllLastChanges(genaSubscription);

                    ZentaliaLog.logInfo("SDK_TAG","RenderingControl:Subscription:eventReceived MC:+" + renderingControllLastChanges);
                    if(null != wiimuUpnpServiceProvider){
                        wiimuUpnpServiceProvider.onSubscriptionRenderingControl(renderingControllLastChanges);
                    }
                }

                @Override
                public void eventsMissed(GENASubscription genaSubscription, int numberOfMissedEvents) {

                    ZentaliaLog.logError("SDK_TAG","RenderingControl:Subscription:missed:"+genaSubscription.getSubscriptionId());
                }

                @Override
                public void failed(GENASubscription genaSubscription, UpnpResponse upnpResponse, Exception e, String defaultMsg) {

                    ZentaliaLog.logError("SDK_TAG","RenderingControl Subscription failed  :"+deviceItem.getDevStatus().getSSID());

                    // The failure is counted before the retry so that the retry's guard sees the
                    // new value.
                    renderingControlSubscriptTime++;

                    // Retries at once with no delay. Each failure starts the next attempt until
                    // the count passes MaxSubscriptTime.
                    makeDlnaSubscriptionRenderingControl();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Replaces mediaRender with the DlnaPlayerData entry for the item's UPnP uuid and returns it.
     * The result may be null; the getInfoEx and media-info calls pass it on without checking.
     */
    private Device reloadMediaRender() {


        this.mediaRender = DlnaPlayerData.me().getMediaRenderByuuid(deviceItem.getUpnp_uuid());
        return this.mediaRender;
    }



    /**
     * Stores the callback target, runs the one-off initial subscribe and reads, then polls every 5
     * s. The timer is reused if it still exists, so each call adds another polling task to it.
     * After stop(), a new Timer is created and polling starts again.
     */
    public void execute(WiimuUpnpServiceProvider wiimuUpnpServiceProvider) {
        this.wiimuUpnpServiceProvider = wiimuUpnpServiceProvider;
        isStop = false;

        initServiceProvider();
        if (dlnatimer == null) {
            dlnatimer = new Timer();
        }
        TimerTask dlnatimerTask = new TimerTask() {
            @Override
            public void run() {

                // 设备停止
                if (isStop) {
                    return;
                }
                // 没有活跃设备
                if(deviceItem == null){
                    return;
                }
                // A tick polls only in three cases: the pollAllDevices switch is on, the item is
                // the group master, or the item is a slave marked "mask" while ZentaliaManager
                // reports no connection to the speaker's AP.
                if(ServiceSwitches.pollAllDevices || deviceItem.getPendSlave().equals("master")||(deviceItem.getPendSlave().equals("slave")&&!ZentaliaManager.getInstance().isWifiConnectAP&&deviceItem.getPendMask().equals("mask"))) {
                    makeDlnaGetInfoEx();
                }
            }
        };
        // The first tick runs at once, so right after execute() both refreshUIGetInfoEx and the
        // timer send a getInfoEx. With fixed-rate scheduling, late ticks are caught up instead of
        // the schedule drifting.
        dlnatimer.scheduleAtFixedRate(dlnatimerTask, 0, 5000);
    }


    public DeviceItem getDeviceItem() {

        return deviceItem;
    }


    /**
     * Periodic poll that requests getInfoEx and merges the reply into the item. Unlike
     * refreshUIGetInfoEx, it also handles SlaveFlag, the version-update request and the
     * upnp-version split. A parse error stops the update at the point where it happens.
     */
    public void makeDlnaGetInfoEx() {

        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getInfoEx(reloadMediaRender(), new IWiimuActionCallback() {

                @Override
                public void success(Map map) {

                    if (deviceItem == null) {
                        return;
                    }
                    try {
                        // Defaults for keys the reply may lack. Empty strings suit the text
                        // setters, but LoopMode and CurrentVolume are always parsed as ints, and
                        // CurrentChannel is too except on later polls of version 1000 and above. A
                        // reply missing one of these throws NumberFormatException and the
                        // remaining writes are skipped.
                        String strCurrentTransportState = "";
                        String strTrackDuration = "";
                        String strTrackMetaData = "";
                        String strTrackURI = "";
                        String strRelTime = "";
                        String strLoopMode = "";
                        String strCurrentVolume = "";
                        String strChannel = "";
                        String strSlaveList = "";
                        // SlaveFlag defaults to "0", so a reply without it counts as not a slave
                        // and can ungroup an item that is in group 1.
                        String strSlaveFlag = "0";
                        String strPlayType = "";
                        String strTrackSource = "";
                        String strPlayMedium = "";
                        // Internet access is taken as present ("1") when the key is absent.
                        String strInternetAccess = "1";
                        String strBatteryFlag = "0";
                        String strBatteryPercent = "0";
                        String strVerUpdateFlag = "0";
                        String strTimeStamp = "0";


                        if (map.containsKey("CurrentTransportState")) {
                            strCurrentTransportState = map.get("CurrentTransportState").toString();
                        }

                        if (map.containsKey("TrackDuration")) {
                            strTrackDuration = map.get("TrackDuration").toString();
                        }

                        if (map.containsKey("TrackMetaData")) {
                            strTrackMetaData = map.get("TrackMetaData").toString();
                        }

                        if (map.containsKey("TrackURI")) {
                            strTrackURI = map.get("TrackURI").toString();
                        }

                        if (map.containsKey("RelTime")) {
                            strRelTime = map.get("RelTime").toString();
                        }

                        if (map.containsKey("LoopMode")) {
                            strLoopMode = map.get("LoopMode").toString();
                        }

                        if (map.containsKey("CurrentVolume")) {
                            strCurrentVolume = map.get("CurrentVolume").toString();
                        }

                        if (map.containsKey("TimeStamp")) {
                            strTimeStamp = map.get("TimeStamp").toString();
                        }

                        // A SubNum below 2 makes the pooled provider for this uuid resubscribe to
                        // all three services, and the item's timestamp is reset to "0". A
                        // non-numeric SubNum throws and ends the update.
                        if (map.containsKey("SubNum")) {

                            if (Integer.parseInt(map.get("SubNum").toString()) < 2) {

                                if (null != deviceItem) {

                                        // The pool entry may be this object or another one. If
                                        // none exists, a new one is created and registered, but
                                        // execute() is not called on it here. Until execute() is
                                        // called on it, that provider has no service provider to
                                        // forward its events to.
                                        DlnaServiceProvider dlnaServiceProvider = DlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
                                        if (null == dlnaServiceProvider) {
                                            dlnaServiceProvider = new DlnaServiceProvider(deviceItem);
                                            DlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(), dlnaServiceProvider);

                                        }
                                        dlnaServiceProvider.makeDlnaSubscriptionAll();
                                        deviceItem.getDeviceInfoExtItem().setTimeStamp("0");
                                }

                            }

                        }

                        if (map.containsKey("CurrentChannel")) {
                            strChannel = map.get("CurrentChannel").toString();
                        }

                        if (map.containsKey("SlaveList")) {
                            strSlaveList = map.get("SlaveList").toString();
                        }

                        if (map.containsKey("SlaveFlag")) {
                            strSlaveFlag = map.get("SlaveFlag").toString();
                        }

                        if (map.containsKey("PlayType")) {
                            strPlayType = map.get("PlayType").toString();
                        }
                        ZentaliaLog.logInfo("ZENTALIA_SDK",deviceItem.getDevStatus().getDeviceName()+", SlaveFlag: " +strSlaveFlag);
                        if(strSlaveFlag.equals("1")){
                            ZentaliaLog.logInfo("ZENTALIA_SDK",deviceItem.getDevStatus().getDeviceName()+", SlaveFlag = 1 & group: "+deviceItem.getDevStatus().getGroup());
                            /*设备已是从设备但本地仍未分组，刷新其状态*/
                            if(deviceItem.getDevStatus().getGroup()==0) {
                                // The item changes only in onSuccess; onFailed leaves it as it is.
                                ZentaliaRequestAction.getInstance().getDeviceStatus(deviceItem, new ZentaliaRequestAction.IDeviceItemStatusListener() {
                                    @Override
                                    public void onSuccess(DeviceItemStatus deviceItemStatus) {
                                        // deviceItem 的值会被改变 改变为当前被改组的Item
                                        deviceItem.setDevStatus(deviceItemStatus);
                                        // The status is replaced first, so the slave marks, the
                                        // router set from the master uuid and group 1 are written
                                        // onto the new status object.
                                        deviceItem.setPendSlave("slave");
                                        deviceItem.getDevStatus().setRouter(deviceItemStatus.getMaster_uuid());
                                        deviceItem.getDevStatus().setGroup(1);
                                        WiimuUpnpDeviceManager.me().updateAnyDeivceItem(deviceItem);
                                    }

                                    @Override
                                    public void onFailed(Throwable throwable) {

                                    }
                                });
                            }
                        }
                        else if(strSlaveFlag.equals("0")){
                            ZentaliaLog.logInfo("ZENTALIA_SDK",deviceItem.getDevStatus().getDeviceName()+", SlaveFlag = 0" +" & group: "+deviceItem.getDevStatus().getGroup());
                            /*如果SlaveFlag = 0 说明HID 的 group约定为解散中，但是设备本身获得了这个状态，需要更改设备本身的Status变成主设备并刷新*/
                            if(deviceItem.getDevStatus().getGroup()==1){
                                // Undoes the grouping: the item becomes master with group 0 and an
                                // empty master uuid and router, and the manager is then updated.
                                // SlaveFlag values other than "0" and "1" change nothing.
                                deviceItem.setPendSlave("master");
                                deviceItem.getDevStatus().setGroup(0);
                                deviceItem.getDevStatus().setMaster_uuid("");
                                deviceItem.getDevStatus().setRouter("");
                                WiimuUpnpDeviceManager.me().updateAnyDeivceItem(deviceItem);
                            }
                        }

                        if (map.containsKey("TrackSource")) {
                            strTrackSource = map.get("TrackSource").toString();
                        }

                        if (map.containsKey("PlayMedium")) {
                            strPlayMedium = map.get("PlayMedium").toString();
                        }

                        if (map.containsKey("InternetAccess")) {
                            strInternetAccess = map.get("InternetAccess").toString();
                        }

                        if (map.containsKey("BatteryFlag")) {
                            strBatteryFlag = map.get("BatteryFlag").toString();
                        }
                        if (map.containsKey("BatteryPercent")) {
                            strBatteryPercent = map.get("BatteryPercent").toString();
                        }

                        if (map.containsKey("VerUpdateFlag")) {
                            strVerUpdateFlag = map.get("VerUpdateFlag").toString();
                        }

                        if(strVerUpdateFlag.equals("1")) {
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(1);
                        }else{
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(0);
                        }

                        // 计算是否有更新版本
                        deviceItem.getDevStatus().setVersionUpdate(strVerUpdateFlag);
                        // Requests device status when an update is flagged but the stored new
                        // version is empty or starts with "0". No listener is passed, so nothing
                        // here handles the result.
                        if (strVerUpdateFlag.equals("1") && (TextUtils.isEmpty(deviceItem.getDevStatus().getNewVer()) || deviceItem.getDevStatus().getNewVer().startsWith("0"))) {
                            ZentaliaRequestAction.getInstance().getDeviceStatus(deviceItem, null);
                        }

                        DeviceItemMeidaInfo deviceInfoExtItem = deviceItem.getDeviceInfoExtItem();

                        // Parsed even inside the delay window, so a non-numeric InternetAccess
                        // still ends the update.
                        int  intInternetAccess = Integer.parseInt(strInternetAccess);

                        // Internet readings are skipped for 9 s after construction. For example,
                        // with construction at t=0, a reply at 5000 ms is ignored and a reply at
                        // 10000 ms is stored.
                        if(System.currentTimeMillis()-showNetDelayTime>NET_DELAY_TIME){
                            deviceItem.getDevStatus().setInternet(intInternetAccess);
                        }

                        // Splits on the status's upnp_version, and a non-numeric value throws and
                        // skips the rest. Below 1000 every field is written and volume is stored
                        // without a timestamp. From 1000 up, volume is stored with the reply's
                        // TimeStamp and the channel is taken only on the first poll.
                        int version= Integer.parseInt(deviceItem.getDevStatus().getUpnp_version());
                        if (version < 1000) {

                            // Times are converted with ModelUtil.fromTimeString, which turns an
                            // H:MM:SS string into seconds; for example "0:03:25" gives 205.
                            deviceInfoExtItem.setTrackSource(strTrackSource);
                            deviceInfoExtItem.setPlayMedium(strPlayMedium);
                            deviceInfoExtItem.setTrackURI(strTrackURI);
                            deviceInfoExtItem.setPlayStatus(strCurrentTransportState);
                            deviceInfoExtItem.setCurrentVolume(Integer.parseInt(strCurrentVolume));
                            deviceInfoExtItem.setPlayMode(Integer.parseInt(strLoopMode));
                            deviceInfoExtItem.setTickTime(ModelUtil.fromTimeString(strRelTime));
                            deviceInfoExtItem.setTotalTime(ModelUtil.fromTimeString(strTrackDuration));
                            deviceInfoExtItem.setSlaveList(strSlaveList);
                            deviceInfoExtItem.setTrackMetaData(strTrackMetaData);
                            deviceInfoExtItem.setChannel(Integer.parseInt(strChannel));
                            deviceInfoExtItem.setBatteryPercent(Integer.parseInt(strBatteryFlag), Integer.parseInt(strBatteryPercent));

                        } else if (version >= 1000 ) {

                            deviceInfoExtItem.setTrackURI(strTrackURI);
                            deviceInfoExtItem.setPlayMode(Integer.parseInt(strLoopMode));
                            deviceInfoExtItem.setTrackSource(strTrackSource);
                            deviceInfoExtItem.setPlayMedium(strPlayMedium);
                            deviceInfoExtItem.setPlayStatus(strCurrentTransportState);
                            deviceInfoExtItem.setSlaveList(strSlaveList);
                            deviceInfoExtItem.setBatteryPercent(Integer.parseInt(strBatteryFlag), Integer.parseInt(strBatteryPercent));
                            deviceInfoExtItem.setTickTime(ModelUtil.fromTimeString(strRelTime));
                            deviceInfoExtItem.setTotalTime(ModelUtil.fromTimeString(strTrackDuration));
                            deviceInfoExtItem.setTrackMetaData(strTrackMetaData);
                            // On this path the volume is stored together with the TimeStamp from
                            // the reply, which defaults to "0".
                            deviceInfoExtItem.setCurrentVolume(Integer.parseInt(strCurrentVolume),strTimeStamp);
                            // Applies on the first poll only. After that, LoopMode is still
                            // written above on each poll, but the CurrentChannel from getInfoEx is
                            // no longer applied.
                            if(firstLoad) {
                                firstLoad = false;
                                deviceInfoExtItem.setPlayMode(Integer.parseInt(strLoopMode));
                                deviceInfoExtItem.setChannel(Integer.parseInt(strChannel));
                            }

                        }

                        // The raw reply map is forwarded last, and only if every parse above
                        // succeeded.
                        if(wiimuUpnpServiceProvider!=null) {
                            wiimuUpnpServiceProvider.onLoopExeGetInfoExCallback(map);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        // The failure handler has an empty body, so a parse error is only printed.
                        failure(e);
                    }
                }

                @Override
                public void failure(Exception e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * One-off media query run from initServiceProvider. Only keys present in the reply are
     * written: CurrentURI is stored as the track URI and CurrentURIMetaData as the track metadata.
     * The whole map then goes to onOnceGetMediaInfoCallback.
     */
    public void makeDlnaMediaInfo() {
        try {

            WiimuUpnpActionCaller.getAVTransportHelper().getMediaInfo(reloadMediaRender(), new IWiimuActionCallback() {

                @Override
                public void success(Map map) {

                    if (deviceItem== null) {
                        return;
                    }
                    DeviceItemMeidaInfo deviceInfoExtItem = deviceItem.getDeviceInfoExtItem();
                    if (map.containsKey("TrackSource")) {
                        deviceInfoExtItem.setTrackSource(map.get("TrackSource").toString());
                    }
                    if (map.containsKey("CurrentURI")) {
                        deviceInfoExtItem.setTrackURI(map.get("CurrentURI").toString());
                    }
                    if (map.containsKey("PlayMedium")) {
                        deviceInfoExtItem.setPlayMedium(map.get("PlayMedium").toString());
                    }

                    if (map.containsKey("CurrentURIMetaData")) {
                        deviceInfoExtItem.setTrackMetaData(map.get("CurrentURIMetaData").toString());
                    }

                    if(wiimuUpnpServiceProvider!=null) {
                        wiimuUpnpServiceProvider.onOnceGetMediaInfoCallback(map);
                    }

                }

                @Override
                public void failure(Exception e) {

                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Same retry pattern as the RenderingControl subscription but with its own counter, so
     * failures of one service do not use up the other's attempts. It is public and is also reached
     * through makeDlnaSubscriptionAll().
     */
    public void makeDlnaSubscriptionAVTransport() {

        // 重试次数超过上限后重置计数并停止订阅
        if(avtransportSubscriptTime > MaxSubscriptTime ){
            avtransportSubscriptTime = 0;
            return;
        }

        reloadMediaRender();
        if(null == this.mediaRender){
            ZentaliaLog.logInfo("UPNP-SEARCH","mediaRender == null makeDlnaSubscriptionAVTransport");
            return;
        }

        try {

            WiimuUpnpSubscritionCaller.getInstance().subscriptEventAVTransport(this.mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void ended(GENASubscription genaSubscription, CancelReason cancelReason, UpnpResponse upnpResponse) {

                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:ended:"+genaSubscription.getSubscriptionId());

                }
                @Override
                public void established(GENASubscription genaSubscription) {

                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:established:"+genaSubscription.getSubscriptionId());

                }

                @Override
                public void eventReceived(GENASubscription genaSubscription) {
                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:eventReceived:"+genaSubscription+"  "+genaSubscription.getCurrentValues());

                    // Any received event clears the failure count.
                    avtransportSubscriptTime = 0;
                    Map<String, String> currentMC = SubscriptionTools.getInstance().getAVTransportLastChanges(genaSubscription);

                    if(null!= wiimuUpnpServiceProvider){
                        wiimuUpnpServiceProvider.onSubscriptionAVTransport(currentMC);
                    }

                }

                @Override
                public void eventsMissed(GENASubscription genaSubscription, int numberOfMissedEvents) {

                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:missed:"+genaSubscription.getSubscriptionId());

                }

                @Override
                public void failed(GENASubscription genaSubscription, UpnpResponse upnpResponse, Exception e, String defaultMsg) {

                    // The exception may be null, so it is logged only when present.
                    if(null != e){
                        ZentaliaLog.logError("SDK_TAG", "subscriptionAVTransport:Subscription:failed " + e.getLocalizedMessage());
                    }

                    avtransportSubscriptTime++;

                    // Retries at once with the raised count. After the fifth failure in a row, the
                    // guard resets the count to 0 and gives up.
                    makeDlnaSubscriptionAVTransport();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the three subscriptions in order. AVTransport and RenderingControl retry on their
     * own, while PlayQueue is tried once. When called again, as the SubNum check does, it requests
     * new subscriptions; this class does not cancel earlier ones first.
     */
    public void makeDlnaSubscriptionAll() {

        makeDlnaSubscriptionAVTransport();
        makeDlnaSubscriptionRenderingControl();
        makeDlnaSubscriptionPlayQueue();
    }

    /**
     * Single attempt with no counter: a failed PlayQueue subscription is not retried. The renderer
     * lookup is inside the try, so exceptions from the lookup or the subscribe call are ignored.
     */
    public void makeDlnaSubscriptionPlayQueue() {

        try {

            reloadMediaRender();
            if(null == this.mediaRender){
                ZentaliaLog.logInfo("UPNP-SEARCH","mediaRender is null makeDlnaSubscriptionPlayQueue");
                return;
            }

            WiimuUpnpSubscritionCaller.getInstance().subscriptEventPlayQueue(this.mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void ended(GENASubscription genaSubscription, CancelReason cancelReason, UpnpResponse upnpResponse) {

                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:ended:"+genaSubscription.getSubscriptionId());
                }

                @Override
                public void established(GENASubscription genaSubscription) {

                    ZentaliaLog.logInfo("SDK_TAG","AVTransport:Subscription:established:"+genaSubscription.getSubscriptionId());

                }

                @Override
                public void eventReceived(GENASubscription genaSubscription) {


                    // Parsed PlayQueue changes go to the provider when one is set. Missed events
                    // and failures get no handling.
                    Map<String, String> playQueueLastChanges = SubscriptionTools.getInstance().getPlayQueueLastChanges(genaSubscription);
                    if (null != wiimuUpnpServiceProvider) {
                        wiimuUpnpServiceProvider.onSubscriptionPlayQueue(playQueueLastChanges);
                    }

                }

                @Override
                public void eventsMissed(GENASubscription genaSubscription, int numberOfMissedEvents) {


                }

                @Override
                public void failed(GENASubscription genaSubscription, UpnpResponse upnpResponse, Exception e, String defaultMsg) {


                }
            });
        } catch (Exception e) {


        }

    }

    /**
     * One-off snapshot taken at start. It parses the same keys as makeDlnaGetInfoEx but writes
     * every field whatever the upnp version, and always stores volume with the TimeStamp. It skips
     * SlaveFlag, PlayType and the version-update status request. Errors are only printed and never
     * reach the failure callback.
     */
    public void refreshUIGetInfoEx() {


        try {
            WiimuUpnpActionCaller.getAVTransportHelper().getInfoEx(reloadMediaRender(), new IWiimuActionCallback() {

                @Override
                public void success(Map map) {


                    if (deviceItem == null) {
                        return;
                    }
                    try {
                        String strCurrentTransportState = "";
                        String strTrackDuration = "";
                        String strTrackMetaData = "";
                        String strTrackURI = "";
                        String strRelTime = "";
                        String strLoopMode = "";
                        // As in the poll, LoopMode, CurrentVolume and CurrentChannel are parsed as
                        // ints. A reply lacking any of them skips the writes below and the forward
                        // to onLoopExeGetInfoExCallback.
                        String strCurrentVolume = "";
                        String strChannel = "";
                        String strSlaveList = "";

                        String strTrackSource = "";
                        String strPlayMedium = "";
                        String strInternetAccess = "1";
                        String strBatteryFlag = "0";
                        String strBatteryPercent = "0";
                        String strVerUpdateFlag = "0";
                        String strTimeStamp = "0";


                        if (map.containsKey("CurrentTransportState")) {
                            strCurrentTransportState = map.get("CurrentTransportState").toString();
                        }

                        if (map.containsKey("TrackDuration")) {
                            strTrackDuration = map.get("TrackDuration").toString();
                        }

                        if (map.containsKey("TrackMetaData")) {
                            strTrackMetaData = map.get("TrackMetaData").toString();
                        }

                        if (map.containsKey("TrackURI")) {
                            strTrackURI = map.get("TrackURI").toString();
                        }

                        if (map.containsKey("RelTime")) {
                            strRelTime = map.get("RelTime").toString();
                        }

                        if (map.containsKey("LoopMode")) {
                            strLoopMode = map.get("LoopMode").toString();
                        }

                        if (map.containsKey("CurrentVolume")) {
                            strCurrentVolume = map.get("CurrentVolume").toString();
                        }

                        if (map.containsKey("TimeStamp")) {
                            strTimeStamp = map.get("TimeStamp").toString();
                        }

                        // A SubNum below 2 triggers the same pooled resubscription and timestamp
                        // reset as in the periodic poll.
                        if (map.containsKey("SubNum")) {

                            if (Integer.parseInt(map.get("SubNum").toString()) < 2) {

                                if (null != deviceItem ) {
                                    DlnaServiceProvider dlnaServiceProvider = DlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
                                    if (null == dlnaServiceProvider) {
                                        dlnaServiceProvider = new DlnaServiceProvider(deviceItem);
                                        DlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(), dlnaServiceProvider);

                                    }
                                    dlnaServiceProvider.makeDlnaSubscriptionAll();
                                    deviceItem.getDeviceInfoExtItem().setTimeStamp("0");

                                }

                            }

                        }

                        if (map.containsKey("CurrentChannel")) {
                            strChannel = map.get("CurrentChannel").toString();
                        }

                        if (map.containsKey("SlaveList")) {
                            strSlaveList = map.get("SlaveList").toString();
                        }


                        if (map.containsKey("TrackSource")) {
                            strTrackSource = map.get("TrackSource").toString();
                        }

                        if (map.containsKey("PlayMedium")) {
                            strPlayMedium = map.get("PlayMedium").toString();
                        }

                        if (map.containsKey("InternetAccess")) {
                            strInternetAccess = map.get("InternetAccess").toString();
                        }

                        if (map.containsKey("BatteryFlag")) {
                            strBatteryFlag = map.get("BatteryFlag").toString();
                        }
                        if (map.containsKey("BatteryPercent")) {
                            strBatteryPercent = map.get("BatteryPercent").toString();
                        }

                        if (map.containsKey("VerUpdateFlag")) {
                            strVerUpdateFlag = map.get("VerUpdateFlag").toString();
                        }

                        // The flag is stored in the media info only; unlike the poll,
                        // devStatus.setVersionUpdate is not called here.
                        if(strVerUpdateFlag.equals("1")) {
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(1);
                        }else{
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(0);
                        }

                        DeviceItemMeidaInfo deviceInfoExtItem = deviceItem.getDeviceInfoExtItem();

                        int  intInternetAccess = Integer.parseInt(strInternetAccess);

                        // Shares the 9 s window counted from construction. A call within 9 s of
                        // construction leaves the internet flag unchanged.
                        if(System.currentTimeMillis()-showNetDelayTime>NET_DELAY_TIME){
                            deviceItem.getDevStatus().setInternet(intInternetAccess);
                        }


                        deviceInfoExtItem.setTrackSource(strTrackSource);
                        deviceInfoExtItem.setPlayMedium(strPlayMedium);
                        deviceInfoExtItem.setTrackURI(strTrackURI);
                        deviceInfoExtItem.setPlayStatus(strCurrentTransportState);
                        // Stores the reply's TimeStamp with the volume, even for devices below
                        // upnp version 1000.
                        deviceInfoExtItem.setCurrentVolume(Integer.parseInt(strCurrentVolume),strTimeStamp);
                        deviceInfoExtItem.setPlayMode(Integer.parseInt(strLoopMode));
                        deviceInfoExtItem.setTickTime(ModelUtil.fromTimeString(strRelTime));
                        deviceInfoExtItem.setTotalTime(ModelUtil.fromTimeString(strTrackDuration));
                        deviceInfoExtItem.setSlaveList(strSlaveList);
                        deviceInfoExtItem.setTrackMetaData(strTrackMetaData);
                        deviceInfoExtItem.setChannel(Integer.parseInt(strChannel));
                        deviceInfoExtItem.setBatteryPercent(Integer.parseInt(strBatteryFlag), Integer.parseInt(strBatteryPercent));

                        // Forwarded through the same callback as the periodic poll, so the
                        // provider cannot tell the snapshot from a poll by which method is called.
                        if(wiimuUpnpServiceProvider!=null) {
                            wiimuUpnpServiceProvider.onLoopExeGetInfoExCallback(map);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(Exception e) {


                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sets isStop before cancelling, so a tick already running returns early. The timer is dropped
     * so a later execute() builds a new one and clears isStop. Subscriptions are left as they are.
     */
    public void stop() {

        isStop = true;

        if (dlnatimer != null) {
            dlnatimer.cancel();
            dlnatimer = null;
        }

    }
}

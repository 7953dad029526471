/*
 * Turns UPnP callbacks for one device into SubscriptionMessage objects and hands them to
 * ZentaliaManager.notifyChanged. Each override calls the superclass first and sends nothing unless
 * the device and its status are present. The getInfoEx and media-info callbacks copy their maps
 * into new ones and turn each ActionArgumentValue into its string form. The three subscription
 * callbacks pass the incoming String map on as it is, with only the event type telling them apart.
 */
package com.android.wiimu.service;

import android.util.Log;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.SubscriptionMessage;
import com.android.wiimu.upnp.WiimuUpnpServiceProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.teleal.cling.model.action.ActionArgumentValue;

/**
 * Forwards UPnP callbacks for a single device to ZentaliaManager as SubscriptionMessage objects
 * keyed by the device's status UUID. The event_type value tells each source apart: 1 getInfoEx
 * loop, 2 media info, 3 AVTransport, 4 RenderingControl, 5 PlayQueue.
 */
public class ClientDlnaServiceProvider extends WiimuUpnpServiceProvider {
    /**
     * Set once in the constructor. If it is null, or has no status, every callback skips sending a
     * message.
     */
    private DeviceItem deviceItem;

    public ClientDlnaServiceProvider(DeviceItem deviceItem) {
        super();
        this.deviceItem = deviceItem;
    }

    @Override
    public void onLoopExeGetInfoExCallback(Map positionInfo) {
        super.onLoopExeGetInfoExCallback(positionInfo);
        if (deviceItem != null && deviceItem.getDevStatus() != null) {

            Map positionMap = new HashMap<>();
            // The map is a raw type and each value is cast to ActionArgumentValue, so a value of
            // any other type throws ClassCastException here.
            for (Map.Entry m : (Set<Map.Entry>) positionInfo.entrySet()) {


                positionMap.put(m.getKey(), ((ActionArgumentValue) m.getValue()).toString());
            }
            // Messages are keyed by the status UUID, not by the UPnP UUID that
            // ClientDlnaServiceProviderPool uses for this device.
            SubscriptionMessage message = new SubscriptionMessage(deviceItem.getDevStatus().getUuid(), positionMap);
            message.setEvent_type(SubscriptionMessage.GETINFO_EVENT);
            ZentaliaManager.getInstance().notifyChanged(message);
        }
    }


    /**
     * 获取到一次当前的播放音乐的信息
     *
     * @param mediaInfo 信息
     */
    @Override
    public void onOnceGetMediaInfoCallback(Map mediaInfo) {
        super.onOnceGetMediaInfoCallback(mediaInfo);
        if (deviceItem != null && deviceItem.getDevStatus() != null) {
            Map mediaMap = new HashMap<>();
            // Same conversion as the getInfoEx callback: the keys are kept and each value becomes
            // the string form of its ActionArgumentValue.
            for (Map.Entry m : (Set<Map.Entry>) mediaInfo.entrySet()) {


                mediaMap.put(m.getKey(), ((ActionArgumentValue) m.getValue()).toString());
            }
            SubscriptionMessage message = new SubscriptionMessage(deviceItem.getDevStatus().getUuid(), mediaMap);
            message.setEvent_type(SubscriptionMessage.MEDIAINFO_EVENT);
            ZentaliaManager.getInstance().notifyChanged(message);
        }
    }

    /**
     * AVTransport 订阅事件发生变更的时候
     *
     * @param keyValue 变更的键值
     */
    @Override
    public void onSubscriptionAVTransport(Map<String, String> keyValue) {
        super.onSubscriptionAVTransport(keyValue);
        // The map is logged before the null checks, so it is logged even when no message is sent.
        Log.i("rookie", "onSubscriptionAVTransport" + keyValue);
        if (deviceItem != null && deviceItem.getDevStatus() != null) {
            SubscriptionMessage message = new SubscriptionMessage(deviceItem.getDevStatus().getUuid(), keyValue);
            message.setEvent_type(SubscriptionMessage.AVTRANSPORT_EVENT);
            ZentaliaManager.getInstance().notifyChanged(message);
        }
    }

    @Override
    public void onSubscriptionPlayQueue(Map<String, String> stringStringMap) {
        super.onSubscriptionPlayQueue(stringStringMap);
        Log.i("rookie", "onSubscriptionPlayQueue" + stringStringMap);
        if (deviceItem != null && deviceItem.getDevStatus() != null) {
            SubscriptionMessage message = new SubscriptionMessage(deviceItem.getDevStatus().getUuid(), stringStringMap);
            message.setEvent_type(SubscriptionMessage.PLAYQUEUE_EVENT);
            ZentaliaManager.getInstance().notifyChanged(message);
        }
    }

    @Override
    public void onSubscriptionRenderingControl(Map<String, String> stringStringMap) {
        super.onSubscriptionRenderingControl(stringStringMap);
        Log.i("rookie", "onSubscriptionRenderingControl" + stringStringMap);
        if (deviceItem != null && deviceItem.getDevStatus() != null) {
            SubscriptionMessage message = new SubscriptionMessage(deviceItem.getDevStatus().getUuid(), stringStringMap);
            message.setEvent_type(SubscriptionMessage.RENDERINGCONTROL_EVENT);
            ZentaliaManager.getInstance().notifyChanged(message);
        }
    }
}

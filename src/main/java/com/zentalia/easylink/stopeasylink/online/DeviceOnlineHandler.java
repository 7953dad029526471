/*
 * A process-wide Observable that broadcasts two pairing events to registered observers: a device
 * coming online with its parsed data, and a request to stop EasyLink. The holder class creates the
 * single instance lazily on the first getInstance call.
 */
package com.zentalia.easylink.stopeasylink.online;

import java.util.Observable;

/**
 * 重点通知处寻找到设备在线
 */

public class DeviceOnlineHandler extends Observable {


    private DeviceOnlineHandler() {
    }

    private static final class InstanceHolder {
        static DeviceOnlineHandler INSTANCE = new DeviceOnlineHandler();
    }

    public static DeviceOnlineHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void notifyStopEasyLink() {
        // setChanged is required before each notify, or Observable delivers nothing; observers run
        // synchronously on the calling thread.
        setChanged();
        notifyObservers(new Notification(NotifyType.STOP_EASY_LINK, null));
    }

    public void notifyDeviceOnline(Object anObject) {
        setChanged();
        notifyObservers(new Notification(NotifyType.DEVICE_ON_LINE, anObject));
    }

    public enum NotifyType {
        DEVICE_ON_LINE,//设备已经在线
        STOP_EASY_LINK,//停止发送easyLink数据
    }

    public static class Notification {
        Object data;
        NotifyType type;

        public Notification(NotifyType type, Object object) {
            this.type = type;
            this.data = object;

        }

        public Object getData() {
            return data;
        }

        public NotifyType getType() {
            return type;
        }
    }
}

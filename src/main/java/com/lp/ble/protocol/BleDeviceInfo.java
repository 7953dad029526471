/*
 * Describes one scanned device: the Builder stores the Bluetooth device, names and UUIDs, then
 * decodes a fixed 14-byte record into tag, platform, version, pid and MAC. isValid() accepts a
 * record only when its first two bytes equal MAGIC_TAG. Only deviceName has a public setter, so
 * the other fields stay as build() left them.
 */
package com.lp.ble.protocol;

import android.bluetooth.BluetoothDevice;

import com.lp.ble.utils.BleUtils;

import java.util.Arrays;

public class BleDeviceInfo {
    private static final int MAGIC_TAG = 0x4c50;
    private int tag;
    private int platform;
    private int version;
    private int pid;
    private byte[] mac;

    /**
     * Returns the stored array itself, so callers that modify it change this object; null when no
     * usable record was parsed.
     */
    public byte[] getMac() {
        return mac;
    }

    public int getPid() {
        return pid;
    }

    public int getPlatform() {
        return platform;
    }

    public String getDeviceName() {
        return deviceName;
    }

    private String deviceName = "";

    public int getTag() {
        return tag;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A null or short record leaves tag at 0, so such devices report invalid.
     */
    public boolean isValid() {
        return this.tag == MAGIC_TAG;
    }

    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_33 = 33;
    public static final int FLAG_48 = 48;
    public static final int FLAG_64 = 64;

    /**
     * %4x pads with spaces, which are then turned into zeros: a pid of 0x1a becomes "0x001a";
     * values above 0xffff keep all their digits.
     */
    @Override
    public String toString() {
        return "{" + //
                "tag=" + String.format("0x%4x", tag).replace(" ", "0") + //
                ", platform=" + String.format("0x%4x", platform).replace(" ", "0") + //
                ", version=" + String.format("0x%4x", version).replace(" ", "0") + //
                ", pid=" + String.format("0x%4x", pid).replace(" ", "0") + //
                ", mac=" + Arrays.toString(mac) + //
                '}';
    }

    /**
     * Used only by Builder.build(), which fills every field afterwards.
     */
    private BleDeviceInfo() {
    }

    private BluetoothDevice device;
    private String advertisedName;
    private String serviceUuid;
    private String characteristicUuid;

    public String getAdvertisedName() {
        return advertisedName;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    private BleDeviceInfo(String advertisedName, BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        this.advertisedName = advertisedName;
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    /**
     * Layout, big-endian: bytes 0-1 tag, 2-3 platform, 4-5 version, 6-7 pid, 8-13 MAC; e.g.
     * leading bytes 0x4c 0x50 give tag 0x4c50. Bytes after index 13 are ignored, and null or
     * shorter input leaves every field at its default.
     */
    private void parseRecord(byte[] rawData) {
        if (rawData != null && rawData.length >= 14) {
            this.tag = BleUtils.bytesToIntBigEndian(BleUtils.copyRange(rawData, 0, 2));
            this.platform = BleUtils.bytesToIntBigEndian(BleUtils.copyRange(rawData, 2, 2));
            this.version = BleUtils.bytesToIntBigEndian(BleUtils.copyRange(rawData, 4, 2));
            this.pid = BleUtils.bytesToIntBigEndian(BleUtils.copyRange(rawData, 6, 2));
            this.mac = BleUtils.copyRange(rawData, 8, 6);
        }
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public static class Builder {
        private String advertisedName;
        private BluetoothDevice device;
        private String serviceUuid;
        private String characteristicUuid;
        /**
         * Raw record decoded by parseRecord at build time; it is not kept in the built object.
         */
        private byte[] rawData;
        private String deviceName = "";

        public Builder setDevice(BluetoothDevice device) {
            this.device = device;
            return this;
        }

        public Builder setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setCharacteristicUuid(String characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        public Builder setAdvertisedName(String advertisedName) {
            this.advertisedName = advertisedName;
            return this;
        }

        public Builder setRawData(byte[] rawData) {
            this.rawData = rawData;
            return this;
        }

        /**
         * Copies the builder fields, then parses rawData; deviceName is applied last and defaults
         * to an empty string unless explicitly set to something else.
         */
        public BleDeviceInfo build() {
            BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
            bleDeviceInfo.advertisedName = this.advertisedName;
            bleDeviceInfo.device = this.device;
            bleDeviceInfo.serviceUuid = this.serviceUuid;
            bleDeviceInfo.characteristicUuid = this.characteristicUuid;
            bleDeviceInfo.parseRecord(this.rawData);
            bleDeviceInfo.setDeviceName(this.deviceName);
            return bleDeviceInfo;
        }
    }
}

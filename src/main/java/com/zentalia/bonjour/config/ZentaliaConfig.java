/*
 * Holds three setup flags in an immutable object built only through its Builder, because the
 * constructor is private. The Builder defaults are off for service-by-connection, on for Wi-Fi
 * change listening and off for resolve-from-cache. The public static flags are separate global
 * switches that the shown code does not link to the instance values.
 */
package com.zentalia.bonjour.config;

public class ZentaliaConfig {
    /**
     * Global mutable switch, false by default, readable and writable from anywhere; it is not set
     * from any Builder.
     */
    public static boolean bServiceAddByConnectSetup;
    public static boolean bWifiChangeProcess = true;
    private boolean serviceByConnection = false;//设备connect后的设备返回
    private boolean wifiChangedListening = true;//WIFI变化监听
    private boolean resolveFromCache = false;

    /**
     * 是否从数据库中获取
     * default：false
     */
    public static boolean bResolveFromCache = false;

    /**
     * Private, so callers must go through Builder.build().
     */
    private ZentaliaConfig(boolean serviceByConnection, boolean wifiChangedListening, boolean resolveFromCache) {
        this.serviceByConnection = serviceByConnection;
        this.wifiChangedListening = wifiChangedListening;
        this.resolveFromCache = resolveFromCache;
    }

    public boolean isResolveFromCache() {
        return resolveFromCache;
    }

    public boolean isServiceByConnection() {
        return serviceByConnection;
    }

    public boolean isWifiChangedListening() {
        return wifiChangedListening;
    }

    /**
     * Each setter returns the same Builder for chaining; build can be called more than once, and
     * each call returns a new ZentaliaConfig with the current values.
     */
    public static class Builder {
        private boolean serviceByConnection = false;//设备connect后的设备返回
        private boolean wifiChangedListening = true;//WIFI变化监听
        private boolean resolveFromCache = false;

        public Builder setServiceByConnection(boolean serviceByConnection) {
            this.serviceByConnection = serviceByConnection;
            return this;
        }

        public Builder setWifiChangedListening(boolean wifiChangedListening) {
            this.wifiChangedListening = wifiChangedListening;
            return this;
        }

        public Builder setResolveFromCache(boolean resolveFromCache) {
            this.resolveFromCache = resolveFromCache;
            return this;
        }

        public ZentaliaConfig build() {
            return new ZentaliaConfig(serviceByConnection, wifiChangedListening, resolveFromCache);
        }

    }
}

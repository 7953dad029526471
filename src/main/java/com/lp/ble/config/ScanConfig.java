/*
 * Scan settings (enabled flag, Android scan mode, a tag string) built through the nested Builder,
 * which validates the mode; copyFrom followed by build lets a caller derive a changed copy of an
 * existing configuration.
 */
package com.lp.ble.config;

import android.bluetooth.le.ScanSettings;

public class ScanConfig {
    /**
     * Disabled by default; build() overwrites this with the builder's value.
     */
    private boolean mEnabled = false;
    private int mScanMode = ScanSettings.SCAN_MODE_BALANCED;
    private String mTag = "";

    private ScanConfig() {
    }

    public String getTag() {
        return mTag;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getScanMode() {
        return mScanMode;
    }

    public static class Builder {
        private boolean mEnabled = false;
        private int mScanMode = ScanSettings.SCAN_MODE_BALANCED;
        private String mTag = "";

        public Builder setScanMode(int scanMode) {
            // Accepts only the range from SCAN_MODE_OPPORTUNISTIC (-1) to SCAN_MODE_LOW_LATENCY
            // (2); for example 3 throws IllegalArgumentException and the previous mode stays.
            if (scanMode >= ScanSettings.SCAN_MODE_OPPORTUNISTIC && scanMode <= ScanSettings.SCAN_MODE_LOW_LATENCY) {
                mScanMode = scanMode;
            } else {
                throw new IllegalArgumentException("invalid scan mode " + scanMode);
            }
            return this;
        }

        public Builder setEnabled(boolean value) {
            this.mEnabled = value;
            return this;
        }

        public Builder setTag(String value) {
            this.mTag = value;
            return this;
        }

        public ScanConfig build() {
            ScanConfig scanConfig = new ScanConfig();
            scanConfig.mEnabled = this.mEnabled;
            scanConfig.mScanMode = this.mScanMode;
            scanConfig.mTag = this.mTag;
            return scanConfig;
        }

        /**
         * Overwrites all three builder fields from an existing config; a null argument throws
         * NullPointerException.
         */
        public Builder copyFrom(ScanConfig scanConfig) {
            this.mEnabled = scanConfig.mEnabled;
            this.mScanMode = scanConfig.mScanMode;
            this.mTag = scanConfig.mTag;
            return this;
        }

    }
}

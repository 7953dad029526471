/*
 * Settings naming the GATT service and characteristic UUIDs plus an enabled flag, created only
 * through the nested Builder because the constructor is private.
 */
package com.lp.ble.config;

public class GattConfig {
    
    private boolean isEnabled = true;
    
    public boolean isEnabled() {
        return isEnabled;
    }

    private GattConfig() {
    }

    /**
     * These initial values are always overwritten by Builder.build(), so the effective defaults
     * are the identical literals in Builder; change both together.
     */
    private String serviceUuid = "01000100-4C69-6E6B-506C-617947415454";
    private String characteristicUuid = "02000100-4C69-6E6B-506C-617943484152";

    public String getServiceUuid() {
        return this.serviceUuid;
    }

    public String getCharacteristicUuid() {
        return this.characteristicUuid;
    }

    public static class Builder {

        private boolean mEnabled = true;
        private String serviceUuid = "01000100-4C69-6E6B-506C-617947415454";
        private String characteristicUuid = "02000100-4C69-6E6B-506C-617943484152";


        public Builder setEnabled(
                boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public Builder setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder setCharacteristicUuid(String characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        /**
         * Copies all three builder values into a new instance; strings are not validated, so null
         * or malformed UUID text passes through.
         */
        public GattConfig build() {
            GattConfig gattConfig = new GattConfig();
            gattConfig.isEnabled = mEnabled;
            gattConfig.serviceUuid = serviceUuid;
            gattConfig.characteristicUuid = characteristicUuid;
            return gattConfig;
        }

    }
}

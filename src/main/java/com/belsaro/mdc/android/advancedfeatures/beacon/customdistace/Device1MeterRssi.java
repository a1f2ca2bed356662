package com.belsaro.mdc.android.advancedfeatures.beacon.customdistace;

/**
 * One entry of the config list of device RSSI values at one metre (JSON array), matched on the
 * phone's manufacturer and model.
 */
class Device1MeterRssi {

    String manufacturer = "";
    String model = "";
    float rssi = 0;

    @Override
    public String toString() {
        return "Device1MeterRssi{"
                + "manufacturer='" + manufacturer + '\''
                + ", model='" + model + '\''
                + ", rssi=" + rssi
                + '}';
    }
}

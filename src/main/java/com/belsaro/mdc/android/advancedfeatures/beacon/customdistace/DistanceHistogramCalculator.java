/*
 * Estimates a beacon's distance from a rolling histogram of its recent RSSI readings, kept per
 * beacon identity in buckets from -40 to -120 dBm. Each calculate call records the new reading's
 * timestamp, drops timestamps older than the buffer window, and ranks the remaining buckets by
 * count. It then takes a count-weighted mean of the top few buckets and turns it into a distance
 * through a power curve against a reference 1-meter RSSI. That reference comes from a per-device
 * JSON list matched in the constructor, from setDevice1MeterRssi, or from a -80 dB default when
 * neither is set.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.customdistace;

import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.mdc.android.log.Logger;

import belsaro.com.gulliverbeaconlibrary.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DistanceHistogramCalculator {

    private static final String TAG = "DISTANCE_HISTOGRAM";
    private static final boolean DEBUG = false;

    private static final int DEF_RSS_BUFFER_TIME_SEC = 15;
    private static final int DEF_RSS_BAND_WIDTH = 3;
    private static final double DEF_BT_1_METER_DB = -80;

    private static final int MAX_RSSI = -40;
    private static final int MIN_RSSI = -120;

    /**
     * Beacon key (id1_id2_id3) to RSSI bucket to reading timestamps; created lazily by checkMap
     * and never pruned of keys, only of old timestamps.
     */
    private HashMap<String, HashMap<Integer, ArrayList<Long>>> mUuidRssiTs = null;

    private int mRssBufferTimeSec = DEF_RSS_BUFFER_TIME_SEC;
    private int mRssiWidth = DEF_RSS_BAND_WIDTH;

    /**
     * Zero means "not configured", so calculate falls back to DEF_BT_1_METER_DB.
     */
    private double mDevice1MeterRssi = 0;

    /**
     * Parses a JSON array of Device1MeterRssi entries and takes the first whose manufacturer and
     * model match Build.MANUFACTURER and Build.MODEL ignoring case and whose rssi is non-zero.
     * Malformed JSON or a null field throws inside the try, is only logged, and leaves the
     * reference at 0.
     */
    public DistanceHistogramCalculator(String jSonDevice1MeterDbList) {
        super();
        if (jSonDevice1MeterDbList != null && !jSonDevice1MeterDbList.isEmpty()) {
            try {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                Gson gson = new Gson();
                Device1MeterRssi[] oDevice1MeterRssi = gson.fromJson(jSonDevice1MeterDbList, Device1MeterRssi[].class);
                for (Device1MeterRssi elem : oDevice1MeterRssi) {
                    if (elem.manufacturer.equalsIgnoreCase(manufacturer) && elem.model.equalsIgnoreCase(model)) {
                        float bt = elem.rssi;
                        if (bt != 0) {
                            setDevice1MeterRssi(bt);
                            Logger.d(TAG, "DistanceHistogramCalculator: Set custom db value for device= " + elem.toString());
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.e(TAG, "constructor", ex);
            }
        }
    }


    /**
     * Pre-fills all 81 integer buckets from MAX_RSSI down to MIN_RSSI, so after the range check in
     * calculate, get(rssiRead) always finds a list.
     */
    private void checkMap(String key) {
        if (mUuidRssiTs == null) {
            mUuidRssiTs = new HashMap<>();
        }
        if (!mUuidRssiTs.containsKey(key)) {
            HashMap<Integer, ArrayList<Long>> mapRssi = new HashMap<>();
            for (int x = MAX_RSSI; x >= MIN_RSSI; x--) {
                mapRssi.put(x, new ArrayList<>());
            }
            mUuidRssiTs.put(key, mapRssi);
        }
    }

    /**
     * a is the averaged RSSI and b the 1-meter reference, both negative, so the ratio is positive.
     * Example: a=-72, b=-80 gives 0.9, and 0.9^10 ≈ 0.349. a=-88 gives 1.1, and 0.111 + 0.89976 *
     * 1.1^7.7095 ≈ 1.99.
     */
    private double distance(double a, double b) {
        if (a == 0) {
            return -1.0;
        }
        double result = 1.0 * a / b;
        if (result < 1) {
            return Math.pow(result, 10);
        }
        else {
            return 0.111 + 0.89976 * Math.pow(result, 7.7095);
        }
    }

    public void setRssBufferTimeSec(int sec) {
        mRssBufferTimeSec = sec;
    }

    public void setRssBandWidth(int width) {
        mRssiWidth = width;
    }

    public void setDevice1MeterRssi(double db) {
        this.mDevice1MeterRssi = db;
    }

    public double getDevice1MeterRssi() {
        return mDevice1MeterRssi;
    }

    public double calculate(Beacon b) {
        return calculate(b, System.currentTimeMillis());
    }

    /**
     * lastMillis is the "now" used for expiry and is compared with the beacon's own timestamps.
     * Any out-of-range RSSI or exception returns -1.
     */
    public double calculate(Beacon b, long lastMillis) {
        String key = b.getId1().toString() + "_" + b.getId2().toString() + "_" + b.getId3().toString();
        try {
            checkMap(key);
            ArrayList<Long> listToRemove;
            long ttl_ms = mRssBufferTimeSec * 1000;
            int n_values = mRssiWidth;
            int rssiRead = b.getRssi();
            // Readings outside -120..-40 are rejected before being stored, so they never enter the
            // histogram.
            if (rssiRead < MIN_RSSI || rssiRead > MAX_RSSI)
                return -1;
            mUuidRssiTs.get(key).get(rssiRead).add(b.getTimeStamp());
            HashMap<Integer, Integer> rssiCount = new HashMap<>();

            //Scan for the current dataset and remove too old values
            //N.B. if this.currentTimeMillis() is different from the timestamp read from beacon then include delta offset; by default is equal to param lastMillis
            long offset = (long) 0;
            for (int j = MAX_RSSI; j >= MIN_RSSI; j--) {
                listToRemove = new ArrayList<>();
                ArrayList<Long> aCurrent = mUuidRssiTs.get(key).get(j);
                //remove too old values
                if (aCurrent != null) {
                    for (Long t : aCurrent) {
                        // The reading just added is counted only if its beacon timestamp is within
                        // ttl_ms of lastMillis; anything older is removed from the bucket here.
                        if (lastMillis + offset - t <= ttl_ms) {
                            //valid data found
                            int count = rssiCount.containsKey(j) ? rssiCount.get(j) : 0;
                            rssiCount.put(j, ++count);
                        } else
                            listToRemove.add(t);
                    }
                    aCurrent.removeAll(listToRemove);
                }
            }

            //Order rssi by occurrence
            List<Map.Entry<Integer, Integer>> list = new LinkedList<>(rssiCount.entrySet());
            // Sorts descending by count; buckets with equal counts keep HashMap iteration order,
            // so which one makes the cut among ties is not fixed.
            Collections.sort(list, (o1, o2) -> (o2.getValue().compareTo(o1.getValue())));

            // Weighted average of the most frequent rssi values
            int index = 0;
            float num_f = 0;
            int total = 0;
            for (Map.Entry<Integer, Integer> entry : list) {
                index++;
                float rssi = entry.getKey();
                int occur = entry.getValue();
                Logger.d(TAG, "calculate beacon: " + key + " rssi: " + rssi + " count: " + occur);
                // Only the n_values most frequent buckets are averaged. Example with width 3 and
                // counts -70:5, -72:3, -75:2, -80:1: (-350 - 216 - 150) / 10 = -71.6. The log line
                // above still prints the first skipped bucket.
                if (index > n_values)
                    break;
                num_f += rssi * occur;
                total += occur;
            }
            double ret = this.mDevice1MeterRssi != 0 ? this.mDevice1MeterRssi : DEF_BT_1_METER_DB;
            // If no bucket is counted, total is 0, so -1 is returned instead of dividing 0/0.
            return total == 0 ? -1 : distance(num_f / total, ret);
        } catch (Exception ex) {
            Logger.e(TAG, "calculate: " + key, ex);
        }
        return -1;
    }
}

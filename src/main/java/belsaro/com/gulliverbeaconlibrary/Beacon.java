/*
 * Immutable record of one beacon sighting, built by BeaconParser. The one exception is the extra
 * data map, which the parser fills through the package-private putExtraDataField before it hands
 * the beacon out. Getters expose the advertised values, and getDistance derives metres from rssi
 * and txPower.
 */
package belsaro.com.gulliverbeaconlibrary;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One sighting of a beacon: type code, ids (id1 proximity UUID, id2 major, id3 minor), the
 * manufacturer (company id), the calibrated tx power at 1 m, the RSSI and estimated distance of
 * this sighting, its time (unix millis) and the extra data fields read from the advertisement.
 */
public class Beacon implements Serializable {

    private final int beaconTypeCode;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    /**
     * BeaconParser passes -1 here for every iBeacon frame, since that frame carries no service
     * UUID.
     */
    private final int serviceUuid;
    private final int manufacturer;
    private final int txPower;
    private final int rssi;
    private final long timeStamp;
    /**
     * Keyed by ExtraDataField name. A second put with the same name replaces the earlier value.
     */
    private final HashMap<String, Long> extraDataFields = new HashMap<>();

    public Beacon(int beaconTypeCode, Identifier id1, Identifier id2, Identifier id3, int serviceUuid, int manufacturer, int txPower, int rssi, long timeStamp) {
        this.beaconTypeCode = beaconTypeCode;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.serviceUuid = serviceUuid;
        this.manufacturer = manufacturer;
        this.txPower = txPower;
        this.rssi = rssi;
        this.timeStamp = timeStamp;
    }

    /**
     * Package-private, so only code in this package adds fields. Values are kept as long and
     * narrowed only when they are read.
     */
    void putExtraDataField(String name, long value) {
        extraDataFields.put(name, value);
    }

    public int getBeaconTypeCode() { return beaconTypeCode; }
    public Identifier getId1() { return id1; }
    public Identifier getId2() { return id2; }
    public Identifier getId3() { return id3; }
    public int getServiceUuid() { return serviceUuid; }
    public int getManufacturer() { return manufacturer; }
    public int getTxPower() { return txPower; }
    public int getRssi() { return rssi; }
    public long getTimeStamp() { return timeStamp; }

    /**
     * Distance in metres estimated from the RSSI and the tx power at 1 m (path-loss model with
     * exponent 2): 10 ^ ((txPower - rssi) / 20). -1 when either value is missing.
     */
    public double getDistance() {
        if (rssi == 0 || txPower == 0) return -1;
        // Example: txPower -59 and rssi -69 give 10^(10/20), about 3.16 m. Equal values give
        // exactly 1 m, and an rssi above txPower gives less than 1 m.
        return Math.pow(10d, (txPower - rssi) / 20d);
    }

    /** True when at least one extra data field was read from the advertisement. */
    public boolean isExtraDataFields() {
        return !extraDataFields.isEmpty();
    }

    /** The named extra data field, 0 when it was not read. */
    public int getExtraDataFieldInt(String name) {
        Long value = extraDataFields.get(name);
        // intValue keeps only the low 32 bits, so a field read with more than 4 bytes loses its
        // high bytes.
        return value != null ? value.intValue() : 0;
    }

    @Override
    public String toString() {
        // The ids print through Identifier.toString, so the UUID appears in dashed hex and major
        // and minor in decimal.
        return "Beacon{" + id1 + " " + id2 + " " + id3 + " rssi=" + rssi + " tx=" + txPower + "}";
    }
}

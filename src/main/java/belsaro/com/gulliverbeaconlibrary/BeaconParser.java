/*
 * Walks the AD structures of a raw scan record until it meets a manufacturer data structure laid
 * out as an iBeacon frame. Each structure is a length byte followed by a type byte and length-1
 * data bytes. The matching frame becomes a Beacon. Every ExtraDataField registered through
 * addExtraDataField is then read from absolute offsets of the whole record and stored on that
 * beacon. The first matching frame wins, and later structures are never examined.
 */
package belsaro.com.gulliverbeaconlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an iBeacon frame from a raw BLE scan record: the manufacturer specific AD structure
 * (type 0xFF) holding company id (2 bytes, little-endian), 0x02 0x15, proximity UUID (16 bytes),
 * major (2), minor (2) and the signed tx power at 1 m. Added extra data fields are read from the
 * scan record as well.
 */
public class BeaconParser {

    public static final int IBEACON_TYPE_CODE = 0x0215;
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    /**
     * Company id 2 + prefix 2 + UUID 16 + major 2 + minor 2 + tx power 1 = 25 data bytes.
     */
    private static final int IBEACON_DATA_LENGTH = 25;

    /**
     * Read in insertion order. A later field with the same name overwrites an earlier one on the
     * beacon.
     */
    private final List<ExtraDataField> extraDataFields = new ArrayList<>();

    public BeaconParser addExtraDataField(ExtraDataField field) {
        extraDataFields.add(field);
        return this;
    }

    /**
     * @return the beacon, or null when the record holds no iBeacon frame
     */
    public Beacon parse(byte[] scanRecord, int rssi, long timeStamp) {
        if (scanRecord == null) return null;
        int i = 0;
        while (i < scanRecord.length) {
            // Masking makes the length unsigned, so bytes 0x80..0xFF count as 128..255 and never
            // as negative.
            int length = scanRecord[i] & 0xFF;
            // An empty structure ends the record; one running past the end is cut off
            if (length == 0 || i + length >= scanRecord.length) break;
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            // The length byte also covers the type byte, so data is one byte shorter. Example:
            // length 26 gives data length 25, exactly an iBeacon frame.
            int dataLength = length - 1;
            if (type == AD_TYPE_MANUFACTURER_DATA && dataLength >= IBEACON_DATA_LENGTH
                    && (scanRecord[start + 2] & 0xFF) == 0x02 && (scanRecord[start + 3] & 0xFF) == 0x15) {
                // Little-endian: bytes 0x34 0x12 give 0x1234.
                int manufacturer = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                Beacon beacon = new Beacon(IBEACON_TYPE_CODE,
                        new Identifier(slice(scanRecord, start + 4, 16)),
                        new Identifier(slice(scanRecord, start + 20, 2)),
                        new Identifier(slice(scanRecord, start + 22, 2)),
                        -1, manufacturer, scanRecord[start + 24], rssi, timeStamp);
                readExtraDataFields(beacon, scanRecord);
                return beacon;
            }
            // Skips the length byte plus the bytes it announces, landing on the next structure's
            // length byte.
            i += length + 1;
        }
        return null;
    }

    private void readExtraDataFields(Beacon beacon, byte[] scanRecord) {
        for (ExtraDataField field : extraDataFields) {
            int offset = field.getOffset();
            int length = field.getLength();
            // A field that is out of the record, has zero length, or is longer than 8 bytes (more
            // than a long holds) is skipped. getExtraDataFieldInt then returns 0 for it.
            if (offset >= 0 && length > 0 && length <= 8 && offset + length <= scanRecord.length) {
                long value = 0;
                for (int b = offset; b < offset + length; b++) {
                    // Big-endian, unsigned: bytes 0x01 0x2C give 300.
                    value = (value << 8) | (scanRecord[b] & 0xFF);
                }
                beacon.putExtraDataField(field.getName(), value);
            }
        }
    }

    private static byte[] slice(byte[] data, int from, int length) {
        byte[] out = new byte[length];
        // The loop has already checked that the structure fits inside the record and holds at
        // least 25 data bytes, so every slice stays within the array.
        System.arraycopy(data, from, out, 0, length);
        return out;
    }
}

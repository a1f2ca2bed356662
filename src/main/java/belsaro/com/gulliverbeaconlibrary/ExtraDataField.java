/*
 * Immutable description of one value to pull from a scan record: BeaconParser reads length bytes
 * starting at offset and stores them on the beacon under name.
 */
package belsaro.com.gulliverbeaconlibrary;

import java.io.Serializable;

/**
 * A vendor value carried in the advertisement (e.g. the battery level): its name and where it
 * lies in the raw scan record bytes (offset and length, read big-endian, unsigned).
 */
public class ExtraDataField implements Serializable {

    private final String name;
    private final int offset;
    private final int length;

    /**
     * Nothing is checked here. The parser skips a field whose offset is negative, whose length is
     * 0 or over 8, or that runs past the record.
     */
    public ExtraDataField(String name, int offset, int length) {
        this.name = name;
        this.offset = offset;
        this.length = length;
    }

    public String getName() { return name; }
    public int getOffset() { return offset; }
    public int getLength() { return length; }
}

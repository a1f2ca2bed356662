/*
 * Holds one row of a bit matrix as an int array with eight entries per byte of width, plus
 * lastSetBit, which clear resets when the cleared range covers it.
 */
package it.custom.printer.api.android.bits;

import java.util.Arrays;

/**
 * Class implementing a row of Bits of a BitMatrix: one int (0 or 1) per bit.
 */
public class BitRow {

    public int[] bits = null;
    public int lastSetBit = -1;

    /**
     * Constructor. Creates a row of the specified length.
     *
     * @param length length, in bytes, of the row (8 bits each)
     */
    public BitRow(int length) {
        bits = new int[length * 8];
    }

    /**
     * Clears the first bits of the row.
     *
     * @param count number of bits to clear, from the first one
     */
    public void clear(int count) {
        // The count is clamped to the array length, so clear(100) on a 2-byte row zeroes all 16
        // entries.
        Arrays.fill(bits, 0, Math.min(count, bits.length), 0);
        if (lastSetBit < count)
            lastSetBit = -1;
    }
}

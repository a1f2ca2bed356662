/*
 * Tests BitMatrix rows: one int per bit, padded to whole bytes, with lastSetBit holding the
 * highest position ever set.
 */
package it.custom.printer.api.android.bits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitMatrixTest {

    @Test
    public void bitsSetAndReadThroughRows() {
        BitMatrix matrix = new BitMatrix(20, 2);
        assertEquals(24, matrix.getRow(0).length); // 20 bits take 3 bytes
        matrix.setBit(3, 1, 1);
        matrix.setBit(9, 1, 1);
        matrix.setBit(9, 1, 0);
        assertEquals(1, matrix.getRow(1)[3]);
        assertEquals(0, matrix.getRow(1)[9]);
        assertEquals(9, matrix.rows[1].lastSetBit); // clearing a bit keeps the last set position
        assertEquals(-1, matrix.rows[0].lastSetBit);

        matrix.clearRows(8);
        // Bit 3 lies inside the cleared 8 and bit 9 was already 0, so the whole row reads as
        // zeros.
        assertArrayEquals(new int[24], matrix.getRow(1));
        assertEquals(9, matrix.rows[1].lastSetBit); // beyond the cleared part
        matrix.clearRows(24);
        assertEquals(-1, matrix.rows[1].lastSetBit);
    }
}

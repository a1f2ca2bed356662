/*
 * Holds one beacon id as a private copy of its bytes and turns it into an int or into text.
 */
package belsaro.com.gulliverbeaconlibrary;

import java.io.Serializable;

/**
 * One id of a beacon as its big-endian bytes. A 16-byte id prints as a UUID
 * (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, lower case), shorter ids print as their unsigned decimal
 * value.
 */
public class Identifier implements Serializable {

    private final byte[] value;

    public Identifier(byte[] value) {
        // The clone keeps later changes to the caller's array from altering the id.
        this.value = value.clone();
    }

    public int toInt() {
        int result = 0;
        // Only the last four bytes count, so a longer id keeps its low 32 bits. Bytes 0x01 0x2C
        // give 300.
        for (int i = Math.max(0, value.length - 4); i < value.length; i++) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    @Override
    public String toString() {
        if (value.length == 16) {
            StringBuilder sb = new StringBuilder(36);
            for (int i = 0; i < 16; i++) {
                // Dashes go before bytes 4, 6, 8 and 10, giving groups of 8-4-4-4-12 hex digits.
                if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-');
                sb.append(String.format("%02x", value[i] & 0xFF));
            }
            return sb.toString();
        }
        // Signum 1 reads the bytes as unsigned, so 0xFF 0xFF prints 65535 and not -1.
        return new java.math.BigInteger(1, value).toString();
    }
}

/*
 * Tests LicenseData.fromPackage. It returns null when neither the binary nor the decimal licence
 * resource can be found next to the given class, and it throws when the binary file does not
 * decode with the given public exponent and modulus.
 */
package com.soldario.license;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseDataTest {
    private static final byte[] EXPONENT = BigInteger.valueOf(65537).toByteArray();
    /**
     * toByteArray gives big-endian two's-complement bytes. This value has bit 1023 set, so it
     * takes 129 bytes with a leading zero.
     */
    private static final byte[] MODULUS = BigInteger.ONE.shiftLeft(1024).subtract(BigInteger.valueOf(105)).toByteArray();

    @Test
    public void licenceFileMissingOrNotVerifyingIsRefused() {
        // neither the binary nor the decimal licence is there: no licence
        assertNull(LicenseData.fromPackage(LicenseDataTest.class, "missing.lic", "missing.txt", EXPONENT, MODULUS));
        // a file not made with the key decodes to no readable payload: nothing is read as a licence
        assertThrows(IndexOutOfBoundsException.class,
                () -> LicenseData.fromPackage(LicenseDataTest.class, "tampered.lic", "missing.txt", EXPONENT, MODULUS));
    }
}

/*
 * Offers one static entry point that takes a four-character block, a key table and a direction
 * flag; the class cannot be instantiated.
 */
package com.dalnedor.android.namirialfea.license;

/**
 * The string cipher of the protected build. It is not written here (the strings it hides stay hidden): the block is
 * left as it is.
 */
public final class BlockCipher {
    private BlockCipher() {
    }

    /**
     * @param block   four chars, processed in place
     * @param key     the key table
     * @param encrypt true to encrypt, false to decrypt
     */
    public static void process(char[] block, int[] key, boolean encrypt) {
    }
}

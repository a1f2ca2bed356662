/*
 * Unit tests for BytesUtil's byte-sequence search, split and prefix helpers. The inputs are UTF-8
 * encodings of short ASCII strings, so every expected index can be counted by hand, and indexOf
 * results are relative to the given offset.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class BytesUtilTest {

    /**
     * For these ASCII literals each character encodes to one byte, so string positions equal byte
     * positions.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decoder handed to splitAsString to turn each byte range into a word.
     */
    private static final BytesUtil.StringFromBytesBuilder UTF8 =
            (bytes, offset, length) -> new String(bytes, offset, length, StandardCharsets.UTF_8);

    @Test
    public void indexOfFindsSequencesRelativeToOffset() {
        byte[] data = b("xx|?|ab|?|cd");
        // The data begins with two filler bytes, so from offset 2 the separator starts right away,
        // at relative index 0.
        assertEquals(0, BytesUtil.indexOf(data, 2, data.length - 2, b("|?|")));
        // From offset 3 the next separator starts at absolute index 7, which is 4 relative to the
        // offset.
        assertEquals(4, BytesUtil.indexOf(data, 3, data.length - 3, b("|?|")));
        // Only the first 4 bytes are searched, and "ab" starts at byte 5, so there is no match.
        assertEquals(-1, BytesUtil.indexOf(data, 0, 4, b("ab")));
        // an overlapping candidate that fails does not hide the next match
        assertEquals(1, BytesUtil.indexOf(b("aaab"), 0, 4, b("aab")));
        assertTrue(BytesUtil.contains(data, 0, data.length, b("cd")));
        // A length of 1 is shorter than the prefix, so startsWith is expected to be false even
        // though the bytes agree.
        assertFalse(BytesUtil.startsWith(b("ab"), 0, 1, b("ab")));
    }

    @Test
    public void splitAsStringKeepsTrailingEmptyWord() {
        // The 9 bytes end on a separator, so the expected list ends with an empty word.
        List<String> words = BytesUtil.splitAsString(b("a|?|bc|?|"), 0, 9, b("|?|"), UTF8);
        assertArrayEquals(new String[] {"a", "bc", ""}, words.toArray());
        // Empty input is expected to give one empty word, not an empty list.
        assertArrayEquals(new String[] {""}, BytesUtil.splitAsString(new byte[0], 0, 0, b(","), UTF8).toArray());
        // newString is expected to skip the given prefix and decode only what follows it.
        assertEquals("cd", BytesUtil.newString(b("V=cd"), 0, 4, b("V=")));
    }
}

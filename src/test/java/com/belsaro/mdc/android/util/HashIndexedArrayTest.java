/*
 * Tests HashIndexedArray, which answers the array position of each key given to its constructor.
 * The cases are plain lookups, a missing key giving -1, a duplicate key and an empty array.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashIndexedArrayTest {

    @Test
    public void indexesKeysInTheirOrder() {
        // Forty distinct keys, each expected back at its own array position.
        String[] cols = new String[40];
        for (int i = 0; i < cols.length; i++) cols[i] = "col" + i;
        HashIndexedArray<String> index = new HashIndexedArray<>(cols);
        for (int i = 0; i < cols.length; i++) assertEquals(i, index.getIndex("col" + i));
        assertEquals(-1, index.getIndex("missing"));
        // col40 is one past the last key, so it must be absent.
        assertFalse(index.contains("col40"));
        assertEquals(40, index.size());
    }

    @Test
    public void duplicateKeyAnswersTheLaterIndex() {
        HashIndexedArray<String> index = new HashIndexedArray<>(new String[] {"a", "b", "a"});
        // "a" sits at positions 0 and 2, and the later position is expected.
        assertEquals(2, index.getIndex("a"));
        assertTrue(index.contains("b"));
        // An empty array still answers lookups, with -1.
        assertEquals(-1, new HashIndexedArray<>(new String[0]).getIndex("x"));
    }
}

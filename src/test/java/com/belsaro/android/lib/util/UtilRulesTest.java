/*
 * Pins down how StringUtils, NumberUtils, Partition, StringTokenizerUtils and GZipUtils behave on
 * ordinary, empty, null and malformed input, with one test per utility.
 */
package com.belsaro.android.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

/** The string, number, partition, tokenizer and gzip rules the app's callers rely on. */
public class UtilRulesTest {

	@Test
	public void stringRules() {
		assertEquals("", StringUtils.trim(null));
		// Line breaks are removed and the ends trimmed, so the text becomes " a b " and then a b.
		assertEquals("a b", StringUtils.trimAndRemoveNewLine(" a\r\n b \n"));
		assertEquals("d/M/yyyy", StringUtils.replace("d/M/yy", "yy", "yyyy"));
		assertEquals("", StringUtils.replace(null, " ", "_"));
		assertEquals(2, StringUtils.countOccurrences("d/M/yy", "y"));
		assertEquals("***", StringUtils.getStringOf('*', 3));
		assertEquals("ab  ", StringUtils.getStringEndFill("ab", 4));
		assertTrue(StringUtils.match("https://host/page", "https://host/.*"));
		assertFalse(StringUtils.match("https://other/page", "https://host/.*"));
		// An invalid pattern gives false rather than an exception.
		assertFalse(StringUtils.match("x", "(unclosed"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
		// Each byte becomes two upper-case hex digits, with a leading zero for 4.
		assertEquals("04A2FF", StringUtils.getHexString(new byte[]{4, (byte) 0xa2, (byte) 0xff}));
	}

	@Test
	public void numberRules() {
		assertEquals(12, NumberUtils.convertStringToInteger(" 12 "));
		// Trailing junk makes the whole parse fail and gives 0; with a default argument, null
		// gives that default.
		assertEquals(0, NumberUtils.convertStringToInteger("12a"));
		assertEquals(-1, NumberUtils.convertStringToInteger(null, -1));
		assertEquals(5000000000L, NumberUtils.convertStringToLong("5000000000"));
		assertEquals(7L, NumberUtils.convertStringToLong("", 7L));
		assertEquals(2.5, NumberUtils.convertStringToDouble("2.5"), 0);
		// A string with several commas does not parse and yields 0.0.
		assertEquals(0.0, NumberUtils.convertStringToDouble("2,5,1"), 0);
	}

	@Test
	public void partitionRules() {
		// SyncClient cuts a file into segments of at most 524288 bytes, the last holding the rest
		List<Byte> file = Arrays.asList(ArrayUtils.toObject(new byte[1200000]));
		// 1,200,000 bytes in chunks of 524288 give two full chunks (1,048,576 bytes) and a last
		// one of 151,424, and an empty list gives no chunks.
		Partition<Byte> chunks = Partition.ofSize(file, 524288);
		assertEquals(3, chunks.size());
		assertEquals(524288, chunks.get(1).size());
		assertEquals(151424, chunks.get(2).size());
		assertEquals(0, Partition.ofSize(Collections.<Byte>emptyList(), 524288).size());
	}

	@Test
	public void tokenizerRules() {
		// empty fields keep their positions (one per checkbox of a closed answer)
		StringTokenizerUtils st = new StringTokenizerUtils("3||7", "|");
		assertEquals(3, st.size());
		assertEquals("3", st.nextString());
		assertEquals("", st.nextString());
		assertEquals("7", st.nextString());
		assertFalse(st.hasMoreElements());
		// getString counts from 1 and gives empty text past the last field, so 3 gives 7 and 4
		// gives empty text.
		assertEquals("7", st.getString(3));
		assertEquals("", st.getString(4));
		// a separator of several characters
		StringTokenizerUtils acq = new StringTokenizerUtils("a/^TGK=1TGK^//^0^/b", "/^0^/");
		// Only the whole five-character separator splits, so the slashes and carets inside
		// a/^TGK=1TGK^/ stay in the first field and field 2 is b.
		assertEquals("b", acq.getString(2));
		// Empty input gives no fields, not one empty field.
		assertEquals(0, new StringTokenizerUtils("", "|").size());
	}

	@Test
	public void gzipRules() throws IOException {
		byte[] data = "questionnaire data questionnaire data".getBytes();
		byte[] zipped = GZipUtils.compress(data);
		// 0x1f is the first byte of the gzip header.
		assertEquals(0x1f, zipped[0]);
		assertArrayEquals(data, GZipUtils.uncompress(zipped));
		// The String overload encodes as UTF-8, so a non-ASCII letter survives the round trip.
		assertArrayEquals("è".getBytes("UTF-8"), GZipUtils.uncompress(GZipUtils.compress("è")));
		try {
			// Data that is not gzip raises IOException.
			GZipUtils.uncompress(data);
			fail();
		} catch (IOException expected) {
		}
	}
}

/*
 * Static text helpers that turn a null argument into an empty string before doing any work, so
 * each returns a non-null value. Replacing, counting, repeating and padding are passed on to
 * Apache Commons Lang. md5 and getHexString share the private toHex formatter and differ only in
 * letter case.
 */
package com.belsaro.android.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String helpers. Every method takes null as an empty string, so callers can chain the results.
 */
public class StringUtils {

	private StringUtils() {
	}

	/** Trimmed text; "" for null. */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/** Trimmed text without line breaks (CR and LF are dropped). */
	public static String trimAndRemoveNewLine(String s) {
		// Trimming first removes line breaks at the ends, and the replaces then drop those inside,
		// e.g. " a\r\nb " gives "ab".
		return trim(s).replace("\r", "").replace("\n", "");
	}

	/** Every occurrence of search replaced by replacement; "" for null text. */
	public static String replace(String text, String search, String replacement) {
		return org.apache.commons.lang3.StringUtils.replace(text == null ? "" : text, search, replacement);
	}

	/** Number of non-overlapping occurrences of sub in text. */
	public static int countOccurrences(String text, String sub) {
		// Commons Lang returns 0 when text or sub is null or empty; "aaaa" searched for "aa"
		// counts 2, not 3.
		return org.apache.commons.lang3.StringUtils.countMatches(text, sub);
	}

	/** The character c repeated count times ("" when count is 0 or less). */
	public static String getStringOf(char c, int count) {
		return org.apache.commons.lang3.StringUtils.repeat(c, count);
	}

	/** The text padded with spaces on the right up to length; longer text is kept whole. */
	public static String getStringEndFill(String s, int length) {
		return org.apache.commons.lang3.StringUtils.rightPad(s == null ? "" : s, length);
	}

	/** True when the whole text matches the regular expression; false for null or a bad pattern. */
	public static boolean match(String text, String regex) {
		if (text == null || regex == null) return false;
		try {
			// matches() needs the whole text to match, so "abc" against "b" is false; the pattern
			// is compiled anew on every call.
			return Pattern.compile(regex).matcher(text).matches();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/** MD5 of the UTF-8 bytes as 32 lowercase hex digits. */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Null is hashed as the empty string.
			byte[] hash = md.digest(trimNull(s).getBytes(StandardCharsets.UTF_8));
			// Lowercase here, unlike getHexString, so the byte 0xAB gives "ab" here and "AB"
			// there.
			return toHex(hash, "%02x");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this is not expected at run time.
			throw new IllegalStateException(e);
		}
	}

	/** The bytes as uppercase hex digits, two a byte; "" for null. */
	public static String getHexString(byte[] bytes) {
		return bytes == null ? "" : toHex(bytes, "%02X");
	}

	private static String toHex(byte[] bytes, String format) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// %x on a byte formats it as unsigned, so (byte) -1 becomes "ff" rather than "-1", and %02
		// keeps two digits a byte, e.g. 5 gives "05".
		for (byte b : bytes) sb.append(String.format(format, b));
		return sb.toString();
	}

	private static String trimNull(String s) {
		// Returns the text unchanged; only null is turned into "".
		return s == null ? "" : s;
	}
}

/*
 * Splits the whole text once, in the constructor. nextString reads fields in order with a cursor,
 * while getString reads any field without moving it.
 */
package com.belsaro.android.lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text at every occurrence of a separator string (which may be longer than one
 * character). Empty fields are kept, so fields keep their positions: "a||c" gives "a", "", "c".
 * A null or empty text has no fields.
 */
public class StringTokenizerUtils {

	private final List<String> tokens = new ArrayList<String>();
	private int current = 0;

	public StringTokenizerUtils(String text, String separator) {
		if (text == null || text.isEmpty()) return;
		if (separator == null || separator.isEmpty()) {
			tokens.add(text);
			return;
		}
		int from = 0;
		int pos;
		while ((pos = text.indexOf(separator, from)) >= 0) {
			tokens.add(text.substring(from, pos));
			// Skipping the whole separator means matches never overlap: "aaa" split by "aa" gives
			// "" and "a".
			from = pos + separator.length();
		}
		// The rest after the last separator is always added, so a trailing separator gives a final
		// empty field: "a::" split by "::" gives "a" and "".
		tokens.add(text.substring(from));
	}

	public boolean hasMoreElements() {
		return current < tokens.size();
	}

	/** The next field; "" past the last one. */
	public String nextString() {
		// The "" returned past the end looks like an empty field; test hasMoreElements to tell
		// them apart.
		return hasMoreElements() ? tokens.get(current++) : "";
	}

	/** The field at a 1-based position; "" outside 1..size(). */
	public String getString(int position) {
		return position >= 1 && position <= tokens.size() ? tokens.get(position - 1) : "";
	}

	public int size() {
		return tokens.size();
	}
}

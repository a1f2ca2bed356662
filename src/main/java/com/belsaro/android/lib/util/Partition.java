/*
 * Read-only view whose partitions are subList views of the source list, made on each get. The size
 * follows the list's current length, and AbstractList supplies iteration from get and size.
 */
package com.belsaro.android.lib.util;

import java.util.AbstractList;
import java.util.List;

/**
 * Consecutive views of a list, each of the given size but the last, which holds the rest.
 * An empty list has no partitions.
 */
public class Partition<T> extends AbstractList<List<T>> {

	private final List<T> list;
	private final int chunkSize;

	private Partition(List<T> list, int chunkSize) {
		if (chunkSize <= 0) throw new IllegalArgumentException("chunk size must be > 0: " + chunkSize);
		this.list = list;
		this.chunkSize = chunkSize;
	}

	public static <T> Partition<T> ofSize(List<T> list, int chunkSize) {
		return new Partition<T>(list, chunkSize);
	}

	@Override
	public List<T> get(int index) {
		int start = index * chunkSize;
		if (index < 0 || start >= list.size()) {
			throw new IndexOutOfBoundsException("index " + index + " of " + size() + " partitions");
		}
		return list.subList(start, Math.min(start + chunkSize, list.size()));
	}

	@Override
	public int size() {
		// Ceiling division: 10 items in chunks of 3 give (10 + 2) / 3 = 4 partitions, the last
		// holding index 9 alone.
		return (list.size() + chunkSize - 1) / chunkSize;
	}
}

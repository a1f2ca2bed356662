package com.belsaro.mdc.android.util;

import java.util.Arrays;

/**
 * A HashIndexedArray is a contiguous, fixed-size collection of values with a defined order, 
 * backed by an Array and indexed using a hashtable.
 */
public class HashIndexedArray<K> {
		/* backing Array */
		private final K[] keys;
		/**
		 * buckets holds the first key index for each bucket, or -1 when empty. next chains indexes
		 * within a bucket, and hashes caches each key's mixed hash.
		 */
		private final int[] buckets;
		private final int[] hashes;
		private final int[] next;

		
		/**
		 * Create a Array with the specified values in the specified order. 
		 */
		public HashIndexedArray(final K[] map) {	
			// The array is kept, not copied. Changing its elements afterwards leaves the index out
			// of step with them.
			keys = map;			
			// Always a power of two of at least length+8, so hash & mask selects a bucket. For
			// example, 10 keys give 18, which rounds up to 32 buckets.
			buckets = new int[tableSizeFor(map.length + 8)];
			Arrays.fill(buckets, -1);
			hashes = new int[map.length];
			next = new int[map.length];
			final int bucketMask = buckets.length - 1;
			for (int i = 0, n = map.length; i < n; i++) {
				// A null key throws here.
				final int hash = hash(map[i]);
				final int bkt = hash & bucketMask;
				hashes[i] = hash;
				// Entries are pushed at the head of the chain, so with duplicate keys getIndex
				// returns the later index.
				next[i] = buckets[bkt];
				buckets[bkt] = i;
			}			
		}
		
		/** 
		 * The size, the number of keys
		 */
		public int size() {
			return keys.length;
		}
		
		/** 
		 * Returns the backing Array
		 */
		public K[] keySet() {
			return keys;
		}

		
		/**
		 * Get the key at the specified position
		 */
		public K get(final int index) {
			return keys[index];
		}

		
		/**
		 * Check for the presence of the key
		 */
		public boolean contains(final K key) {
			return getIndex(key) >= 0;
		}

		
		/**
		 * Get the index of the specified key
		 */
		public int getIndex(final K key) {					
			final int hash = hash(key);
			
			// The chain ends at -1, the fill value of empty buckets.
			for (int i = buckets[(buckets.length - 1) & hash]; i >= 0; i = next[i]) {
				if (hash == hashes[i]) {
					if (keys[i].equals(key)) {
						return i;
					}
				}
			}
			return -1;
		}
		
		
		/**
		 * Mix the bits of the key's hash code
		 */
		private static int hash(final Object key) {
			// Clearing the sign bit keeps hash & mask non-negative.
			int h = key.hashCode() & 0x7FFFFFFF; // remove sign bit
			h = (h ^ (h >>> 16)) * 0x45d9f3b;
			h = (h ^ (h >>> 16)) * 0x45d9f3b;
			return (h ^ (h >>> 16)) & 0x7FFFFFFF; // remove sign bit
		}
		
		
		private static int tableSizeFor(final int capacity) {
			// Integer.MAX_VALUE = (1 << 31) - 1
			final int n = -1 >>> Integer.numberOfLeadingZeros(capacity - 1);
			// A capacity of 1 shifts -1 by 32, which Java treats as 0, so n is -1 and the result
			// is 1. Sizes are capped at 2^30.
			return (n < 0) ? 1 : (n >= (1 << 30)) ? (1 << 30) : n + 1;
		}
		
		
		@Override
		public String toString() {
			return Arrays.toString(keys);
		}

	}

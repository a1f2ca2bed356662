/*
 * Byte-array GZip: compress writes through a GZIPOutputStream into memory, and uncompress reads
 * the whole stream back into one array.
 */
package com.belsaro.android.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip in memory.
 */
public class GZipUtils {

	private GZipUtils() {
	}

	/** GZip of the UTF-8 bytes of the text. */
	public static byte[] compress(String data) throws IOException {
		return compress(data.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(32, data.length / 2));
		// Closing the stream finishes it and writes the GZip trailer, so bos must be read only
		// after this block ends.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(data);
		}
		return bos.toByteArray();
	}

	/** The original bytes of GZip data; data that is not GZip throws an IOException. */
	public static byte[] uncompress(byte[] data) throws IOException {
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
			// The capacity is only a first guess of four times the input; the buffer grows as
			// needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 4);
			byte[] buf = new byte[8192];
			int n;
			while ((n = gz.read(buf)) > 0) bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}
}

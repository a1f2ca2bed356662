/*
 * Rewrites a PDF through iText into a sibling temporary file and then swaps it in for the source.
 * Any failure reaches the caller as an unchecked IllegalStateException from optimize.
 */
package com.belsaro.mdc.android.advancedfeatures.pdf;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * PDF file helpers.
 */
public final class PdfUtil {

	private PdfUtil() {}

	/**
	 * Rewrites the PDF in place with full compression (object streams, compressed streams) and
	 * without unused objects, keeping its pages, forms and signatures' fields. The original is
	 * replaced only when the rewrite succeeded.
	 */
	public static void optimize(String pdfPath) {
		try {
			rewrite(pdfPath);
		} catch (Exception e) {
			// Callers saving an answer call this without a catch: a failure reaches them unchecked
			throw new IllegalStateException("Unable to optimize " + pdfPath, e);
		}
	}

	private static void rewrite(String pdfPath) throws Exception {
		File source = new File(pdfPath);
		// The temporary file sits in the same folder under the name plus ".opt", so renameTo stays
		// within one directory.
		File optimized = new File(source.getParentFile(), source.getName() + ".opt");
		PdfReader reader = new PdfReader(pdfPath);
		try {
			reader.removeUnusedObjects();
			try (OutputStream out = new FileOutputStream(optimized)) {
				// Full compression uses PDF 1.5 object streams, hence the version given to the
				// stamper.
				PdfStamper stamper = new PdfStamper(reader, out, PdfWriter.VERSION_1_5);
				stamper.setFullCompression();
				stamper.close();
			}
		} finally {
			reader.close();
		}
		// Runs after the reader is closed. The delete must succeed before the rename is tried, and
		// either failing throws an IOException, which optimize wraps.
		if (!source.delete() || !optimized.renameTo(source)) {
			throw new IOException("Unable to replace " + pdfPath);
		}
	}
}

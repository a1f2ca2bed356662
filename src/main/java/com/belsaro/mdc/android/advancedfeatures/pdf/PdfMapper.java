/*
 * Produces the output PDF from a template in one pass. fillPdfIfNecessary first decides whether
 * anything must change. If so, it selects pages and strips links on the PdfReader, then opens a
 * PdfStamper over that reader and fills fields through the stamper's AcroFields. Each field is
 * handled by its PdfField type: a checkbox state, an image drawn over the field's widgets, or
 * plain text. The reader is closed on every path, including the plain file copy.
 */
package com.belsaro.mdc.android.advancedfeatures.pdf;

import android.content.Context;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Makes the summary PDF from the template: fills the form fields the script set, keeps only the
 * pages of showPages (iText page ranges such as "1-3,5"; empty = all) and, unless
 * processAnnotationLink is set, removes the link annotations. With nothing to do the template is
 * copied as it is.
 */
public class PdfMapper {

	private static final String LOG_TAG = "PdfMapper";

	/**
	 * The checkbox appearance state for an unticked box. fillFields writes it when the value does
	 * not count as checked, and onState skips it when looking for the ticked state.
	 */
	private static final String CHECKBOX_OFF = "Off";

	private final Context mContext;
	private final String mTemplatePath;
	private final String mOutputPath;
	private final String mShowPages;
	private final boolean mProcessAnnotationLink;

	public PdfMapper(Context context, String templatePath, String outputPath, String showPages, boolean processAnnotationLink) {
		mContext = context;
		mTemplatePath = templatePath;
		mOutputPath = outputPath;
		// Trimmed once here so fillPdfIfNecessary can test isEmpty directly; null and
		// whitespace-only both mean every page.
		mShowPages = showPages != null ? showPages.trim() : "";
		mProcessAnnotationLink = processAnnotationLink;
	}

	/**
	 * Writes mOutputPath from the template. A null or empty list counts as no fields.
	 */
	public void fillPdfIfNecessary(List<PdfField> fields) throws Exception {
		boolean hasFields = fields != null && !fields.isEmpty();
		PdfReader reader = new PdfReader(mTemplatePath);
		try {
			// Links are only searched for when they are to be removed; with mProcessAnnotationLink
			// set, hasLinkAnnotations is not called and hasLinks stays false.
			boolean hasLinks = !mProcessAnnotationLink && hasLinkAnnotations(reader);
			// The scan above covers every template page, before any page selection. With no
			// fields, all pages kept and no links to strip, the template is copied byte for byte
			// and no stamper is created.
			if (!hasFields && mShowPages.isEmpty() && !hasLinks) {
				FileUtils.copyFile(new File(mTemplatePath), new File(mOutputPath));
				return;
			}
			if (!mShowPages.isEmpty()) {
				// Pages outside the range are dropped from the reader, so removeLinkAnnotations
				// and the stamper see only the kept pages; e.g. "1-3,5" on a six-page template
				// keeps four pages.
				reader.selectPages(mShowPages);
			}
			if (hasLinks) {
				removeLinkAnnotations(reader);
			}
			try (OutputStream out = new FileOutputStream(mOutputPath)) {
				PdfStamper stamper = new PdfStamper(reader, out);
				if (hasFields) {
					fillFields(stamper, fields);
				}
				// Closing the stamper writes the document to out, so it has to run before
				// try-with-resources closes the stream.
				stamper.close();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Fields the form does not have are logged and skipped, so one wrong name does not stop the
	 * rest. A null value is treated as "", which unticks a checkbox and empties a text field.
	 */
	private void fillFields(PdfStamper stamper, List<PdfField> fields) throws Exception {
		AcroFields form = stamper.getAcroFields();
		for (PdfField field : fields) {
			String name = field.getName();
			String value = field.getValue() != null ? field.getValue() : "";
			if (form.getFieldItem(name) == null) {
				Log.d(LOG_TAG, "field not found " + name);
				continue;
			}
			switch (field.getType()) {
				case PdfField.TYPE_CHECKBOX:
					form.setField(name, isChecked(value) ? onState(form, name) : CHECKBOX_OFF);
					break;
				case PdfField.TYPE_IMAGE:
					drawImage(stamper, form, name, value);
					break;
				default:
					form.setField(name, value);
			}
		}
	}

	/**
	 * Case-insensitive "true" or "yes", or exactly "1". Anything else, such as "", "0", "on" or "
	 * 1", leaves the box off.
	 */
	private static boolean isChecked(String value) {
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	/** The appearance state that ticks the box (the first one not "Off"). */
	private static String onState(AcroFields form, String name) {
		String[] states = form.getAppearanceStates(name);
		if (states != null) {
			for (String state : states) {
				if (!CHECKBOX_OFF.equals(state)) return state;
			}
		}
		// Fallback when the field lists no appearance states or only "Off".
		return "Yes";
	}

	/** Draws the image scaled into the box of every widget of the field. */
	private static void drawImage(PdfStamper stamper, AcroFields form, String name, String imagePath) throws Exception {
		// For image fields the value is a file path. A missing file is logged and the field is
		// left as it is.
		if (!new File(imagePath).exists()) {
			Log.d(LOG_TAG, "image not found " + imagePath);
			return;
		}
		Image image = Image.getInstance(imagePath);
		// A field can have several widgets, possibly on different pages. The same Image is
		// rescaled, repositioned and drawn once for each widget.
		for (AcroFields.FieldPosition position : form.getFieldPositions(name)) {
			Rectangle box = position.position;
			// scaleToFit keeps the aspect ratio; e.g. a 400x200 image in a 100x100 box becomes
			// 100x50.
			image.scaleToFit(box.getWidth(), box.getHeight());
			// Centres the scaled image in the box; in the 100x50 example the image is placed 0
			// from the left edge and 25 above the bottom of the box.
			image.setAbsolutePosition(box.getLeft() + (box.getWidth() - image.getScaledWidth()) / 2,
					box.getBottom() + (box.getHeight() - image.getScaledHeight()) / 2);
			// The over-content layer draws above the page's existing content, so the image covers
			// the widget area.
			PdfContentByte canvas = stamper.getOverContent(position.page);
			canvas.addImage(image);
		}
	}

	private static boolean hasLinkAnnotations(PdfReader reader) {
		// PdfReader numbers pages from 1, hence the loop from 1 up to and including
		// getNumberOfPages.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
			if (annots == null) continue;
			for (int i = 0; i < annots.size(); i++) {
				PdfDictionary annot = annots.getAsDict(i);
				// Entries that are not dictionaries are skipped. The scan returns at the first
				// /Link subtype found.
				if (annot != null && PdfName.LINK.equals(annot.getAsName(PdfName.SUBTYPE))) return true;
			}
		}
		return false;
	}

	private static void removeLinkAnnotations(PdfReader reader) {
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			PdfDictionary pageDict = reader.getPageN(page);
			PdfArray annots = pageDict.getAsArray(PdfName.ANNOTS);
			if (annots == null) continue;
			// Walks backwards so that removing index i does not shift entries still to be checked;
			// a forward loop would skip the entry after each removal.
			for (int i = annots.size() - 1; i >= 0; i--) {
				PdfDictionary annot = annots.getAsDict(i);
				if (annot != null && PdfName.LINK.equals(annot.getAsName(PdfName.SUBTYPE))) {
					annots.remove(i);
				}
			}
		}
	}
}

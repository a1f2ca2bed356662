/*
 * Extends the draw-and-capture form. onCreate adds the background image and text to the pad
 * screen, and save is overridden to stamp the pad into the PDF. signPdf writes a stamped copy
 * beside the PDF, deletes the original and renames the copy into its place, so the caller's path
 * stays the same. An empty pad goes to the base cancel. Any error while signing is logged and
 * returns RESULT_CANCELED, and the form ends in both cases.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signs a signature field of the summary PDF: the pad shows the field as drawn on the page
 * ("KEY_BACKGROUND_PNG") and the text "KEY_BACKGROUND_TEXT"; saving draws the signature into the
 * box of the field "KEY_SIGN_FIELD_NAME" of the PDF "KEY_PDF", which then counts as signed (the
 * field is replaced by the signature), and returns RESULT_OK.
 */
public class FrmSignature extends FrmDrawAndSignatureCapture {

	private String mPdfPath = "";
	private String mFieldName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mPdfPath = StringUtils.trim(extras.getString("KEY_PDF"));
		mFieldName = StringUtils.trim(extras.getString("KEY_SIGN_FIELD_NAME"));
		String background = StringUtils.trim(extras.getString("KEY_BACKGROUND_PNG"));
		((android.widget.TextView) findViewById(R.id.lblSignBackground)).setText(StringUtils.trim(extras.getString("KEY_BACKGROUND_TEXT")));
		// The background is shown only when the file exists. Otherwise the image view keeps its
		// layout visibility.
		if (!background.isEmpty() && new File(background).exists()) {
			ImageView img = findViewById(R.id.imgSignBackground);
			img.setImageBitmap(BitmapFactory.decodeFile(background));
			img.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void save() {
		if (!mPad.hasContent()) {
			cancel();
			return;
		}
		try {
			signPdf();
			setFrmResult(Activity.RESULT_OK, null);
		} catch (Exception e) {
			Logger.e(e);
			setFrmResult(Activity.RESULT_CANCELED, null);
		}
		finish();
	}

	/** Draws the pad scaled into every widget box of the field and removes the field. */
	private void signPdf() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A transparent background means only the strokes cover the page. PNG keeps that alpha
		// channel.
		mPad.getBitmap(Color.TRANSPARENT).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		Image image = Image.getInstance(png.toByteArray());

		File pdf = new File(mPdfPath);
		// The copy is named with ".sign" added and sits in the same folder as the original.
		File signed = new File(pdf.getParentFile(), pdf.getName() + ".sign");
		PdfReader reader = new PdfReader(mPdfPath);
		try (FileOutputStream out = new FileOutputStream(signed)) {
			PdfStamper stamper = new PdfStamper(reader, out);
			AcroFields form = stamper.getAcroFields();
			if (form.getFieldPositions(mFieldName) == null) {
				throw new IOException("Signature field not found: " + mFieldName);
			}
			for (AcroFields.FieldPosition position : form.getFieldPositions(mFieldName)) {
				Rectangle box = position.position;
				// scaleToFit keeps the aspect ratio. Example: a 200x50 box and a 400x200 pad give
				// 100x50, placed (200 - 100) / 2 = 50 in from the left edge of the box and flush
				// with its bottom.
				image.scaleToFit(box.getWidth(), box.getHeight());
				image.setAbsolutePosition(box.getLeft() + (box.getWidth() - image.getScaledWidth()) / 2,
						box.getBottom() + (box.getHeight() - image.getScaledHeight()) / 2);
				// The over content draws above the page's own content. A field with several widget
				// boxes gets the image in each one.
				stamper.getOverContent(position.page).addImage(image);
			}
			// The field is removed only after every box is stamped. Closing the stamper writes the
			// result into the copy.
			form.removeField(mFieldName);
			stamper.close();
		} finally {
			// The reader is closed even when stamping throws.
			reader.close();
		}
		// If deleting fails, the rename is not tried. Either failure throws, so save returns
		// RESULT_CANCELED.
		if (!pdf.delete() || !signed.renameTo(pdf)) {
			throw new IOException("Unable to replace " + mPdfPath);
		}
	}
}

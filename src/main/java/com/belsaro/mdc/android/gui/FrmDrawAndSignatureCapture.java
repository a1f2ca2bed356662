/*
 * PadView records touch input into a single Path drawn over an optional start image. The form
 * reads the extras, adds a pad whose pen width depends on the draw type, and wires delete, cancel
 * and save. save renders the pad onto white as a timestamped PNG and returns its path with
 * RESULT_OK, while cancel and back return RESULT_CANCELED.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures a drawing (extra "drawType" 1) or a signature (2) on a white pad showing the extra
 * "txtBackground" behind it and the image of "signatureImagFilePath" (the one captured before,
 * if any). Saving writes the pad as PNG to the files folder, named after
 * "signatureImageNamePrefix", and returns its path in "signatureImagFilePath"; deleting returns an
 * empty path; cancelling returns nothing.
 */
public class FrmDrawAndSignatureCapture extends FrmModel {

	/** The pad the user draws on with a finger or a pen. */
	public static class PadView extends View {

		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * One Path holds every stroke; each touch-down starts a new subpath with moveTo, so
		 * strokes stay separate.
		 */
		private final Path mPath = new Path();
		private Bitmap mStart;
		/**
		 * Set by any handled touch; together with mStart it decides whether save writes a file.
		 */
		private boolean mDrawn = false;

		public PadView(Context context, float strokeWidthDp) {
			super(context);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			// The width is given in dp and converted with the screen density; for example, 4 dp at
			// a density of 2.5 gives 10 px.
			mPaint.setStrokeWidth(strokeWidthDp * context.getResources().getDisplayMetrics().density);
		}

		/** An image the drawing goes on (the earlier capture). */
		public void setStartImage(Bitmap start) {
			mStart = start;
			invalidate();
		}

		public void clear() {
			mPath.reset();
			// Dropping the start image as well means Delete also removes the earlier capture, so
			// saving right after returns an empty path.
			mStart = null;
			mDrawn = false;
			invalidate();
		}

		/** True when something was drawn or an earlier capture is shown. */
		public boolean hasContent() {
			return mDrawn || mStart != null;
		}

		/** The pad's content on the given background (null: transparent). */
		public Bitmap getBitmap(int background) {
			// At least 1×1 pixel, because createBitmap rejects zero sizes, which occur before the
			// view is laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(background);
			// draw() runs onDraw into the bitmap, so the start image is stretched to the view's
			// size and the strokes go on top.
			draw(new Canvas(bitmap));
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mStart != null) {
				canvas.drawBitmap(mStart, null, new Rect(0, 0, getWidth(), getHeight()), null);
			}
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPath.moveTo(event.getX(), event.getY());
					// a tap leaves a dot
					mPath.lineTo(event.getX() + 0.1f, event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					mPath.lineTo(event.getX(), event.getY());
					break;
				// Other actions, such as ACTION_CANCEL, are not consumed and do not mark the pad
				// as drawn.
				default:
					return false;
			}
			mDrawn = true;
			invalidate();
			return true;
		}
	}

	protected PadView mPad;
	private String mImageNamePrefix = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_draw_and_signature_capture);

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		mImageNamePrefix = StringUtils.trim(extras.getString("signatureImageNamePrefix"));
		String imagePath = StringUtils.trim(extras.getString("signatureImagFilePath"));
		// Without the extra, the form behaves as a signature (type 2).
		int drawType = extras.getInt("drawType", 2);

		// drawings get a thinner pen than signatures
		mPad = new PadView(this, drawType == 1 ? 3f : 4f);
		((FrameLayout) findViewById(R.id.flSignPad)).addView(mPad);
		((TextView) findViewById(R.id.lblSignBackground)).setText(StringUtils.trim(extras.getString("txtBackground")));
		// A path to a missing file is ignored, so the pad starts empty and hasContent stays false.
		if (!imagePath.isEmpty() && new File(imagePath).exists()) {
			mPad.setStartImage(BitmapFactory.decodeFile(imagePath));
		}

		findViewById(R.id.btnSignDelete).setOnClickListener(v -> mPad.clear());
		findViewById(R.id.btnSignCancel).setOnClickListener(v -> cancel());
		findViewById(R.id.btnSignSave).setOnClickListener(v -> save());
	}

	/** Writes the pad and returns its path (an empty pad returns an empty path). */
	protected void save() {
		String path = "";
		if (mPad.hasContent()) {
			// The current time in ms makes each name differ per prefix; with an empty prefix the
			// name starts with the underscore.
			File file = new File(getFilesDir(), mImageNamePrefix + "_" + System.currentTimeMillis() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// A false result from compress becomes an exception, so the same catch deletes the
				// partial file and the form stays open without a result.
				if (!mPad.getBitmap(Color.WHITE).compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("PNG not written: " + file);
				}
				path = file.getAbsolutePath();
			} catch (Exception e) {
				Logger.e(e);
				file.delete();
				return;
			}
		}
		Intent data = new Intent();
		data.putExtra("signatureImagFilePath", path);
		setFrmResult(Activity.RESULT_OK, data);
		finish();
	}

	protected void cancel() {
		setFrmResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	protected void onToolbarHomeClick() {
		cancel();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}

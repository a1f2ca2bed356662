/*
 * Shows an ImageView's drawable through three matrices. A base matrix fits the drawable into the
 * padded view by the chosen scale type, a user matrix collects pinch, drag and double-tap zoom,
 * and their product becomes the image matrix. The constructor takes over the view's touch and
 * layout-change events, forces ScaleType.MATRIX and computes both matrices. Every gesture edits
 * only the user matrix and then calls applyMatrix. A size change rebuilds only the base matrix, so
 * the user's zoom survives it, while update resets that zoom.
 */
package com.belsaro.android.lib.gui.helper.imageview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Adds pinch zoom, drag and double-tap zoom to an ImageView. The image is first placed by the
 * chosen scale type, then the user's zoom (1x to 3x) and drag are applied on top of it.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	private final ImageView mImageView;
	/**
	 * Placement of the drawable from its intrinsic size, rebuilt by update and on size changes.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * User zoom and drag, applied after the base matrix; its x scale is what getScale reports.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused for base times user matrix so gestures do not allocate a new matrix each time.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array for Matrix.getValues in getScale.
	 */
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private ScaleType mScaleType = ScaleType.FIT_CENTER;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps each step so the total stays within 1x..3x. At 2.5x a pinch factor of 1.5
				// is cut to 3/2.5 = 1.2, and at 1x any factor below 1 becomes 1.
				float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > MIN_SCALE) {
					// The detector reports the distance scrolled since the last event, so the sign
					// is flipped to move the image with the finger; at 1x dragging is ignored.
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > MIN_SCALE) {
					// Any zoom above 1x goes back to none, while at 1x a double tap doubles the
					// size around the tapped point.
					mSuppMatrix.reset();
				} else {
					mSuppMatrix.postScale(2f, 2f, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}
		});
		// May run before the view is laid out; the base matrix then stays identity until
		// onLayoutChange sees a real size.
		update();
	}

	/** How the image is placed before zooming (MATRIX is not taken). */
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != null && scaleType != ScaleType.MATRIX) {
			mScaleType = scaleType;
			update();
		}
	}

	/** Places the image again (e.g. after its drawable changed) and drops the user's zoom. */
	public void update() {
		// The image matrix only takes effect under ScaleType.MATRIX, so the requested scale type
		// is kept in mScaleType instead.
		mImageView.setScaleType(ScaleType.MATRIX);
		mSuppMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reads the user matrix only, so 1 means the base placement however much the base matrix
		// scaled the drawable.
		return mValues[Matrix.MSCALE_X];
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = mImageView.getDrawable();
		float viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		// With no drawable or no room yet, the base matrix stays identity.
		if (d == null || viewW <= 0 || viewH <= 0) return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		float ws = viewW / dw, hs = viewH / dh;
		switch (mScaleType) {
			case CENTER:
				mBaseMatrix.postTranslate((viewW - dw) / 2f, (viewH - dh) / 2f);
				break;
			case CENTER_CROP:
			case CENTER_INSIDE:
				// CENTER_CROP fills the view and crops; CENTER_INSIDE fits the drawable inside but
				// never enlarges it. For a 200x100 drawable in a 100x100 view, ws is 0.5 and hs is
				// 1. Crop therefore scales by max = 1, and inside scales by min(1, 0.5) = 0.5.
				float scale = mScaleType == ScaleType.CENTER_CROP ? Math.max(ws, hs) : Math.min(1f, Math.min(ws, hs));
				mBaseMatrix.postScale(scale, scale);
				mBaseMatrix.postTranslate((viewW - dw * scale) / 2f, (viewH - dh * scale) / 2f);
				break;
			default:
				// FIT_XY stretches, FIT_START and FIT_END align to an edge, and FIT_CENTER or any
				// other type centres the fit.
				Matrix.ScaleToFit fit = mScaleType == ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL
						: mScaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
						: mScaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
				mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, viewW, viewH), fit);
				break;
		}
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		// postConcat applies the user matrix after the base one, so gesture focus points work in
		// view coordinates.
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always consumes the event so both detectors keep receiving the rest of the gesture
		// stream.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change in size matters; a view that merely moved keeps its placement.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			updateBaseMatrix();
			applyMatrix();
		}
	}
}

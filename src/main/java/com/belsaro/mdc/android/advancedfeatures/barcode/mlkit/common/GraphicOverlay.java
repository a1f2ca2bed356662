/*
 * Draws detection graphics over a camera preview so they line up with the preview's crop. Callers
 * give the upright image size and mirroring through setImageSourceInfo, then add Graphic objects.
 * In onDraw each Graphic maps its image points through translateX and translateY. These read the
 * scale and offsets that updateTransformation computes from the view and image sizes. One lock
 * guards the graphics list and the transform fields, and both the background callers and onDraw on
 * the UI thread take it.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that shows graphics placed in camera image coordinates.
 * setImageSourceInfo gives the size of the (upright) camera image; each Graphic maps its image
 * coordinates to view coordinates with translateX/translateY (scaled to fill the view, centred,
 * mirrored for the front camera).
 */
public class GraphicOverlay extends View {

	/**
	 * onDraw holds this lock for the whole drawing pass, so add, clear or a size update from
	 * another thread waits until the frame is done.
	 */
	private final Object lock = new Object();
	private final List<Graphic> graphics = new ArrayList<>();

	private int imageWidth;
	private int imageHeight;
	private boolean isImageFlipped;
	/**
	 * Stays 1 until both the view size and the image size are known.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * These offsets give how far the scaled image overflows the view on each side. Subtracting
	 * them centres the crop.
	 */
	private float postScaleWidthOffset;
	private float postScaleHeightOffset;

	/**
	 * Base of the objects drawn on the overlay.
	 */
	public abstract static class Graphic {
		private final GraphicOverlay overlay;

		/**
		 * Each Graphic keeps its overlay so that its translate calls read the transform current at
		 * draw time.
		 */
		public Graphic(GraphicOverlay overlay) {
			this.overlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		/** Image length to view length. */
		public float scale(float imagePixel) {
			return imagePixel * overlay.scaleFactor;
		}

		/** Image x to view x, mirrored when the image is flipped. */
		public float translateX(float x) {
			if (overlay.isImageFlipped) {
				// Mirrors about the view's width. Example: width 1080, scaled x 100 and offset 0
				// give 1080 - 100 = 980.
				return overlay.getWidth() - (scale(x) - overlay.postScaleWidthOffset);
			}
			return scale(x) - overlay.postScaleWidthOffset;
		}

		/** Image y to view y. */
		public float translateY(float y) {
			return scale(y) - overlay.postScaleHeightOffset;
		}
	}

	/**
	 * The one-argument constructor is for creating the view in code, and the AttributeSet one is
	 * for XML inflation.
	 */
	public GraphicOverlay(Context context) {
		super(context);
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clear() {
		synchronized (lock) {
			graphics.clear();
		}
		// postInvalidate lets clear be called off the UI thread. add does not redraw by itself.
		postInvalidate();
	}

	public void add(Graphic graphic) {
		synchronized (lock) {
			graphics.add(graphic);
		}
	}

	/**
	 * Size of the camera image as shown (width and height already swapped for a portrait
	 * rotation) and whether it is mirrored (front camera).
	 */
	public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
		synchronized (lock) {
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			this.isImageFlipped = isFlipped;
			updateTransformation();
		}
		postInvalidate();
	}

	private void updateTransformation() {
		// Returns early until layout and image size are both known. onSizeChanged calls this again
		// once the view has a size, so either call may come first.
		if (getWidth() <= 0 || getHeight() <= 0 || imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		float viewAspectRatio = (float) getWidth() / getHeight();
		float imageAspectRatio = (float) imageWidth / imageHeight;
		postScaleWidthOffset = 0;
		postScaleHeightOffset = 0;
		// Example: a 1080x1920 view has ratio 0.5625 and a 480x640 image has 0.75. The else branch
		// runs: scale 1920/640 = 3, scaled width 1440, width offset (1920*0.75 - 1080)/2 = 180.
		if (viewAspectRatio > imageAspectRatio) {
			// The image is taller than the view: it fills the width and is cut top and bottom
			scaleFactor = (float) getWidth() / imageWidth;
			postScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
		} else {
			// The image is wider than the view: it fills the height and is cut left and right
			scaleFactor = (float) getHeight() / imageHeight;
			postScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (lock) {
			updateTransformation();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			// Graphics are drawn in the order they were added, so later ones paint over earlier
			// ones.
			for (Graphic graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}
}

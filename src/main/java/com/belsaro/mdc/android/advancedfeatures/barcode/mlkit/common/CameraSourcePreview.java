/*
 * A ViewGroup with one SurfaceView child that shows the camera preview. Opening the camera needs
 * both a start request and a live surface, which can come in either order, so start,
 * surfaceCreated and onLayout all call startIfReady, and it acts only once both flags are set.
 * onLayout sizes the child from the preview size and rotation that CameraSource reports.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import android.util.Log;

import java.io.IOException;

/**
 * Holds the surface the camera preview is shown on. start() opens the camera once the surface
 * exists; the preview fills the view keeping the camera's aspect ratio (cut at the edges).
 */
public class CameraSourcePreview extends ViewGroup {

	private static final String LOG_TAG = "CameraSourcePreview";

	private final SurfaceView surfaceView;
	/**
	 * Set by start and cleared once the camera has started, so one request opens the camera at
	 * most once.
	 */
	private boolean startRequested;
	/**
	 * Follows the surface's life through the holder callback, since the camera needs an existing
	 * surface.
	 */
	private boolean surfaceAvailable;
	private CameraSource cameraSource;
	private GraphicOverlay overlay;

	public CameraSourcePreview(Context context) {
		this(context, null);
	}

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(surfaceView);
	}

	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
		this.overlay = overlay;
		// A null source first stops the current one, which is then dropped.
		if (cameraSource == null) {
			stop();
		}
		this.cameraSource = cameraSource;
		if (this.cameraSource != null) {
			startRequested = true;
			startIfReady();
		}
	}

	public void stop() {
		if (cameraSource != null) {
			cameraSource.stop();
		}
	}

	public void release() {
		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
		surfaceView.getHolder().getSurface().release();
	}

	private void startIfReady() throws IOException {
		if (startRequested && surfaceAvailable) {
			cameraSource.start(surfaceView.getHolder());
			// The preview size is known only after the camera opens, and onLayout needs it, so a
			// new layout is requested.
			requestLayout();
			startRequested = false;
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder surface) {
			surfaceAvailable = true;
			try {
				startIfReady();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface) {
			// Only the flag is cleared here; stopping the camera is left to stop or release.
			surfaceAvailable = false;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int layoutWidth = right - left;
		int layoutHeight = bottom - top;
		int previewWidth = layoutWidth;
		int previewHeight = layoutHeight;
		Camera.Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
		if (size != null) {
			int rotation = cameraSource.getRotationDegrees();
			boolean portrait = rotation == 90 || rotation == 270;
			float imageWidth = portrait ? size.height : size.width;
			float imageHeight = portrait ? size.width : size.height;
			// Fill the view: scale by the larger factor and centre the overflow
			float scale = Math.max(layoutWidth / imageWidth, layoutHeight / imageHeight);
			// A 1080x1920 view showing a 1280x960 preview at 90 degrees sees a 960x1280 image; the
			// factors are 1.125 and 1.5, so the scale is 1.5 and the surface becomes 1440x1920.
			previewWidth = Math.round(imageWidth * scale);
			previewHeight = Math.round(imageHeight * scale);
		}
		// In that example dx = (1080 - 1440) / 2 = -180, so 180 px are cut off on each side and
		// the surface stays centred.
		int dx = (layoutWidth - previewWidth) / 2;
		int dy = (layoutHeight - previewHeight) / 2;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(dx, dy, dx + previewWidth, dy + previewHeight);
		}
		try {
			// Layout is one more point at which a pending start can find the surface ready.
			startIfReady();
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
}

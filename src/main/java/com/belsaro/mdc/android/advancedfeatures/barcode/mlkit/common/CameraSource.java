/*
 * Drives the legacy android.hardware.Camera. start opens the camera with the wanted facing, picks
 * the preview size nearest 1280x960, sets NV21 and continuous focus, works out the frame rotation
 * from the display rotation and starts the preview. Frames arrive through a callback that reuses
 * two buffers: each frame is copied and handed to the current FrameProcessor while holding
 * processorLock, then its buffer goes back to the camera. stop closes only the camera, while
 * release also stops the processor. The preview size and rotation are exposed for
 * CameraSourcePreview.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Opens a camera (back or front), shows its preview on a surface and hands the preview frames
 * (NV21) to a FrameProcessor. A frame arriving while the processor is busy is skipped by the
 * processor itself.
 */
public class CameraSource {

	private static final String LOG_TAG = "CameraSource";

	public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * The 4:3 target for choosePreviewSize; the nearest supported size is used instead.
	 */
	private static final int REQUESTED_PREVIEW_WIDTH = 1280;
	private static final int REQUESTED_PREVIEW_HEIGHT = 960;

	/** Told when the torch is switched on or off. */
	public interface TorchListener {
		void onTorchOn();
		void onTorchOff();
	}

	/** Receives the preview frames. */
	public interface FrameProcessor {
		/**
		 * @param nv21 the frame bytes (NV21)
		 * @param width frame width as delivered by the camera
		 * @param height frame height as delivered by the camera
		 * @param rotationDegrees rotation that makes the frame upright (0, 90, 180, 270)
		 * @param graphicOverlay overlay to draw results on
		 */
		void process(byte[] nv21, int width, int height, int rotationDegrees, GraphicOverlay graphicOverlay);

		void stop();
	}

	private final Activity activity;
	private final GraphicOverlay graphicOverlay;
	private final int facing;
	private final TorchListener torchListener;
	/**
	 * Guards frameProcessor between the setter, release and the camera callback, so a processor is
	 * never stopped while it is handling a frame.
	 */
	private final Object processorLock = new Object();

	private Camera camera;
	private int rotationDegrees;
	private Camera.Size previewSize;
	private FrameProcessor frameProcessor;

	public CameraSource(Activity activity, GraphicOverlay graphicOverlay, int facing, TorchListener torchListener) {
		this.activity = activity;
		this.graphicOverlay = graphicOverlay;
		// Any value other than front falls back to the back camera.
		this.facing = facing == CAMERA_FACING_FRONT ? CAMERA_FACING_FRONT : CAMERA_FACING_BACK;
		this.torchListener = torchListener;
		graphicOverlay.clear();
	}

	public void setMachineLearningFrameProcessor(FrameProcessor processor) {
		synchronized (processorLock) {
			if (frameProcessor != null) {
				// The old processor is stopped before it is replaced; for the ML Kit processor
				// this closes its scanner.
				frameProcessor.stop();
			}
			frameProcessor = processor;
		}
	}

	/** Preview size as delivered by the camera (landscape), null before start. */
	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	/** Rotation that makes the preview frames upright. */
	public int getRotationDegrees() {
		return rotationDegrees;
	}

	/**
	 * Opens the camera and starts the preview on the given surface.
	 */
	public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
		// A start while the camera is open does nothing; after stop the camera is opened anew.
		if (camera != null) {
			return this;
		}
		camera = openCamera();
		camera.setPreviewDisplay(surfaceHolder);
		camera.startPreview();
		return this;
	}

	/**
	 * Stops the preview and closes the camera; the source can be started again.
	 */
	public synchronized void stop() {
		if (camera != null) {
			try {
				camera.stopPreview();
				// Removing the callback before release stops frames from arriving for a camera
				// that is being released.
				camera.setPreviewCallbackWithBuffer(null);
				camera.setPreviewDisplay(null);
			} catch (Exception e) {
				// Errors while stopping are only logged, so release still runs and the camera is
				// freed.
				Log.e(LOG_TAG, e.getMessage(), e);
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * Stops the camera and the frame processor.
	 */
	public void release() {
		graphicOverlay.clear();
		synchronized (processorLock) {
			// Runs while holding processorLock, so no frame is being processed while the camera
			// closes.
			stop();
			if (frameProcessor != null) {
				frameProcessor.stop();
			}
		}
	}

	private Camera openCamera() throws IOException {
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first camera with the wanted facing is used, and info keeps that camera's data for
		// the rotation worked out later.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
				break;
			}
		}
		if (cameraId < 0) {
			throw new IOException("No camera with facing " + facing);
		}
		Camera cam = Camera.open(cameraId);
		if (cam == null) {
			throw new IOException("Unable to open camera " + cameraId);
		}

		Camera.Parameters parameters = cam.getParameters();
		// Null when the camera lists no sizes, in which case the camera's default size is kept.
		previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		cam.setParameters(parameters);
		// Read back from the camera, so previewSize is the size actually in use even when none was
		// chosen.
		previewSize = cam.getParameters().getPreviewSize();

		// Rotation of the frames relative to the display
		rotationDegrees = frameRotation(info);
		// For the front camera the value is mirrored, e.g. a frame rotation of 270 gives a display
		// orientation of 90.
		cam.setDisplayOrientation(facing == CAMERA_FACING_FRONT ? (360 - rotationDegrees) % 360 : rotationDegrees);

		final int width = previewSize.width;
		final int height = previewSize.height;
		boolean portrait = rotationDegrees == 90 || rotationDegrees == 270;
		// In portrait the sides swap, e.g. a 1280x960 frame at 90 degrees is passed as 960 wide
		// and 1280 high; the last argument marks the front camera.
		graphicOverlay.setImageSourceInfo(portrait ? height : width, portrait ? width : height, facing == CAMERA_FACING_FRONT);

		// Two buffers so the camera can fill one while the other is processed
		int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
		cam.addCallbackBuffer(new byte[bufferSize]);
		cam.addCallbackBuffer(new byte[bufferSize]);
		// With buffers, the camera only fills buffers it has been given, so a buffer that is not
		// handed back means fewer frames.
		cam.setPreviewCallbackWithBuffer((data, c) -> {
			synchronized (processorLock) {
				if (frameProcessor != null && data != null) {
					// The frame is cloned because its buffer is handed straight back to the
					// camera, while the ML Kit processor reads the frame later.
					frameProcessor.process(data.clone(), width, height, rotationDegrees, graphicOverlay);
				}
			}
			c.addCallbackBuffer(data);
		});
		return cam;
	}

	/**
	 * For the back camera the display rotation is subtracted from the sensor orientation:
	 * orientation 90 gives 90 when the display is upright and 0 when it is turned 90. For the
	 * front camera the two are added.
	 */
	private int frameRotation(Camera.CameraInfo info) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		int degrees = 0;
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: degrees = 0;
		}
		if (info.facing == CAMERA_FACING_FRONT) {
			return (info.orientation + degrees) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** The supported size nearest to the requested one. */
	private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		int minDiff = Integer.MAX_VALUE;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// The distance is the sum of the width and height differences: 1280x720 scores 240
				// and 1024x768 scores 448, so 1280x720 wins; on a tie the size listed first is
				// kept.
				int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH) + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
				if (diff < minDiff) {
					minDiff = diff;
					best = size;
				}
			}
		}
		return best;
	}
}

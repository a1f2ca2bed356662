/*
 * Static helpers over Bitmap and BitmapFactory; createScaledBitmap's fit mode reuses resizeBitmap.
 * None of them recycles the source bitmap.
 */
package com.belsaro.android.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Scaling, rotating and sampled decoding of bitmaps.
 */
public class BitmapUtils {

	/** createScaledBitmap: fill the whole size, cutting off what overflows (centered). */
	public static final int SCALE_CROP = 1;
	/** createScaledBitmap: the whole picture inside the size, keeping its proportions. */
	public static final int SCALE_FIT = 2;

	private BitmapUtils() {
	}

	/**
	 * Scales the bitmap, keeping its proportions, to the largest size within maxWidth x maxHeight;
	 * a limit of 0 or less leaves that side free.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int maxWidth, int maxHeight) {
		float ratioW = maxWidth > 0 ? (float) maxWidth / src.getWidth() : Float.MAX_VALUE;
		float ratioH = maxHeight > 0 ? (float) maxHeight / src.getHeight() : Float.MAX_VALUE;
		// Example: 4000x3000 into 800x800 gives ratios 0.2 and 0.267, min 0.2, so 800x600. Ratios
		// above 1 enlarge: 400x300 into 800x800 becomes 800x600.
		float ratio = Math.min(ratioW, ratioH);
		// When both limits are 0 or less, the source object itself is returned.
		if (ratio == Float.MAX_VALUE) return src;
		// At least 1 pixel per side, as Bitmap.createScaledBitmap rejects a zero side.
		int w = Math.max(1, Math.round(src.getWidth() * ratio));
		int h = Math.max(1, Math.round(src.getHeight() * ratio));
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** The bitmap turned clockwise by the given degrees. */
	public static Bitmap rotateBmp(Bitmap src, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Scales to dstWidth x dstHeight with SCALE_CROP (exact size, centre kept) or SCALE_FIT (the
	 * whole picture, at most that size).
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, int scalingLogic) {
		// Any value other than SCALE_FIT, not only SCALE_CROP, takes the crop path.
		if (scalingLogic == SCALE_FIT) {
			return resizeBitmap(src, dstWidth, dstHeight);
		}
		float srcAspect = (float) src.getWidth() / src.getHeight();
		float dstAspect = (float) dstWidth / dstHeight;
		int cropW = src.getWidth();
		int cropH = src.getHeight();
		// Example: 4000x3000 to 1000x1000. The source is wider, so cropW = 3000 at x offset 500,
		// and the 3000x3000 crop is then scaled down. A taller source keeps its width and cuts its
		// height instead.
		if (srcAspect > dstAspect) {
			cropW = Math.round(src.getHeight() * dstAspect);
		} else {
			cropH = Math.round(src.getWidth() / dstAspect);
		}
		// Integer halving centres the cut; an odd leftover pixel goes to the right or bottom edge.
		Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - cropW) / 2, (src.getHeight() - cropH) / 2, cropW, cropH);
		return Bitmap.createScaledBitmap(cropped, dstWidth, dstHeight, true);
	}

	/**
	 * Decodes the image file with the largest power-of-two sampling that still gives at least
	 * reqWidth x reqHeight pixels, so a thumbnail does not load the whole picture.
	 */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			// Example: 4000x3000 with a 500x500 request halves to 2000x1500. The sample goes 1, 2,
			// 4 and stops because 1500 / 4 = 375 < 500, so sample 4 decodes about 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}

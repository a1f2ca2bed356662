/*
 * Holds how one icon is drawn: a source image, a pixel offset, an anchor, a tint and a priority,
 * with bits in flags recording which of these were set. The three sources (bitmap, drawable
 * resource and style resource) exclude each other, because every source setter clears the other
 * source bits before setting its own. isEmpty reports whether any source bit is set. Offsets given
 * with a resource id go through DimensionConverter.toPixels, while bitmap offsets are stored as
 * given.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

final class MPIconInfo {

    /**
     * Shared by the drawable and style sources; DRAWABLE_RES_ID or STYLE_RES_ID tells which one it
     * refers to.
     */
    int                                   resId;
    Bitmap                                bitmap;
    int                                   offsetX ,offsetY;
    /**
     * Defaults to the center, (0.5, 0.5); the ANCHOR bit is set only by setAnchor.
     */
    float                                 anchorX = 0.5F, anchorY = 0.5F;
    int                                   priority;

    @IconInfoFlags
    int flags = 0;

    /**
     * True when none of the three source bits is set, because hasFlag with an OR of bits is true
     * if any one of them is present.
     */
    final boolean isEmpty() {
        return  !hasFlag(IconInfoFlags.BITMAP |
                         IconInfoFlags.DRAWABLE_RES_ID |
                         IconInfoFlags.STYLE_RES_ID);
    }

    /**
     * Also clears PRIORITY, so a priority set earlier no longer counts once the source becomes a
     * bitmap; the ANCHOR bit and anchor values stay.
     */
    final void setBitmap(Bitmap bitmap) {
        clearFlag(IconInfoFlags.PRIORITY |
                IconInfoFlags.OFFSET |
                IconInfoFlags.STYLE_RES_ID |
                IconInfoFlags.DRAWABLE_RES_ID);

        this.bitmap = bitmap;
        offsetX = offsetY = 0;

        setFlag(IconInfoFlags.BITMAP);
    }

    /**
     * Unlike the resource variants, the offsets are stored without DimensionConverter conversion;
     * PRIORITY is cleared here as well.
     */
    final void setBitmapWithOffset(Bitmap bitmap, int offsetX, int offsetY) {
        clearFlag(IconInfoFlags.PRIORITY |
                IconInfoFlags.STYLE_RES_ID |
                IconInfoFlags.DRAWABLE_RES_ID);

        this.bitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        setFlag(IconInfoFlags.BITMAP |
                IconInfoFlags.OFFSET);
    }

    final void setDrawableResId(int resId) {
        // Un-set other source flags
        clearFlag(IconInfoFlags.OFFSET |
                IconInfoFlags.BITMAP |
                IconInfoFlags.STYLE_RES_ID);

        this.resId = resId;
        this.offsetX = this.offsetY = 0;

        setFlag(IconInfoFlags.DRAWABLE_RES_ID);
    }

    /**
     * OFFSET is left out of the clear because it is set again below, together with
     * DRAWABLE_RES_ID.
     */
    final void setDrawableResIdWithOffset(int resId, int offsetX, int offsetY) {
        // Un-set other source flags
        clearFlag(IconInfoFlags.BITMAP |
                  IconInfoFlags.STYLE_RES_ID );

        this.resId = resId;
        this.offsetX = DimensionConverter.toPixels(offsetX);
        this.offsetY = DimensionConverter.toPixels(offsetY);

        setFlag(IconInfoFlags.OFFSET |
                IconInfoFlags.DRAWABLE_RES_ID);
    }

    final void setStyleResId(int resId) {
        // Un-set other source flags
        clearFlag(IconInfoFlags.OFFSET |
                IconInfoFlags.DRAWABLE_RES_ID |
                IconInfoFlags.BITMAP);

        this.resId = resId;

        this.offsetX = this.offsetY = 0;

        setFlag(IconInfoFlags.STYLE_RES_ID);
    }

    final void setStyleResIdWithOffset(int resId, int offsetX, int offsetY) {
        clearFlag(IconInfoFlags.DRAWABLE_RES_ID |
                IconInfoFlags.BITMAP);

        this.resId = resId;
        this.offsetX = DimensionConverter.toPixels(offsetX);
        this.offsetY = DimensionConverter.toPixels(offsetY);

        setFlag(IconInfoFlags.OFFSET |
                IconInfoFlags.STYLE_RES_ID);
    }

    // Names the callers use for the setters above
    final void setBitmap(Bitmap bitmap, int offsetX, int offsetY) { setBitmapWithOffset(bitmap, offsetX, offsetY); }
    final void setImage(Bitmap bitmap, int offsetX, int offsetY) { setBitmapWithOffset(bitmap, offsetX, offsetY); }
    final void setBitmapDrawable(int resId) { setDrawableResId(resId); }
    final void setBitmapDrawable(int resId, int offsetX, int offsetY) { setDrawableResIdWithOffset(resId, offsetX, offsetY); }
    final void setVectorDrawable(int resId) { setStyleResId(resId); }
    final void setVectorDrawable(int resId, int offsetX, int offsetY) { setStyleResIdWithOffset(resId, offsetX, offsetY); }

    /**
     * No flag tracks this field, so hasFlag cannot show whether a tint was set.
     */
    int tint;

    final void setTint(int argb) { tint = argb; }

    final void setPriority(int priority) {
        this.priority = priority;
        setFlag(IconInfoFlags.PRIORITY);
    }

    final void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        setFlag(IconInfoFlags.ANCHOR);
    }

    private void setFlag(@IconInfoFlags int flag) {
        flags |= flag;
    }

    /**
     * With a mask of several bits, this tests whether any of them is set, not all. For example,
     * flags holding only DRAWABLE_RES_ID tested against BITMAP | DRAWABLE_RES_ID gives true.
     */
    final boolean hasFlag(@IconInfoFlags int flag) {
        return (flags & flag) != 0;
    }

    private void clearFlag(@IconInfoFlags int flag) {
        flags &= ~flag;
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    /**
     * SOURCE retention means the annotation does not reach runtime; it only marks which int
     * parameters take these values. Each constant is a single bit, starting at bit 2, so the
     * constants can be OR-ed together in flags.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface IconInfoFlags {
        int BITMAP                       = 1 << 2;
        int DRAWABLE_RES_ID              = 1 << 3;
        int STYLE_RES_ID                 = 1 << 4;
        int OFFSET                       = 1 << 5;
        int ANCHOR                       = 1 << 6;
        int PRIORITY                     = 1 << 7;
    }
}

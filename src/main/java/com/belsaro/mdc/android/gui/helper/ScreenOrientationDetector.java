package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows the device's orientation sensor and reports the display rotation in degrees (0, 90,
 * 180, 270) each time the sensor moves; the subclass (FrmModel) keeps the last value and acts on
 * changes only.
 */
public abstract class ScreenOrientationDetector {

    private final Context mContext;
    private OrientationEventListener mListener = null;
    private Display mDisplay = null;

    public ScreenOrientationDetector(Context context) {
        mContext = context;
    }

    public abstract void onScreenOrientationChanged(int newScreenOrientation);

    public void enable(Display display) {
        mDisplay = display;
        if (mListener == null) {
            mListener = new OrientationEventListener(mContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation != ORIENTATION_UNKNOWN) {
                        onScreenOrientationChanged(getRotationDegrees());
                    }
                }
            };
        }
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        }
        // Report the current rotation once, so the first known value is set
        onScreenOrientationChanged(getRotationDegrees());
    }

    public void disable() {
        if (mListener != null) {
            mListener.disable();
        }
    }

    private int getRotationDegrees() {
        int rotation = (mDisplay != null) ? mDisplay.getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}

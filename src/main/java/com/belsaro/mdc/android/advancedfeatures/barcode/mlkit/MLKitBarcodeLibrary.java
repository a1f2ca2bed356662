/*
 * Connects the ML Kit camera pipeline to the BarcodeLibrary contract. The class holds one
 * CameraSource fed by a single MLKitBarcodeScanningProcessor, shows the camera in a
 * CameraSourcePreview with a GraphicOverlay, and turns detected barcodes into MBarcode objects for
 * the callback. createCamera must run before resumeCamera, because resume does nothing while no
 * source exists. pauseCamera stops the preview, and destroyCamera releases the source so that a
 * later createCamera builds a new one. Torch events from the camera source go to the same
 * callback, and overlay rules are passed on to the processor as non-regex patterns.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import android.app.Activity;
import android.view.View;

import com.google.mlkit.vision.barcode.Barcode;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibraryCallback;
import com.belsaro.mdc.android.advancedfeatures.barcode.MBarcode;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.CameraSource;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.CameraSourcePreview;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.GraphicOverlay;
import com.belsaro.mdc.android.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MLKitBarcodeLibrary implements BarcodeLibrary {
    private Activity mActivity;
    private CameraSource mCameraSource;
    private CameraSourcePreview mBarcodeViewMlkit;
    private GraphicOverlay mBarcodeViewMlkitGraphicOverlay;
    /**
     * Created once in the constructor and attached to every camera source that createCamera
     * builds, so overlay rules added earlier survive destroyCamera.
     */
    private MLKitBarcodeScanningProcessor mlKitBarcodeScanningProcessor;
    /**
     * Receives torch events and converted barcodes, and can be replaced at any time through
     * setCallback.
     */
    private BarcodeLibraryCallback mCallback;

    public MLKitBarcodeLibrary(Activity activity,
                               CameraSourcePreview barcodeViewMlkit,
                               GraphicOverlay barcodeViewMlkitGraphicOverlay,
                               BarcodeLibraryCallback callback,
                               List<MLKitBarcodeOverlay> barcodeOverlays) {
        mActivity = activity;
        mBarcodeViewMlkit = barcodeViewMlkit;
        mBarcodeViewMlkitGraphicOverlay = barcodeViewMlkitGraphicOverlay;
        mCallback = callback;
        // mlKitBarcodeListener is declared further down, but instance field initializers run
        // before the constructor body, so it is already set here.
        mlKitBarcodeScanningProcessor = new MLKitBarcodeScanningProcessor(mlKitBarcodeListener, barcodeOverlays);
    }

    @Override
    public void setCallback(BarcodeLibraryCallback callback) {
        mCallback= callback;
    }

    @Override
    public void createCamera(boolean useFrontCamera, boolean isBulkMode) {
        // Both views are made visible on every call, even when a camera source already exists.
        mBarcodeViewMlkit.setVisibility(View.VISIBLE);
        mBarcodeViewMlkitGraphicOverlay.setVisibility(View.VISIBLE);
        // The source is built only once, so a later call with a different useFrontCamera keeps the
        // existing facing until destroyCamera clears the source.
        if (mCameraSource == null) {
            // 1 = fotocamera frontale, 0 = fotocamera posteriore
            mCameraSource = new CameraSource(mActivity, mBarcodeViewMlkitGraphicOverlay, useFrontCamera ? 1 : 0, mTorchListener);
            mCameraSource.setMachineLearningFrameProcessor(mlKitBarcodeScanningProcessor);
        }
    }

    /**
     * Forwards torch changes from the camera source. The null checks drop events that arrive while
     * no callback is set.
     */
    private CameraSource.TorchListener mTorchListener = new CameraSource.TorchListener() {
        @Override
        public void onTorchOn() {
            if (mCallback != null)
                mCallback.onTorchOn();
        }

        @Override
        public void onTorchOff() {
            if (mCallback != null)
                mCallback.onTorchOff();
        }
    };

    @Override
    public void pauseCamera() {
        // Any error from stopping the preview is logged and swallowed, so pause never throws to
        // the caller.
        try {
            mBarcodeViewMlkit.stop();
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    @Override
    public void resumeCamera() {
        try {
            // Without a source, because createCamera was never called or destroyCamera cleared it,
            // resume does nothing.
            if (mCameraSource != null) {
                try {
                    // These checks only log, and the start call still runs. Any exception from it
                    // other than IOException is caught by the outer handler and logged.
                    if (mBarcodeViewMlkit == null) {
                        Logger.d("resume: Preview is null");
                    }
                    if (mBarcodeViewMlkitGraphicOverlay == null) {
                        Logger.d("resume: graphOverlay is null");
                    }
                    mBarcodeViewMlkit.start(mCameraSource, mBarcodeViewMlkitGraphicOverlay);
                } catch (IOException e) {
                    Logger.e("Unable to start camera source." + e.getMessage());
                    // After a failed start the camera is closed but the source is kept, so the next
                    // resumeCamera tries to start it again.
                    mCameraSource.stop();
                }
            }
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    @Override
    public void destroyCamera() {
        try {
            if (mCameraSource != null) {
                // The source is released and the reference is cleared, so createCamera will
                // build a new one.
                mCameraSource.release();
                mCameraSource = null;
            }
            // The registration check means unregister is called only for an object that EventBus
            // currently holds.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    @Override
    public void addBarcodeOverlay(String barcodePattern, int type, String text, String textColor, String overlayColor) {
        if (mlKitBarcodeScanningProcessor != null) {
            // Every pattern is added with the regex flag set to false, so it is handled as a
            // literal pattern.
            mlKitBarcodeScanningProcessor.addBarcodeOverlay(barcodePattern, false, text, textColor, overlayColor);
        }
    }

    @Override
    public void removeBarcodeOverlay(String barcodePattern) {
        if (mlKitBarcodeScanningProcessor != null) {
            // The false flag matches the non-regex form that addBarcodeOverlay uses for the same
            // pattern.
            mlKitBarcodeScanningProcessor.removeBarcodeOverlay(barcodePattern, false);
        }
    }

    /**
     * This method and setTorchOff do nothing. Torch state reaches the callback only through
     * mTorchListener.
     */
    @Override
    public void setTorchOn() {
    }

    @Override
    public void setTorchOff() {
    }

    /**
     * Invoked with ML Kit results. Each barcode becomes an MBarcode holding its raw value and
     * format name, and an empty result list is not forwarded.
     */
    private MLKitBarcodeListener mlKitBarcodeListener = new MLKitBarcodeListener() {
        @Override
        public void onBarcodes(List<Barcode> mlkitBarcodes) {

            final ArrayList<MBarcode> barcodes = new ArrayList<>();
            for (Barcode barcode : mlkitBarcodes) {
                barcodes.add(new MBarcode(barcode.getRawValue(), getFormat(barcode.getFormat())));
            }
            if (barcodes.size() > 0)
                mCallback.onBarcodes(barcodes);
        }
    };

    /**
     * Maps ML Kit format constants to BarcodeFormat names. For example, FORMAT_EAN_13 gives
     * BarcodeFormat.EAN_13.format(), and any value without a case gives the empty string.
     */
    private String getFormat(int type) {
        String format = "";
        switch (type) {
            case Barcode.FORMAT_CODABAR:
                format = BarcodeFormat.CODABAR.format();
                break;
            case Barcode.FORMAT_CODE_93:
                format = BarcodeFormat.CODE_93.format();
                break;
            case Barcode.FORMAT_CODE_39:
                format = BarcodeFormat.CODE_39.format();
                break;
            case Barcode.FORMAT_CODE_128:
                format = BarcodeFormat.CODE_128.format();
                break;
            case Barcode.FORMAT_DATA_MATRIX:
                format = BarcodeFormat.DATA_MATRIX.format();
                break;
            case Barcode.FORMAT_EAN_8:
                format = BarcodeFormat.EAN_8.format();
                break;
            case Barcode.FORMAT_EAN_13:
                format = BarcodeFormat.EAN_13.format();
                break;
            case Barcode.FORMAT_ITF:
                format = BarcodeFormat.ITF.format();
                break;
            case Barcode.FORMAT_QR_CODE:
                format = BarcodeFormat.QR_CODE.format();
                break;
            case Barcode.FORMAT_UPC_A:
                format = BarcodeFormat.UPC_A.format();
                break;
            case Barcode.FORMAT_UPC_E:
                format = BarcodeFormat.UPC_E.format();
                break;
            case Barcode.FORMAT_PDF417:
                format = BarcodeFormat.PDF_417.format();
                break;
            case Barcode.FORMAT_AZTEC:
                format = BarcodeFormat.AZTEC.format();
                break;
        }
        return format;
    }
}

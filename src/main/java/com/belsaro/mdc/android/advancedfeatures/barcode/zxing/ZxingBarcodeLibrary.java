/*
 * Wraps a DecoratedBarcodeView from the journeyapps scanner library behind the app's
 * BarcodeLibrary interface. createCamera configures the view and starts decoding. Each decoded
 * result passes through the private BarcodeCallback, which turns the ZXing format into the app's
 * format name and hands an MBarcode to the registered BarcodeLibraryCallback. Torch changes
 * reported by the view go to the same callback, and setCallback can replace that callback at any
 * time.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.zxing;

import android.hardware.Camera;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibraryCallback;
import com.belsaro.mdc.android.advancedfeatures.barcode.MBarcode;
import com.belsaro.mdc.android.log.Logger;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

public class ZxingBarcodeLibrary implements BarcodeLibrary, DecoratedBarcodeView.TorchListener {

    /**
     * Supplied by the caller. This class configures and drives the view but never creates it.
     */
    private DecoratedBarcodeView mBarcodeScannerView = null;
    /**
     * May be null. While it is null, decoded barcodes and torch events are dropped.
     */
    private BarcodeLibraryCallback mCallback = null;

    public ZxingBarcodeLibrary(DecoratedBarcodeView mBarcodeScannerView, BarcodeLibraryCallback mCallback) {
        this.mBarcodeScannerView = mBarcodeScannerView;
        this.mCallback = mCallback;
    }

    @Override
    public void setCallback(BarcodeLibraryCallback callback) {
        mCallback = callback;
    }

    @Override
    public void createCamera(boolean useFrontCamera, boolean isBulkMode) {
        // Only these 16 formats are handed to the decoder factory. Adding a symbology means adding
        // it here as well as giving it a case in getFormatName.
        List<com.google.zxing.BarcodeFormat> formats = Arrays.asList(
                com.google.zxing.BarcodeFormat.AZTEC, com.google.zxing.BarcodeFormat.CODABAR, com.google.zxing.BarcodeFormat.CODE_39, com.google.zxing.BarcodeFormat.CODE_93,
                com.google.zxing.BarcodeFormat.CODE_128, com.google.zxing.BarcodeFormat.DATA_MATRIX, com.google.zxing.BarcodeFormat.EAN_8, com.google.zxing.BarcodeFormat.EAN_13,
                com.google.zxing.BarcodeFormat.ITF, com.google.zxing.BarcodeFormat.MAXICODE, com.google.zxing.BarcodeFormat.PDF_417, com.google.zxing.BarcodeFormat.QR_CODE,
                com.google.zxing.BarcodeFormat.RSS_14, com.google.zxing.BarcodeFormat.RSS_EXPANDED, com.google.zxing.BarcodeFormat.UPC_A, com.google.zxing.BarcodeFormat.UPC_E);

        // When useFrontCamera is false the lookup is skipped. A -1 from either path leaves the
        // requested camera id untouched, so the view keeps its default camera.
        int frontCameraId = useFrontCamera ? findFrontFacingCamera() : -1;
        if (frontCameraId >= 0) {
            mBarcodeScannerView.getBarcodeView().getCameraSettings().setRequestedCameraId(frontCameraId);
        }
        mBarcodeScannerView.getStatusView().setVisibility(View.GONE);
        // Registers this object so that torch toggles on the view come back through onTorchOn and
        // onTorchOff.
        mBarcodeScannerView.setTorchListener(this);

        mBarcodeScannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // In bulk mode the view keeps decoding and reports every barcode it sees. Otherwise
        // decoding stops after the first result.
        if (isBulkMode) {
            mBarcodeScannerView.decodeContinuous(callback);
        } else {
            mBarcodeScannerView.decodeSingle(callback);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * createCamera passes it to the view, even though it is declared below that method.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // A result that arrives with no registered callback is discarded. The text is passed
            // on unchanged, and a format with no case in getFormatName produces an empty format
            // name.
            if (mCallback!=null && result!=null) {
                String value = result.getText();
                mCallback.onBarcode(new MBarcode(value, getFormatName(result.getBarcodeFormat())));
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Returns the index of the first camera whose CameraInfo reports front facing. It returns -1
     * when no camera does, or when querying the camera service throws; such a failure is only
     * logged.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        try {
            // Search for the front facing camera
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        } catch (Throwable ex) {
            Logger.e(ex);
        }
        return cameraId;
    }

    @Override
    public void destroyCamera() {}

    @Override
    public void pauseCamera() {
        // Any failure from the view is logged and swallowed, so callers get no signal that pausing
        // failed.
        try {
            mBarcodeScannerView.pause();
        } catch (Throwable ex) {
            Logger.e(ex);
        }
    }

    @Override
    public void resumeCamera() {
        try {
            // As with pausing, an exception here is logged and not passed to the caller.
            mBarcodeScannerView.resume();
        } catch (Throwable ex) {
            Logger.e(ex);
        }
    }

    @Override
    public void setTorchOn() {
        mBarcodeScannerView.setTorchOn();
    }

    @Override
    public void setTorchOff() {
        mBarcodeScannerView.setTorchOff();
    }

    @Override
    public void addBarcodeOverlay(String barcode, int type, String text, String textColor, String overlayColor) {
        // Overlays are not supported here; every call ends in UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeBarcodeOverlay(String barcode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Translates a ZXing format into the string that the app's own BarcodeFormat constant returns
     * from format(). For example, QR_CODE yields BarcodeFormat.QR_CODE.format(). A constant
     * without a case falls to default and returns the empty string.
     */
    private String getFormatName(com.google.zxing.BarcodeFormat barcodeFormat){
        String id = "";
        switch (barcodeFormat) {
            case QR_CODE:
                id = BarcodeFormat.QR_CODE.format();
                break;
            case AZTEC:
                id = BarcodeFormat.AZTEC.format();
                break;
            case CODE_128:
                id = BarcodeFormat.CODE_128.format();
                break;
            case CODE_39:
                id = BarcodeFormat.CODE_39.format();
                break;
            case ITF:
                id = BarcodeFormat.ITF.format();
                break;
            case CODE_93:
                id = BarcodeFormat.CODE_93.format();
                break;
            case CODABAR:
                id = BarcodeFormat.CODABAR.format();
                break;
            case DATA_MATRIX:
                id = BarcodeFormat.DATA_MATRIX.format();
                break;
            case EAN_13:
                id = BarcodeFormat.EAN_13.format();
                break;
            case EAN_8:
                id = BarcodeFormat.EAN_8.format();
                break;
            case PDF_417:
                id = BarcodeFormat.PDF_417.format();
                break;
            case UPC_A:
                id = BarcodeFormat.UPC_A.format();
                break;
            case UPC_E:
                id = BarcodeFormat.UPC_E.format();
                break;
            case MAXICODE:
                id = BarcodeFormat.MAXICODE.format();
                break;
            case RSS_14:
                id = BarcodeFormat.RSS_14.format();
                break;
            case RSS_EXPANDED:
                id = BarcodeFormat.RSS_EXPANDED.format();
                break;
            case UPC_EAN_EXTENSION:
                id = BarcodeFormat.UPC_EAN_EXTENSION.format();
                break;
            default:
        }
        return id;
    }

    @Override
    public void onTorchOn() {
        // Forwards the torch state change reported by the view. Nothing happens when no callback
        // is set.
        if (mCallback!=null) mCallback.onTorchOn();
    }

    @Override
    public void onTorchOff() {
        if (mCallback!=null) mCallback.onTorchOff();
    }
}

package com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;

public class KeyboardBarcodeManager {

    private static final String BARCODES_SEPARATOR = " ";

    private static final String BARCODE_PREFIX = "(";
    private static final String BARCODE_SUFFIX = ")";

    private static final boolean SKIP_ALREADY_EXIST_BARCODE_IN_BULK_MODE = true;

    private FrmMdcApp mFrmMdcApp = null;
    private Question mCurrentQuestion = null;
    private EditText mTxt = null;
    private IntegratedBarcodeCallback mCallback = null;
    private MHandler mRequestFocusHandler = null;
    private MHandler mCallBackHandler = null;
    private String mLastValue = "";
    private boolean mCanWrite = true;
    private boolean mBulkMode = false;

    /**
     * Binds to the field, adds a text watcher and reads the question's bulk-mode flag. The text
     * already in the field becomes the baseline for the next scan.
     */
    public KeyboardBarcodeManager(FrmMdcApp frmMdcApp, Question question, final EditText txt) {
        this.mFrmMdcApp = frmMdcApp;
        this.mCurrentQuestion = question;
        this.mTxt = txt;
        mBulkMode = question.isBarcodeBulkMode();
        mRequestFocusHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                txt.requestFocus();
            }
        };
        mCallBackHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (mCallback != null)
                    mCallback.onBarcodeData(msg.obj.toString());
            }
        };
        // A keyboard-wedge scanner types the code and then a line terminator. Only a trailing '\n'
        // or '\r' marks the end of a scan.
        this.mTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    final char lastSeparator = s.charAt(s.length() - 1);
                    if (lastSeparator == '\n' || lastSeparator == '\r') {
                        onNewBarcode();
                    }
                }
            }
        });
        mLastValue = trimAndRemoveNewLine(mTxt.getText().toString());
        // The trailing separator makes the next scanned code start a new token instead of joining
        // the last stored one.
        if (mBulkMode && !mLastValue.isEmpty()) {// Il field contiene già dei barcode con modalità bulk attiva, inserisco al fondo BARCODES_SEPARATOR
            setText(mTxt, mLastValue + BARCODES_SEPARATOR);
        }
    }

    /**
     * Drops everything from the last "(" onward. For example, "(A) (B)" becomes "(A) ". If there
     * is no "(", the field is cleared. The result also becomes the new baseline.
     */
    public void removeLastScannedCode() {
        final String currentText = mTxt.getText().toString().trim();
        final int lastBracketIndex = currentText.lastIndexOf(BARCODE_PREFIX);
        final String newValue = lastBracketIndex >= 0 ? currentText.substring(0, lastBracketIndex).trim() + BARCODES_SEPARATOR : "";
        mTxt.setText(newValue);
        mLastValue = newValue ;
        // Sposto il focus alla fine
        mTxt.setSelection(newValue.length());
    }

    public void setBarcodeCallback(IntegratedBarcodeCallback callback) {
        mCallback = callback;
    }

    public interface IntegratedBarcodeCallback {
        void onBarcodeData(String data);
    }

    /**
     * Only one scan is handled at a time. mCanWrite stays false until the script returns or fails.
     * Any terminator arriving meanwhile restores the last accepted value.
     */
    private void onNewBarcode() {
        if (mCanWrite) {
            mCanWrite = false;
            final String newValue = trimAndRemoveNewLine(mTxt.getText().toString());
            final String barcodeStringToCheckIfAlreadyExist;
            if (mBulkMode) {// In modalità BULK il valore può contenere più codici tra (
                // The tokens are read here with indices 1 to size-1, and index size is the newest
                // code. Every earlier token is normalised to the "(code)" form.
                final StringTokenizerUtils stk = new StringTokenizerUtils(newValue, BARCODES_SEPARATOR);
                final int size = stk.size();
                String bulkBarcodes = "";
                // Controllo che ogni token sia un barcode in formato tra ( )
                for (int i = 1; i < size; i++) {// L'ultimo token è il nuovo barcode, gestito dopo il ciclo
                    final String barcode = StringUtils.trim(stk.getString(i));
                    if (!barcode.isEmpty()) {
                        if (!barcode.startsWith(BARCODE_PREFIX)) {// Barcode non in formato ( ), lo compongo aggiungendo le (
                            bulkBarcodes += BARCODE_PREFIX + barcode + BARCODE_SUFFIX + BARCODES_SEPARATOR;
                        } else {// Barcode in formato (...) lo inserisco nel valore da salvare
                            bulkBarcodes += barcode + BARCODES_SEPARATOR;
                        }
                    }
                }
                // The field briefly holds only the earlier codes. The new code is appended only if
                // the script accepts it.
                setText(mTxt, bulkBarcodes.isEmpty() ? "" : bulkBarcodes);
                // Il più recente barcode è sempre l'ultimo
                barcodeStringToCheckIfAlreadyExist = stk.getString(size);
                // A code already stored in the list in its "(code)" form counts as scanned, so it
                // is dropped without calling the script.
                if (SKIP_ALREADY_EXIST_BARCODE_IN_BULK_MODE && bulkBarcodes.indexOf(BARCODE_PREFIX + barcodeStringToCheckIfAlreadyExist + BARCODE_SUFFIX) >= 0) {// BARCODE GIA' SCANNERIZZATO!!!!
                    mCanWrite = true;
                    mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
                    return;
                }
            } else {// Barcode singolo
                // This takes what was typed after the last accepted value. For example, a baseline
                // of "ABC" with a field of "ABC123" gives "123". If the field no longer starts
                // with the baseline, the whole field is taken.
                barcodeStringToCheckIfAlreadyExist = newValue.startsWith(mLastValue) ? newValue.substring(mLastValue.length()) : newValue;
                setText(mTxt, "");
            }
            AppDataCollectionScript.getInstance().barcodeData(mCurrentQuestion.getIdd(), "INTEGRATED_KEYBOARD", barcodeStringToCheckIfAlreadyExist, new JSReturnCallBack() {
                @Override
                public void onError(String error) {
                    JSUtils.catchJsError(mFrmMdcApp, error);
                    mCanWrite = true;
                    mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
                }

                @Override
                public void onReturn(int retCode, boolean methodImplemented) {
                    // Only a positive return code stores the code. Otherwise the field keeps what
                    // was set before the call: the earlier list in bulk mode, or empty in single
                    // mode.
                    if (retCode > 0) {
                        String valueToSaveOnField = barcodeStringToCheckIfAlreadyExist;
                        if (mBulkMode) {
                            valueToSaveOnField = mTxt.getText().toString(); // Il valore salvato sul campo
                            valueToSaveOnField += BARCODE_PREFIX + barcodeStringToCheckIfAlreadyExist + BARCODE_SUFFIX + BARCODES_SEPARATOR;
                        }
                        mLastValue = valueToSaveOnField;
                        setText(mTxt, valueToSaveOnField);
                        fireCallbackEvent(barcodeStringToCheckIfAlreadyExist);
                    }
                    mCanWrite = true;
                    // The short delay lets focus return to the field after the text updates have
                    // been processed.
                    mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
                }
            });
        } else {// Nell'arco di pochi millisecondi erano stati aggiunti più barcode, i secondi più recenti e lo annullo.
            setText(mTxt, mLastValue);// Ripristino il valore presente al campo l'ultima volta che abbiamo permesso di inserire un barcode
        }
    }

    /**
     * The listener is notified 100 ms later through the handler, after the field text has been
     * set.
     */
    private void fireCallbackEvent(String lastBarcode) {
        final Message msg = mCallBackHandler.obtainMessage();
        msg.obj = lastBarcode;
        mCallBackHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * Removes '\n' and '\r' and trims surrounding spaces.
     */
    private String trimAndRemoveNewLine(String string) {
        if (string == null) {
            return "";
        } else {
            return string.replace("\n", "").replace("\r", "").trim();
        }
    }

    /**
     * Moves the cursor to the end so that scanner keystrokes keep appending.
     */
    private void setText(EditText editText, String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().toString().length());
    }
}

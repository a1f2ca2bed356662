/*
 * Lets only one Bluetooth print run at a time across the process. print atomically switches
 * mPrinting from false to true and creates a BtPrint with the given data. It gives BtPrint a
 * forwarding listener that passes each callback to whatever mBtPrintListener holds when that
 * callback fires. The flag is reset only in onEndBtPrint, so a new print is accepted only after
 * that callback.
 */
package com.belsaro.mdc.android.advancedfeatures.btprint;

import android.content.Context;

import com.belsaro.mdc.android.model.TabGen;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtPrintManager {

    private static BtPrintManager instance = null;
    /**
     * True from the moment a print is accepted until its onEndBtPrint callback.
     */
    private AtomicBoolean mPrinting = new AtomicBoolean(false);

    /**
     * May be null; every forwarded callback checks it before calling.
     */
    private BtPrintListener mBtPrintListener = null;

    private BtPrintManager(){
    }

    /**
     * Created lazily on the first call.
     */
    public static BtPrintManager getInstance(){
        if(instance == null){
            instance = new BtPrintManager();
        }

        return instance;
    }

    /**
     * Set the listener; ignored while a print is in progress
     */
    public void setBtPrintListener(BtPrintListener btPrintListener){
        // While a print runs, the new listener is dropped and the running print keeps reporting to
        // the previous one.
        if(mPrinting.get() == false) {
            this.mBtPrintListener = btPrintListener;
        }
    }

    /**
     * Run the print
     * @return true se c'e stato un print, oppure false se ce n'e uno in corso e quindi non fa il print
     */
    public synchronized boolean print(final Context context, final int printerType, String printerName, String title, String subTitle, ArrayList<String> vLabels, ArrayList<String> vData, ArrayList<TabGen> listOfTg, int startIndex){

        // compareAndSet makes the check and the set a single step, so a second call during a print
        // returns false without creating a BtPrint.
        if(mPrinting.compareAndSet(false, true) == true){

            BtPrint btPrint = new BtPrint(context, printerType, printerName, title, subTitle, vLabels, vData, listOfTg, startIndex);
            btPrint.setBtPrintListener(new BtPrintListener() {

                @Override
                public void onStartBtPrint() {
                    if(mBtPrintListener != null){
                        mBtPrintListener.onStartBtPrint();
                    }
                }

                @Override
                public void onEndBtPrint(int result_state) {
                    // The flag is cleared before the listener is notified, so the listener can
                    // start another print from inside onEndBtPrint.
                    mPrinting.set(false);
                    if(mBtPrintListener != null){
                        mBtPrintListener.onEndBtPrint(result_state);
                    }
                }

                @Override
                public void onErrorBtUnsupported() {
                    if(mBtPrintListener != null){
                        mBtPrintListener.onErrorBtUnsupported();
                    }
                }

                @Override
                public void onErrorBtIsOff() {
                    if(mBtPrintListener != null){
                        mBtPrintListener.onErrorBtIsOff();
                    }
                }

                @Override
                public void onErrorBtPrinterNotFound(String errMsg) {
                    if(mBtPrintListener != null){
                        mBtPrintListener.onErrorBtPrinterNotFound(errMsg);
                    }
                }
            });
            // Returning true means only that the print was started; its result arrives through the
            // listener.
            btPrint.startPrint();
            return true;
        }else{
            //If there is a print in progress, ignore the action
            return false;
        }
    }

}

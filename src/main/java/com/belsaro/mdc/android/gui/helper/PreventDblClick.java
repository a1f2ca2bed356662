package com.belsaro.mdc.android.gui.helper;

import com.belsaro.mdc.android.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Previene da doppi click
 *
 * Esempio:
 * 
   btn.setOnClickListener(view -> {
            if (PreventDblClick.canClick(TAG)) {
                showPopupMenu();
            }
        });
 */



public class PreventDblClick {

    private static final String LOG_TAG_SUFFIX = "PREVENT_DBL_CLICK" ;
    private static final boolean LOG_IF_ALREADY_BUSY = false ;

    /**
     * Shared by every caller: one accepted click blocks all buttons until released.
     */
    private static final AtomicBoolean mBusy = new AtomicBoolean(false);
    private static ReleaseThread mReleaseThread = null ;
    private static int mPreventDblClickDealyMs = 0 ;
 
    private PreventDblClick () {
        mBusy.set (false);
    }

    public synchronized static boolean canClick(String from) {
        return canClick(from, 300);
    }

    public synchronized static boolean canClick(String from, int awaitMs) {

        // Setto il valore di ritorno
        boolean stateOfBusyChanged = mBusy.compareAndSet (false, true);

        // Se ero libero ora sono occupato: programmo il rilascio
        if (stateOfBusyChanged) {
            // The delay is never below 300 ms, e.g. 100 becomes 300 and 500 stays 500.
            mPreventDblClickDealyMs = awaitMs > 300 ? awaitMs : 300;
            interruptRelease () ;
            release (from);
        }
        if (LOG_IF_ALREADY_BUSY || stateOfBusyChanged)
            Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: " + "CAN_CLICK(" + from + ")" + (stateOfBusyChanged ? " was FREE now " : "") + "BUSY");

        return stateOfBusyChanged ;
    }

    private static void release(final String from) {

        // Senza delay faccio un release subito
        if (mPreventDblClickDealyMs <= 0) {
			// Unreachable through canClick, which always sets at least 300 ms.
			if (mBusy.compareAndSet( true, false)) {
                Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: RELEASED(" + from + ")");
            }
        } else  {
            // Controllo se attualmente sono effettivamente occupato
            // .. se lo sono allora:
            // 1) inizio un thread sleep
            // 2) se rimango fermo allora rilascio il blocco
            // ma se entra un NUOVO click allora INTERROMPO LA PRECEDENTE
            // BLOCCO LA CLASSE E RIAVVIO UN NUOVO THREAD
            if (mBusy.get()) {
                Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: RELEASING(" + from + ")");
                // Interrompo un eventuale rilascio ancora in corso
                interruptRelease ();
                // avvio il release
                startRelease(from);
            }
        }
    }

 	private static void interruptRelease () {
 		if (mReleaseThread != null) {
			try {
				// Interrupting a sleeping release thread stops it from freeing the lock, so the
				// newer click's timer decides the release.
				mReleaseThread.interrupt();
			} catch (Throwable e) {
				// Nothing to do
			}
		}
 	}
    // Avvia il thread che aspetta il delay impostato e poi rilascia
    private static void startRelease(String from) {
        mReleaseThread = new ReleaseThread (from);
        mReleaseThread.start();
    }

    private static class ReleaseThread extends Thread {
        private String mFrom = "" ;
        
        public ReleaseThread (String from) {
        	mFrom = from ;
        }
        
        @Override
        public void run() {
             try {
                sleep(mPreventDblClickDealyMs);
                // Set unconditionally, freeing the lock whatever its state at that moment.
                mBusy.set(false);
                Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: RELEASED(" + mFrom + ")");
             
             } catch (Exception e) {
                 Logger.d(LOG_TAG_SUFFIX, "PreventDblClick: INTERRUPTED_RELEASE(" + mFrom + ")");
             }
        }
    }

}

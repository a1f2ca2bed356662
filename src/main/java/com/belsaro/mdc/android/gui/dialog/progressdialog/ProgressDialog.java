/*
 * Gives one static entry point for showing and hiding several kinds of blocking progress dialogs.
 * Each show method posts a task to an MHandler on the main looper. That task builds the concrete
 * dialog for the requested type, shows it, and adds it to the shared mListOfDialogs. Dismiss calls
 * post a task, right away or after a delay, that closes every tracked dialog and empties the list.
 * Both kinds of task synchronize on mListOfDialogs, so adding and clearing never overlap.
 */
package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.os.MHandler;

import java.util.ArrayList;

public class ProgressDialog {
	
	/**
	 * The types map to classes as follows: WAITING and WAITING_APP give
	 * ProgressDialogWaitingTransparent, WAITING_MESSAGE and WAITING_GET_LOCATION give
	 * ProgressDialogWaiting, and WAITING_SYNC gives ProgressDialogSync.
	 */
	private static final int PROGRESS_TYPE_WAITING				= 1;
	private static final int PROGRESS_TYPE_WAITING_APP			= 2;
	private static final int PROGRESS_TYPE_WAITING_MESSAGE		= 3;
	private static final int PROGRESS_TYPE_WAITING_SYNC			= 4;
	private static final int PROGRESS_TYPE_WAITING_GET_LOCATION	= 5;
	
	private static final int MIN_DISMISS_DELAY_MS = 100;
	private static final ArrayList<AbstractProgressDialog> mListOfDialogs = new ArrayList<AbstractProgressDialog>();
	
	/**
	 * This class is only used through its static methods.
	 */
	private ProgressDialog(){
	}

	public static void showSyncDialog(Context context){
		showDialog(context, PROGRESS_TYPE_WAITING_SYNC, "");
	}
	
	public static void showWaitingDialog(Context context){
		showDialog(context, PROGRESS_TYPE_WAITING, "");
	}
	
	public static void showWaitingDialogMessage(Context context){
		showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, "");
	}
	
	public static void showWaitingDialogMessage(final Context context, final String message) {
		showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, message);
	}
	
	public static void showWaitingDialogMessage(final Context context, int delay_ms, final String message) {
		showDialog(context, PROGRESS_TYPE_WAITING_MESSAGE, message);
	}
	
	public static void showWaitingDialogLoadingApp(final Context context) {
		showDialog(context, PROGRESS_TYPE_WAITING_APP, "");
	}
	
	public static void showWaitingDialogGetLocation(final Context context) {
		showDialog(context, PROGRESS_TYPE_WAITING_GET_LOCATION, "");
	}
	
	public static void dismissWaitingDialog(){
		dismissWaitingDialogHelper(0);
	}
	
	public static void dismissWaitingDialog(int delay_ms){
		dismissWaitingDialogHelper(delay_ms);
	}
	
	/**
	 * A delay of 0 or less posts the dismissal at once; a positive delay posts it for later. For
	 * example, dismissWaitingDialog(500) closes whatever is in the list when the task runs 500 ms
	 * later, including dialogs shown in the meantime.
	 */
	private static void dismissWaitingDialogHelper(int delay_ms){
		
		try {
			if(delay_ms > 0){
				MHandler mHandler = new MHandler( Looper.getMainLooper() );
				mHandler.postDelayed(() -> {
                    ArrayList<AbstractProgressDialog> mListOfDialogs = ProgressDialog.mListOfDialogs;
                    synchronized (mListOfDialogs) {
                        try {
                            for (AbstractProgressDialog dlg : mListOfDialogs) {
                                dismissDlg(dlg);
                            }

                            // The list is cleared after the loop, not while iterating, because
                            // removing elements inside a for-each would throw
                            // ConcurrentModificationException.
                            mListOfDialogs.clear();

                        } catch (Throwable e) {
                        }
                    }
                }, delay_ms);

			} else {
				MHandler mHandler = new MHandler( Looper.getMainLooper() );
				mHandler.post(() -> {
                    try {
                        ArrayList<AbstractProgressDialog> mListOfDialogs = ProgressDialog.mListOfDialogs;
                        synchronized (mListOfDialogs) {
                            for (AbstractProgressDialog dlg : mListOfDialogs) {
                                dismissDlg(dlg);
                            }

                            mListOfDialogs.clear();
                        }
                    } catch (Throwable e) {
                    }
                });

			}	
		} catch (Throwable t) {
			// This only reports failures in creating or posting the handler; errors inside the
			// posted task are swallowed.
			t.printStackTrace();
		}
	}
	
	/**
	 * If the context is not an Activity, the cast throws and the throwable is swallowed. That
	 * dialog is not dismissed, but the caller still removes it from the list.
	 */
	private static void dismissDlg(AbstractProgressDialog dlg){
		try {
			Activity context = (Activity) dlg.getContext();
			// Activity.isDestroyed() exists only from API 17, so older versions check
			// isFinishing() instead.
			if (android.os.Build.VERSION.SDK_INT < 17) {
				if (!context.isFinishing()) {
					dlg.dismiss();
				}

			} else {
				if (!context.isDestroyed()) {
					dlg.dismiss();
				}
			}
		} catch (Throwable t) {
		}
	}	

	/**
	 * message is used only by WAITING_MESSAGE; GET_LOCATION uses the updatePosition string
	 * resource. A type not in the switch creates nothing.
	 */
	private static void showDialog(final Context context, final int type, final String message) {
		try {
			MHandler mHandler = new MHandler( Looper.getMainLooper() );
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					synchronized (mListOfDialogs) {

						switch (type) {
						case PROGRESS_TYPE_WAITING_APP:
							ProgressDialogWaitingTransparent mProgressDialogWaitingTransparent = new ProgressDialogWaitingTransparent(context);
							mProgressDialogWaitingTransparent.show();
							mListOfDialogs.add(mProgressDialogWaitingTransparent);
							break;
							
						case PROGRESS_TYPE_WAITING:
							ProgressDialogWaitingTransparent mProgressDialogWaitingTransparent2 = new ProgressDialogWaitingTransparent(context);
							mProgressDialogWaitingTransparent2.show();
							mListOfDialogs.add(mProgressDialogWaitingTransparent2);
							break;
							
						case PROGRESS_TYPE_WAITING_MESSAGE:
							ProgressDialogWaiting mProgressDialogWaiting = new ProgressDialogWaiting(context);
							mProgressDialogWaiting.show(message);
							mListOfDialogs.add(mProgressDialogWaiting);
							break;
							
						case PROGRESS_TYPE_WAITING_SYNC:
							ProgressDialogSync mProgressDialogSync = new ProgressDialogSync(context);
							mProgressDialogSync.show();
							mListOfDialogs.add(mProgressDialogSync);
							break;
							
						case PROGRESS_TYPE_WAITING_GET_LOCATION:
							ProgressDialogWaiting mProgressDialogGetLocation = new ProgressDialogWaiting(context);
							mProgressDialogGetLocation.show( context.getResources().getString(R.string.updatePosition) );
							mListOfDialogs.add(mProgressDialogGetLocation);
							break;
						}

					}

				}
			});	

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

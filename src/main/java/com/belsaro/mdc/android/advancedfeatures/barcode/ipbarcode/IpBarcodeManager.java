package com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode;

import android.os.Message;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IpBarcodeManager implements AppConfig.ParamsKeys {

	private static IpBarcodeManager instance = null;

	private IpBarcodeManagerListener mIpBarcodeManagerListener = null;
	private BarcodeSocketCapture mBarcodeSocketCapture = null;
	/**
	 * Set true by openHelper and resumeBarcodeCapture. While it is false, received data is
	 * discarded, not queued.
	 */
	private boolean mCaptureEnable = false;
	private MHandler mDataHandler = null;

	private IpBarcodeManager() {

		mDataHandler = new MHandler() {

			@Override
			public void handleMessage(Message msg) {

				if (mIpBarcodeManagerListener != null && mCaptureEnable) {
					String data = (String) msg.obj;
					data = StringUtils.trim(data);
					mIpBarcodeManagerListener.onIpBarcodeData(data);
				}

			}
		};

	}

	public static IpBarcodeManager getInstance() {
		if (instance == null)
			instance = new IpBarcodeManager();

		return instance;
	}

	/**
	 * Open the Barcode socket capture and start the thread. If a capture is already running,
	 * it is stopped first and a new one is started once the previous one has closed.
	 */
	public void open() {

		try {

			if(mBarcodeSocketCapture != null) {

				// onClosed runs on the old capture thread after its loop ends and its socket is
				// closed, so the new capture can bind the same port.
				mBarcodeSocketCapture.setBarcodeSocketCaptureCloseListener(new BarcodeSocketCaptureCloseListener() {
					@Override
					public void onClosed() {
						openHelper();
					}
				});

				// Closing the server socket makes a blocked accept throw, and with the flag
				// already cleared the loop exits and the close callback fires.
				mBarcodeSocketCapture.stopCapture();

			} else {

				openHelper();

			}

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public void pauseBarcodeCapture() {
		mCaptureEnable = false;
	}

	public void resumeBarcodeCapture() {
		mCaptureEnable = true;
	}

	private void openHelper() {

		try {

			int socketPort = getSocketPort();

			// A port of zero or below starts nothing, and delivery stays in its previous state.
			if (socketPort > 0) {
				mBarcodeSocketCapture = new BarcodeSocketCapture(socketPort);
				mBarcodeSocketCapture.start();
				mCaptureEnable = true;
			} else {
				Logger.d("Unable to start listening barcode data on socket port: " + socketPort);
			}

		} catch (Exception e) {
			Logger.e(e);
		}

	}

	public void close() {

		if (mBarcodeSocketCapture != null) {
			mBarcodeSocketCapture.stopCapture();
			// Clearing the field lets a later open start at once through openHelper instead of
			// waiting for a close callback that would never come.
			mBarcodeSocketCapture = null;
		}

	}

	public void setIpBarcodeManagerListener(IpBarcodeManagerListener listener) {
		mIpBarcodeManagerListener = listener;
	}

	private int getSocketPort() {

		int port = 0;

		// Integrated scanner enabled ?
		String internalBarcodeType = AppConfig.getInstance().getStringValue("internalbarcodetype");
		if (internalBarcodeType != null && internalBarcodeType.length() > 0 && internalBarcodeType.startsWith("IP")) {
			// substring(3) skips "IP" and one more character; with a value of "IP:9100", for
			// example, "9100" is converted to port 9100.
			port = NumberUtils.convertStringToInteger(internalBarcodeType.substring(3));
		}

		return port;
	}

	private interface BarcodeSocketCaptureCloseListener {
		void onClosed();
	}

	private class BarcodeSocketCapture extends Thread {

		private ServerSocket mSocket;
		private int mPort;
		/**
		 * Cleared by stopCapture before the socket is closed, so the failing accept that follows
		 * ends the loop instead of retrying.
		 */
		private boolean mIsAlive;

		private BarcodeSocketCaptureCloseListener mBarcodeSocketCaptureCloseListener = null;

		public BarcodeSocketCapture(int port) {
			mPort = port;
		}

		public void setBarcodeSocketCaptureCloseListener(BarcodeSocketCaptureCloseListener l) {
			mBarcodeSocketCaptureCloseListener = l;
		}

		public void stopCapture() {

			mIsAlive = false;
			closeSocket();
		}

		private void closeSocket() {

			try {
				mSocket.close();
				// Runs both from stopCapture and from run's finally block. On the second call the
				// field is already null and the resulting exception is ignored.
				mSocket = null;
			} catch (Exception e) {
				;// Ignore exception
			}
		}

		public void run() {

			Socket client = null;
			mIsAlive = true;

			try {

				InetAddress address = InetAddress.getByName("127.0.0.1");
				// A backlog of 50 bound to the loopback address accepts connections only from the
				// same device.
				mSocket = new ServerSocket(mPort, 50, address);

				while (mIsAlive) {
					try {

						client = mSocket.accept();

						BufferedReader inputReader =
								new BufferedReader(new InputStreamReader(client.getInputStream()));
						// Only the first line of each connection is used. It is null if the client
						// closes without sending anything.
						String data = inputReader.readLine();
						inputReader.close();

						// Passes the data from this background thread to the handler's thread,
						// where the listener is called.
						Message m = mDataHandler.obtainMessage();
						m.obj = data;
						mDataHandler.sendMessage(m);

						client.close();

					} catch (Exception e) {
						// A failure on one connection is logged and the loop goes on. After
						// stopCapture, accept fails here and the cleared flag ends the loop.
						Logger.d("IpBarcodeManager.BarcodeSocketCapture.run(): " + e.getMessage());
					}
				}
				
			
			} catch (Exception e) {
				// Reached when the address or bind fails, for example when the port is in use. The
				// close callback below still runs.
				Logger.e(e);

			} finally {

				Logger.d("IpBarcodeManager Closing...");

				// Close server socket
				closeSocket();
			}

			// Runs only after the server socket is closed, so a replacement capture started from
			// here can reuse the port.
			if (mBarcodeSocketCaptureCloseListener != null) {
				Logger.d("IpBarcodeManager.OnClosed()");
				mBarcodeSocketCaptureCloseListener.onClosed();
			}

			Logger.d("IpBarcodeManager Closed");
		}

	}

}

package com.belsaro.mdc.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.belsaro.mdc.android.log.Logger;

/**
 * Beeps and vibrations are throttled: a new one starts only after the previous duration plus
 * STATIC_DELAY has passed.
 */
public class BeepUtil {

	// Costante di durata in millisecondi dell'attesa tra un beep e l'altro
	private static final int STATIC_DELAY = 50;

	// Ultima durata di un beep
	private int mLastBeepDuration = 0;

	// Ultima durata di un vibrate
	private int mLastVibrateDuration = 0;

	// Tipi di beep
	public enum BeepType
	{
		OK,
		ERROR,
		NOTIFICATION,
		ALERT,
		BEEP
	}

	// ** Attributi

	private long mLastBeep = 0;
	private long mLastVibrate = 0;
	private Context mContext;
	private AudioManager mAm;
	private Vibrator mVibrator;

	// ** CLASS ROUTINES **

	public BeepUtil(final Context context) {
		// The application context is kept so that holding this object does not retain an Activity.
		mContext = context.getApplicationContext();
		mAm = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void beep(final BeepType type) {
		// No vibration; a value of 0 skips the vibrate branch.
		beep(type, 0);
	}

	public synchronized void beep(final BeepType type, final int vibrateMillis) {
		beep(type, vibrateMillis, false);
	}

	/**
	 * Fa emettere un beep al telefono.
	 * 
	 * @param type
	 *            tipo di beep.
	 * @param vibrateMillis
	 *            tempo di vibrazione in millisecondi.
	 * @param forceVolumeToMax
	 *            forza il volume (dei beep) al massimo.
	 */
	public synchronized void beep(final BeepType type, final int vibrateMillis, final boolean forceVolumeToMax) {
		try {
			int restoreVolume = -1;
			long restoreDelay = 0;
			if (forceVolumeToMax) {
				// The current volume is saved so it can be restored at the end; restoreVolume
				// stays -1 when not forcing, which skips the restore.
				restoreVolume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 100 is passed as the index; AudioManager expects an index up to the stream
				// maximum.
				mAm.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
			}

			// Suono di notifica di default
			if (type == BeepType.NOTIFICATION) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(mContext, notification);
				// The notification path ignores vibrateMillis and the throttling, so repeated
				// calls play overlapping sounds.
				r.play();
			}
			else {
				final int volume = 100;
				int beepType = 0; // Tono di ToneGenerator
				int toneDuration = 0; // In millisecondi
				// Only OK, ALERT, ERROR and BEEP set a tone; any other value would leave tone 0
				// with duration 0.
				switch (type) {
					case OK:
						beepType = 25;
						toneDuration = 200;
						break;
					case ALERT:
						beepType = 92;
						toneDuration = 200;
						break;
					case ERROR:
						beepType = 26;
						toneDuration = 500;
						break;
					case BEEP:
						beepType = 92;
						toneDuration = 500;
						break;
				}

				long beepCurrentTimeMillis = System.currentTimeMillis();
				// Example: after a 500 ms ERROR beep at time T, the next tone plays only once now
				// - T exceeds 550 ms; earlier calls are dropped, not queued.
				if (beepCurrentTimeMillis - mLastBeep > mLastBeepDuration + STATIC_DELAY) {
					mLastBeepDuration = toneDuration;
					mLastBeep = beepCurrentTimeMillis;
					final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
					tg.startTone(beepType, toneDuration);
					// The generator is released half a STATIC_DELAY (25 ms) after the tone ends,
					// so each beep frees its native resources without cutting the tone short.
					new Handler(Looper.getMainLooper()).postDelayed(tg::release, toneDuration + STATIC_DELAY / 2);
					restoreDelay = toneDuration + STATIC_DELAY / 2;
				}
				if (vibrateMillis > 0) {
					// Vibration has its own timestamp and duration, so a throttled beep does not
					// block a vibration and the reverse.
					if (beepCurrentTimeMillis - mLastVibrate > mLastVibrateDuration + STATIC_DELAY) {
						mLastVibrateDuration = vibrateMillis;
						mLastVibrate = beepCurrentTimeMillis;
						vibrate(vibrateMillis);
					}
				}
			}

			// The volume is restored once the started tone has ended, so
			// the tone plays at the forced volume.
			if (forceVolumeToMax && restoreVolume >= 0) {
				final int volumeToRestore = restoreVolume;
				new Handler(Looper.getMainLooper()).postDelayed(() -> mAm.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToRestore, 0), restoreDelay);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public void vibrate(final int millis) {
		try {
			// Values of zero or less are ignored; errors from the vibrator are swallowed.
			if (millis > 0) mVibrator.vibrate(millis);
		} catch (Exception ignore) {
		}
	}

}

package com.belsaro.mdc.android.app;

import android.os.Build;

import com.belsaro.mdc.android.app.callback.syncprocess.UpdateUserProfileCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.util.metrics.MetricsUploader;

/**
 * Background scheduler (em foreground) para executar tarefas periÃ³dicas.
 *
 * - Permite manter um "timer" no app (exemplo: cada 30s) para:
 *   - Enviar mÃ©tricas (MetricsUploader)
 *   - Atualizar perfil do usuÃ¡rio
 *   - Atualizar estado de IP publico / IPINFO
 */
public class AppBackgroundScheduler {

	// --------------------------------------------
	// Constantes
	// --------------------------------------------

	/**  Delay mÃ­nimo entre dois cliclo de trabalho (millisegundos). Ou seja: (ticks) */
	private static final int SCHEDULER_TICK_MILLIS = (30 * 1000);

	// --------------------------------------------
	// Propriedades
	// --------------------------------------------
	private Thread mSchedulerThread = null;
	private volatile boolean mSchedulerIsAlive = false;
	private long ticks = 0;



	// --------------------------------------------
	// Singleton
	// --------------------------------------------

	private static AppBackgroundScheduler instance = null;

	/** Retorna l'istanza singleton */
	public static AppBackgroundScheduler getInstance(){
		// Not synchronized: this is only single-instance if first called from one thread.
		if (instance == null) {
			instance = new AppBackgroundScheduler();
		}
		return instance;
	}

	/**  Costruttore (nascosto a causa del singleton) */
	private AppBackgroundScheduler(){
	}



	// --------------------------------------------
	// Metodi pubblici
	// --------------------------------------------

	/** Avvia lo scheduler se necessario */
	public void start() {
		// Ends any earlier thread first, so repeated calls leave one loop running instead of
		// several.
		stop();
		// Avvia il thread (una volta)
		mSchedulerIsAlive = true;
		final int tickMillis = SCHEDULER_TICK_MILLIS;
		mSchedulerThread = new Thread(){
			@Override
			public void run(){
				// Il thread si limita ad attendere: le funzioni "onTick" vengono eseguite sul main thread
				MUiThread.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onTickFirst();
					}
				});
				while (mSchedulerIsAlive){
					try {
						Thread.sleep(tickMillis);
						MUiThread.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								onTick();
							}
						});
					} catch(InterruptedException e){
						return;
					} catch(Exception e){
					}
				}
			}
		};
		mSchedulerThread.start();
		Logger.d("AppBackgroundScheduler.start");
	}

	/** Stoppa lo scheduler */
	public void stop() {
		// Cleared before interrupt so the old thread's loop sees false once it wakes.
		mSchedulerIsAlive = false;
		if (mSchedulerThread != null){
			mSchedulerThread.interrupt();
			mSchedulerThread = null;
		}
		Logger.d("AppBackgroundScheduler.stop");
	}



	// --------------------------------------------
	// Metodi privati
	// --------------------------------------------

	/** Esegue tutte le operazioni periodiche al primo giro (subito dopo l'avvio dello scheduler)
	 * (da fare subito, poi seguiranno i prossimi periodicamente ogni X ticks) */
	private void onTickFirst(){
		try {
			// Se necessario, aggiorna indirizzo IP pubblico
			refreshIpInfo();
		} catch(Exception e){
			Logger.e(e);
		}
	}


	/** Esegue tutte le operazioni periodiche */
	private void onTick(){
		// Incremented before the periodic checks, so the first regular tick is 1 and the first
		// 5-minute send happens on tick 10.
		ticks++;
		try {
			// Se necessario, aggiorna il profilo utente
			updateUserProfileIfNeeded();
			// Se necessario, aggiorna le metriche
			sendMetrics();
			// Se necessario, aggiorna indirizzo IP pubblico
			refreshIpInfo();
		} catch(Exception e){
			Logger.e(e);
		}
	}



	/** Se l'utente Ã¨ loggato e se Ã¨ richiesto, allora vado ad aggiornare il profilo dell'utente */
	private void updateUserProfileIfNeeded() {
		// Se necessario, aggiorna il profilo dell'utente
		final AppLogin appLogin = AppLogin.getInstance();
		final AppLogin.UserParams userParams = appLogin.getUserParams();
		// Guests and logged-out users are skipped; the sync is only asked for when the profile is
		// flagged as needing it.
		if (appLogin.isLogged() && !appLogin.isGuest() && userParams != null){
			if (userParams.isToSync()){
				// Verifica se deve sincronizzare le informazioni dell'operatore
				Logger.d("AppBackgroundScheduler.updateUserProfileIfNeeded starting to update user profile");
				AppSyncProcess.getInstance().updateUserProfile(new UpdateUserProfileCallback() {
					@Override
					public void onSuccess() {
						Logger.d("AppBackgroundScheduler.updateUserProfileIfNeeded.onSuccess");
					}

					@Override
					public void onFailure(String error) {
						Logger.d("AppBackgroundScheduler.updateUserProfileIfNeeded.onFailure");
					}
				});
			}

		}

	}


	/** Avvia l'aggiornamento export metrics (solo se necessario e compatibilmente con il delay) */
	private void sendMetrics() {
		// Runs every 10 ticks: with 30000 ms per tick, ticks 10, 20, ... give multiples of 300000
		// ms (5 minutes). At tick 0 the product is 0, so this also passes.
		if (((ticks * SCHEDULER_TICK_MILLIS) % 300000L) != 0){
			return;
		}
		final AppConfig appConfig = AppConfig.getInstance();
		final AppLogin appLogin = AppLogin.getInstance();
		final AppLogin.UserParams userParams = appLogin.getUserParams();
		final AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();

		// Keys are rebuilt from scratch on each snapshot, so removed or changed values never
		// linger from the last upload.
		MetricsUploader.INSTANCE.clearKeys();
		MetricsUploader.INSTANCE.addKey("app_version", "6.0.24");
		MetricsUploader.INSTANCE.addKey("os_type", "Android");
		MetricsUploader.INSTANCE.addKey("os_version", Build.VERSION.RELEASE);
		MetricsUploader.INSTANCE.addKey("bundle_id", App.getInstance().getPackageName());
		MetricsUploader.INSTANCE.addKey("device_id", App.getInstance().getDeviceId_2());
		// userParams and connectionParams are read without a null check here, unlike
		// updateUserProfileIfNeeded; any exception is caught and logged by onTick.
		MetricsUploader.INSTANCE.addKey("user", userParams.getServerUser());
		MetricsUploader.INSTANCE.addKey("area", connectionParams.getServerArea());
		MetricsUploader.INSTANCE.addKey("sync_url", connectionParams.getServerBaseUrl());
		MetricsUploader.INSTANCE.addKey("ip_info", appConfig.getStringValue("ipinfo"));
		MetricsUploader.INSTANCE.uploadSnapshot();
	}


	/**  Avvia l'aggiornamento "IPINFO" (solo se necessario e compatibilmente con il delay) */
	private void refreshIpInfo() {
		// Called from onTickFirst while ticks is still 0, so 0 % 300000 == 0 and the refresh runs
		// at start; after that it runs every 10th tick (every 5 minutes).
		if (((ticks * SCHEDULER_TICK_MILLIS) % 300000L) != 0){
			return;
		}

		// Ora posso effettivamente recuperare i dati
		AppIpInfo.getInstance().refreshAndStore();

	}



}

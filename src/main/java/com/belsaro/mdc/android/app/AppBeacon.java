package com.belsaro.mdc.android.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.belsaro.mdc.android.advancedfeatures.beacon.BeaconService;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.MdcBeacon;

import java.util.Collection;

/** Classe di gestione centralizzata delle funzioni di business logic per Beacon (IBeacon)
 *
 *
 * */
public class AppBeacon {

	// --------------------------------------------
	// Propriet√†
	// --------------------------------------------

	private boolean mDiscovering = false;
	private boolean mBounded = false;
	private BeaconService mBeaconService = null;



	// --------------------------------------------
	// Singleton
	// --------------------------------------------

	private static AppBeacon instance = null;

	/** Retorna l'istanza singleton */
	public static AppBeacon getInstance(){
		if (instance == null) {
			instance = new AppBeacon();
		}
		return instance;
	}

	/**  Costruttore (nascosto a causa del singleton) */
	private AppBeacon(){

		// Bluetooth on/off is followed for the app's lifetime: turning off stops scanning, and
		// turning back on resumes it when beacons are enabled and no scan is running.
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// getAction() is assumed non-null; the filter below only lets this action through.
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						AppBeacon.getInstance().stopDiscovering();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						break;
					case BluetoothAdapter.STATE_ON:
						if (AppBeacon.getInstance().isBeaconEnabled()) {
							if (!AppBeacon.getInstance().isDiscovering()) {
								AppBeacon.getInstance().startDiscovering();
							}
						}
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
					}
				}
			}
		};

		IntentFilter filter;

		// Bluetooth ACTION_STATE_CHANGED (Stati on/off)
		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered once, in the singleton constructor, with the application context and never
		// unregistered.
		App.getInstance().registerReceiver(mReceiver, filter);

	}



	// --------------------------------------------
	// Servizio
	// --------------------------------------------

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("AppBeacon.bindService.onServiceDisconnected");
			mBounded = false;
			mBeaconService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("AppBeacon.bindService.onServiceConnected");
			mBounded = true;
			BeaconService.BeaconServiceBinder mBeaconServiceBinder = (BeaconService.BeaconServiceBinder) service;
			mBeaconService = mBeaconServiceBinder.getService();
		}
		// onBindingDied has no @Override; it is only called on platform versions that offer it,
		// and clears the same state as a disconnect.
		public void onBindingDied(ComponentName name) {
			mBounded = false;
			mBeaconService = null;
			Logger.d("AppBeacon.bindService: onBindingDied");
		}
	};

	/** Esegui il bind del servizio */
	private void bindService(){
		Logger.d("AppBeacon.bindService");
		// Avoids a second bind on the same connection while one is active.
		if (mBounded) {
			Logger.d("AppBeacon.bindService already bounded");
			return;
		}
		try {
			App.getInstance().bindService(getServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			Logger.d("AppBeacon.bindService error: " + ex.getMessage());
		}
	}

	/** Esegui lo start del servizio */
	private void startService(){
		Logger.d("AppBeacon.startService");
		try {
			// The "START" action is what tells the service to begin; the plain intent is used for
			// bind and stop, so those carry no action.
			App.getInstance().startService(getServiceIntent("START"));
		} catch (Exception ex) {
			Logger.d("AppBeacon.startService error: " + ex.getMessage());
			mDiscovering = false;
		}
	}

	/** Esegui lo stop del servizio */
	private void stopService(){
		Logger.d("AppBeacon.stopService");
		try {
			App.getInstance().stopService(getServiceIntent());
		} catch (Exception ex) {
			Logger.d("AppBeacon.stopService error: " + ex.getMessage());
		}
	}

	/** Esegui l'unbind del servizio */
	private void unbindService(){
		Logger.d("AppBeacon.unbindService");
		try {
			App.getInstance().unbindService(mServiceConnection);
		} catch (Exception ex) {
			Logger.d("AppBeacon.unbindService error: "  + ex.getMessage());
		}
		// Reset even when unbind throws (e.g. never bound), so the next bindService tries again.
		mBounded = false;
		mBeaconService = null;
	}

	/** Restituisci l'Intent (di default) per il servizio */
	private Intent getServiceIntent(){
		return getServiceIntent("");
	}

	/** Restituisci l'Intent (con l'azione indicata) per il servizio */
	private Intent getServiceIntent(String action){
		Intent intent = new Intent(App.getInstance(), BeaconService.class);
		if (action != null && !action.isEmpty()){
			intent.setAction(action);
		}
		return intent;
	}



	/** Restituisci il permesso richiesto per il servizio beacon */
	public String getRequiredPermission() {

		// FINE location se ho abilitato alarmbeacon o da Android Q in poi, altrimenti COARSE
		String required_permission;
		// Alarm beacons or Android 10 and up need FINE location; otherwise COARSE is enough.
		if (isAlarmBeaconEnable() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
			required_permission = Manifest.permission.ACCESS_FINE_LOCATION;
		} else {
			required_permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		}
		return required_permission;

	}



	/** Enumeratore dei possibili esiti dell'avvio scannerizzazione */
	public enum BeaconStartStatus {
		OK,
		NOT_ENABLED,
		ERROR_BLUETOOTH,
		ERROR_PERMISSION
	}



	/** Avvia la scannerizzazione Ibeacon (se necessario) */
	public BeaconStartStatus startDiscovering() {
		// Idempotent: a scan already running returns OK without touching Bluetooth or permissions
		// again.
		Logger.d("AppBeacon.startDiscovering " + (mDiscovering ? "skipped already run" : ""));

		// Controlla se gia attiva
		if (mDiscovering) {
			return BeaconStartStatus.OK;
		}

		// Controlla errori bluetooth
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Checks run in this order, so a device with Bluetooth off and no permission reports
		// ERROR_BLUETOOTH first.
		if (mBluetoothAdapter == null) {
			return BeaconStartStatus.ERROR_BLUETOOTH;
		} else if (!mBluetoothAdapter.isEnabled()) {
			return BeaconStartStatus.ERROR_BLUETOOTH;
		}

		// Controlla errori permessi
		if (ContextCompat.checkSelfPermission(App.getInstance(), getRequiredPermission()) != PackageManager.PERMISSION_GRANTED) {
			return BeaconStartStatus.ERROR_PERMISSION;
		}

		// A questo punto Ibeacon dovrebbe essere in grado di partire se richiesto, allora prova a far partire...
		// Prima controlliamo di avere almeno un servizio beacon abilitato
		if (!isBeaconEnabled()
				|| ( !isEventBeaconEnabled() && !isAlarmBeaconEnable() && !isDistanceBeaconEnabled() && !isLocationBeaconEnabled() )
		) {
				Logger.d("AppBeacon.startDiscovering: BeaconService not started (disabled)");
			return BeaconStartStatus.NOT_ENABLED;
		}
		// Bound before start so that getEventBeaconList can reach the service once it connects.
		// mDiscovering is set before start and cleared again by startService if the start throws.
		bindService();
		mDiscovering = true;
		startService();
		return BeaconStartStatus.OK;
	}


	/** Stoppa la scannerizzazione IBeacon */
	public void stopDiscovering() {
		Logger.d("AppBeacon.stopDiscovering");
		// Stopping and unbinding together let the service be destroyed; either one alone would
		// keep it alive.
		stopService();
		unbindService();
		mDiscovering = false;
	}


	/**  Verifica se lo scanning Ibeacon (Bluetooth) Ã¨ attualmente attivo un corso */
	public boolean isDiscovering() {
		return mDiscovering;
	}

	/**  Carica la lista dei beacon (nel periodo) */
	public Collection<MdcBeacon> getEventBeaconList() {
		// Returns null, not an empty list, when the service is not bound yet or anymore.
		if (mBounded && mBeaconService != null){
			Collection<MdcBeacon> list = mBeaconService.getCurrentBeaconsList();
			Logger.d("AppBeacon.getCurrentBeaconsList: " + list);
			return list;
		}
		return null;
	}

	/**  Pulisce la lista dei beacon (Bluetooth) attualmente rilevati */
	public void clearEventBeaconList() {
		if (mBounded && mBeaconService != null){
			mBeaconService.clearCurrentBeaconsList();
		}
	}



	/** Permette di stabilire se configurare il device come sensore beacon
	 * @param isEnabled Indica se il beacon dovra essere abilitato (true) o disabilitato (false)
	 */
	public void setBeaconEnabled(boolean isEnabled){
		// The switch is stored before starting; isBeaconEnabled reads BeaconParams, which is
		// reloaded here so the new value is seen.
		AppConfig.getInstance().setValue("enablebeacons", isEnabled);
		AppConfig.getInstance().notifyChange();
		BeaconParams.getInstance().reload();
		if (isEnabled) {
			startDiscovering();
		} else {
			stopDiscovering();
		}
	}


	/** Restituisci se l'applicazione e un sensore beacon */
	public boolean isBeaconEnabled() {
		return BeaconParams.getInstance().isBeaconEnabled();
	}



	/** Se l'app non ignora l'ottimizzazione della batteria, apre le relative impostazioni di sistema.
	 */
	private void checkBatteryOptimization() {
		try {
			Context context = App.getInstance();
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
			if (!isIgnoringBatteryOptimizations) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				intent.setData(Uri.parse("package:" + context.getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/** Funzione di servizio, da richiamare tutte le volte che si cambia un PREFERENCES che potrebbe cambiare l'assetto di avvio/arresto di Beacons */
	private void checkToStartStopScanning() {
		// Every feature setter calls this after reload(), so scanning follows the latest config.
		// The call below discards its result.
		if (isBeaconEnabled() && isOneServiceEnabled()) {
			// L'assetto di scanning deve rimanere attivo (nel caso riparti)
			startDiscovering();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
				isRequiredRunInBackground();
			}
		} else {
			// (lo stato attuale potrebbe essere cambiato, devo avviare o disattivare)
			stopDiscovering();
		}
	}


	/** Restituisci se c'Ã¨ almeno un servizio beacon abilitato */
	public boolean isOneServiceEnabled(){
		return isEventBeaconEnabled() || isAlarmBeaconEnable() || isDistanceBeaconEnabled() || isLocationBeaconEnabled();
	}


	/** Verifica se, per far funzionare i servizi Ibeacon abilitati, ho bisogno di andare in background */
	public boolean isRequiredRunInBackground() {
		// Basta che uno tra alarm, distance e location sia abilitato
		return isAlarmBeaconEnable() || isDistanceBeaconEnabled() || isLocationBeaconEnabled();
	}



	/** Permette di configurare il EVENT Beacon "interno"
	 * @param isEnabled Indica se attivare il controllo dell'evento-beacon (true) o disattivarlo (false)
	 */
	public void setEventBeaconEnabled(boolean isEnabled){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("eventbeaconenabled", isEnabled);
		// The value is written, then notified, then BeaconParams reloaded, in that order, because
		// the is*Enabled checks read BeaconParams, not AppConfig.
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
		checkToStartStopScanning();
	}



	/**  Controlla se l'evento-beacon Ã¨ abilitato */
	public boolean isEventBeaconEnabled(){
		BeaconParams conf = BeaconParams.getInstance();
		boolean beaconEnabled = isBeaconEnabled();
		boolean eventBeaconEnabled = conf.isEventBeaconEnabled();
		return beaconEnabled && eventBeaconEnabled;
	}


	/** Configura un regione (rispettivamente nei beaconservice) entro cui rilevare e gestire eventi
	 */
	public void setEventRegion(String uuid, String major, String minor){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("eventbeaconregionuuid", uuid);
		cfg.setValue("eventbeaconregionmajor", major);
		cfg.setValue("eventbeaconregionminor", minor);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
	}



	/** Configura e attiva (disattiva) il rilevamento del MODO guardia
	 *
	 */
	public void setAlarmBeaconEnabled(boolean isEnabled){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("alarmbeaconenabled", isEnabled);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
		checkToStartStopScanning();
	}

	/** Restituisci se il feature Warning Mode e Abilitato */
	public boolean isAlarmBeaconEnable(){
		BeaconParams conf = BeaconParams.getInstance();
		boolean beaconEnabled = isBeaconEnabled();
		boolean enabled = conf.isAlarmBeaconEnabled();
		String uuid = conf.getAlarmBeaconUuid();
		String major = conf.getAlarmBeaconMajor();
		String minor = conf.getAlarmBeaconMinor();

		// Alarm mode counts as enabled only with the master switch, its own flag and a full
		// uuid/major/minor set; any empty id disables it. The ids must be non-null.
		return (beaconEnabled && enabled) && (!uuid.isEmpty() && !major.isEmpty() && !minor.isEmpty());
	}



	/** Configura il beacon di Allarme (Warning Mode) in modo che possa svolgere la sua funzione di avviso
	 */
	public void setAlarmBeacon(String uuid, String major, String minor){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("alarmbeaconuuid", uuid);
		cfg.setValue("alarmbeaconmajor", major);
		cfg.setValue("alarmbeaconminor", minor);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
	}


	/** Restituisce un oggetto MdcBeacon di comodo per il recupero delle impostazionni in OGGETTO */
	public MdcBeacon getAlarmBeacon(){
		AppConfig cfg = AppConfig.getInstance();
		String uuid = cfg.getStringValue("alarmbeaconuuid");
		String major = cfg.getStringValue("alarmbeaconmajor");
		String minor = cfg.getStringValue("alarmbeaconminor");
		MdcBeacon beacon = new MdcBeacon();
		beacon.setId1(uuid);
		beacon.setId2(major);
		beacon.setId3(minor);
		return beacon;
	}


	/** Configura e attiva (disattiva) il rilevamento di "vicinanza" con beacon
	 *
	 */
	public boolean setDistanceBeaconEnabled(boolean isEnabled){

		// Verifica che ci siano gli ID prima di attivarlo
		if (isEnabled && !getDistanceBeacon().hasAllId()){
			return false;
		}

		// Imposta stato
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("distancebeaconenabled", isEnabled);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
		checkToStartStopScanning();
		return true;

	}

	/** Restituisci se il feature "Proximity Beacon" e Abilitato */
	public boolean isDistanceBeaconEnabled(){
		BeaconParams pb = BeaconParams.getInstance();
		boolean beaconEnabled = isBeaconEnabled();
		boolean enabled = pb.isDistanceBeaconEnabled();
		String uuid = pb.getDistanceBeaconUuid();
		String major = pb.getDistanceBeaconMajor();
		String minor = pb.getDistanceBeaconMinor();
		return (beaconEnabled && enabled) && (!uuid.isEmpty() && !major.isEmpty() && !minor.isEmpty());
	}



	/** Configura il beacon di "prossimitÃ " in modo che possa svolgere la sua funzione di avviso se nelle vicinanze
	 */
	public void setDistanceBeacon(String uuid, String major, String minor){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("distancebeaconuuid", uuid);
		cfg.setValue("distancebeaconmajor", major);
		cfg.setValue("distancebeaconminor", minor);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
	}

	/** Restituisce un oggetto MdcBeacon di comodo per il recupero delle impostazionni in OGGETTO */
	public MdcBeacon getDistanceBeacon(){
		AppConfig cfg = AppConfig.getInstance();
		String uuid = cfg.getStringValue("distancebeaconuuid");
		String major = cfg.getStringValue("distancebeaconmajor");
		String minor = cfg.getStringValue("distancebeaconminor");
		MdcBeacon beacon = new MdcBeacon();
		beacon.setId1(uuid);
		beacon.setId2(major);
		beacon.setId3(minor);
		return beacon;
	}



	/** Configura e attiva (disattiva) il rilevamento passivo delle Beacon
	 *
	 */
	public boolean setLocationBeaconEnabled(boolean isEnabled){

		// Verifica che ci siano gli ID prima di attivarlo
		if (isEnabled && !getLocationBeacon().hasUuidAndMajor()){
			return false;
		}

		// Imposta stato
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("locationbeaconenabled", isEnabled);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
		checkToStartStopScanning();
		return true;

	}

	/** Restituisci se il rilevamento passivo (Location Beacon) e Abilitato (minor non richiesto) */
	public boolean isLocationBeaconEnabled(){
		BeaconParams pb = BeaconParams.getInstance();
		boolean beaconEnabled = isBeaconEnabled();
		boolean enabled = pb.isLocationBeaconEnabled();
		String uuid = pb.getLocationBeaconUuid();
		String major = pb.getLocationBeaconMajor();
		// Unlike alarm and distance, minor is not checked, since location beacons are set without
		// one.
		return (beaconEnabled && enabled) && (!uuid.isEmpty() && !major.isEmpty());
	}


	/** Configura il beacon di localizzazione (uuid e major, senza minor)
	 */
	public void setLocationBeacon(String uuid, String major){
		AppConfig cfg = AppConfig.getInstance();
		cfg.setValue("locationbeaconuuid", uuid);
		cfg.setValue("locationbeaconmajor", major);
		cfg.notifyChange();
		// Notifico la modifica al volo e riavvio lo scanner beacon
		BeaconParams.getInstance().reload();
	}

	/** Restituisce un oggetto MdcBeacon di comodo per il recupero delle impostazionni in OGGETTO */
	public MdcBeacon getLocationBeacon(){
		AppConfig cfg = AppConfig.getInstance();
		String uuid = cfg.getStringValue("locationbeaconuuid");
		String major = cfg.getStringValue("locationbeaconmajor");
		MdcBeacon beacon = new MdcBeacon();
		beacon.setId1(uuid);
		beacon.setId2(major);
		return beacon;
	}




}

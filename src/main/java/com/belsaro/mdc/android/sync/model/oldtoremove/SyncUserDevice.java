package com.belsaro.mdc.android.sync.model.oldtoremove;

import java.io.Serializable;

/**
 * Classe che rappresenta lo stato di sincronizzazione per uno username/deviceid
 *
 */
public final class SyncUserDevice implements Serializable {

    /**
     * Login
     */
    private String userName = "";

    /**
     * Identificativo del device
     */
    private String deviceId = "";

    /**
     * Ultimo invio avvenuto con successo effettuato
     * con questo device e questo utente
     */
    private long lastSendTs = 0;

    /**
     * Ultimo aggiornamento ricevuto
     * con questo device e questo utente
     */
    private long lastUpdatedTs = 0;

    /**
     * Data di chiusura dell'ultima connessione avvenuta con successo
     */
    private long lastSyncDataConnectionTs = 0;

    /**
     * Indica se alla prossima sync devono essere inviati tutti i dati
     */
    private boolean sendAllDataNext = false;

    /**
     * Versione e build number dell'applicativo client
     */
    private String applicationVersion = "";

    /**
     * Registration ID per le notifiche push
     */
    private String cmRegisterId = "";

    /**
     * Indica se per questo DataProfile, nella sessione corrente
     * è stata effettuata una sincronizzazione 'sendAllData'
     * Questo significa che devono essere inviati i dati con
     * LastModifiedTs > alla lastSend di questo stesso profilo
     *
     * Questo flag non è inviato al server
     */
    private boolean sendAllDataExecuted = false;

    /**
     * Indica se per questo DataProfile, nella sessione corrente,
     * sono stati ricevuti nuovi dati/aggiornamenti.
     * Usato unitamente a sendAllDataExecuted
     *
     * Questo flag non è inviato al server
     */
    private boolean dataAvailable = false;

    /**
     * Flag che indica se l'oggetto è stato modificato
     *
     * Questo flag non è inviato al server
     */
    private boolean modified = false;

    /**
     * Costruttore dell'oggetto
     *
     * @param _userName login
     * @param _deviceId identificativo del dispositivo
     */
    SyncUserDevice(final String _userName, final String _deviceId) {
        // Both timestamps and the connection timestamp start at 0 and sendAllDataNext at false;
        // string fields become empty rather than null, so the getters return "" for a device built
        // this way.
        this(_userName, _deviceId,0, 0, 0,false, "", "");
    }

    /**
     * Costruttore dell'oggetto
     *
     * @param _userName login
     * @param _deviceId identificativo del dispositivo
     * @param _lastSendTs Ultimo invio avvenuto con successo effettuato con questo device e questo utente
     * @param _lastUpdatedTs Ultimo aggiornamento ricevuto con questo device e questo utente
     * @param _lastSyncDataConnectionTs Ultima connessione avvenuta con successo
     * @param _sendAllDataNext Indica se alla prossima sync devono essere inviati tutti i dati
     * @param _applicationVersion Versione e build number dell'app
     * @param _cmRegisterId registration ID per le notifiche push
     */
    public SyncUserDevice(final String _userName, final String _deviceId, final long _lastSendTs, final long _lastUpdatedTs, final long _lastSyncDataConnectionTs, final boolean _sendAllDataNext, final String _applicationVersion, final String _cmRegisterId) {
        // Values are stored as given with no null check, so a null name, device id, version or
        // register id passed here is returned unchanged by the getters.
        this.userName = _userName;
        this.deviceId = _deviceId;
        this.lastSendTs = _lastSendTs;
        this.lastUpdatedTs = _lastUpdatedTs;
        this.lastSyncDataConnectionTs = _lastSyncDataConnectionTs;
        this.sendAllDataNext = _sendAllDataNext;
        this.applicationVersion = _applicationVersion;
        this.cmRegisterId = _cmRegisterId;

        // The two session flags are always reset here, so a freshly built object never carries
        // over a previous session's sendAllData or dataAvailable state.
        this.sendAllDataExecuted = false;
        this.dataAvailable = false;
    }

    /**
     * Crea un SyncUserDevice con deviceId vuoto.
     * Questo è l'SyncUserDevice usato dal 'nuovo' sync senza deviceid
     *
     * @param _userName username
     * @return l'oggetto
     */
    public static final SyncUserDevice getNoDeviceIdUserDevice(final String _userName) {
        // An empty deviceId marks the profile used without a device identifier; callers comparing
        // device ids should treat "" as that case.
        return new SyncUserDevice(_userName, "");
    }

    /**
     * L'username utilizzato per il login.
     * Se non viene usato l'username questo in genere risulta vuoto.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * L'id del device che effettua la sincronizzazione.
     * Se non si sta utilizzando il 'vecchio' sync, e quindi non si utilizza
     * l'identificativo del device, questo in genere risulta vuoto.
     */
    public String getDeviceId() {
        return deviceId;
    }


    /**
     * Restituisce l'ultimo invio avvenuto con successo effettuato con questo device e
     * questo utente.
     */
    public long getLastSendTs() {
        return lastSendTs;
    }

    /**
     * Restituisce l'ultimo aggiornamento ricevuto
     * con questo device e questo utente
     */
    public long getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    /**
     * Restituisce la data di chiusura dell'ultima connessione avvenuta con successo
     */
    public long getLastSyncDataConnectionTs() {
        return lastSyncDataConnectionTs;
    }

    /**
     * Restituisce se alla prossima esecuzione del sync devono essere inviati tutti i dati.
     */
    public boolean isSendAllDataNext() {
        return sendAllDataNext;
    }

    /**
     * Restituisce la versione e la build dell'applicativo
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Restituisce l'id di Servizio di Notifica Push associato alle notifiche
     */
    public String getCmRegisterId() {
        return cmRegisterId;
    }

    /**
     * Indica se per questo DataProfile, <b>nella sessione corrente</b>
     * è stata effettuata una sincronizzazione 'sendAllData'.
     * Questo significa che possono essere stati inviati dei dati vecchi interrompendo
     * un sync 'sendAllData' prima che lo stesso sia terminato.
     */
    public boolean isSendAllDataExecuted() {
        return sendAllDataExecuted;
    }

    /**
     * Indica se per questo DataProfile, <b>nella sessione corrente</b> e limitatamente al sync in cui è stato
     * ricevuto che il dato ha LastModified > della lastSend di questo stesso profilo.
     *
     * Tale flag, assieme a isSendAllDataExecuted() indica di interrompere la sincronizzazione
     * di upload perchè deve essere fatto un download completo (sendAllData) oppure che tutti i
     * dati sono stati scaricati e quindi procedere immediatamente all'invio dei dati.
     */
    public boolean isDataAvailable() {
        return dataAvailable;
    }

    /**
     * Flag che indica se l'oggetto è stato modificato
     * tramite uno dei setter.
     * <p>
     * Questo metodo non è utilizzato per inviare al server l'oggetto.
     */
    public boolean isModified() {
        // No method clears this flag; once set it stays true for the life of the object.
        return modified;
    }

    /**
     * Imposta l'ultimo invio avvenuto con successo effettuato con questo device e
     * questo utente.
     */
    public void setLastSendTs(final long lastSendTs) {
        // Every setter also raises modified, even when the new value equals the old one, so
        // modified means "a setter was called" rather than "a value changed".
        this.lastSendTs = lastSendTs;
        this.modified = true;
    }

    /**
     * Imposta l'ultimo aggiornamento ricevuto
     * con questo device e questo utente
     */
    public void setLastUpdatedTs(final long lastUpdatedTs) {
        this.lastUpdatedTs = lastUpdatedTs;
        this.modified = true;
    }

    /**
     * Imposta la data di chiusura dell'ultima connessione avvenuta con successo
     */
    public void setLastSyncDataConnectionTs(final long lastSyncDataConnectionTs) {
        this.lastSyncDataConnectionTs = lastSyncDataConnectionTs;
        this.modified = true;
    }

    /**
     * Imposta se alla prossima esecuzione del sync devono essere inviati tutti i dati.
     */
    public void setSendAllDataNext(final boolean sendAllDataNext) {
        this.sendAllDataNext = sendAllDataNext;
        this.modified = true;
    }

    /**
     * Imposta la versione e la build dell'applicativo
     */
    public void setApplicationVersion(final String applicationVersion) {
        this.applicationVersion = applicationVersion;
        this.modified = true;
    }

    /**
     * Imposta l'id di Servizio di Notifica Push associato alle notifiche
     */
    public void setCmRegisterId(final String cmRegisterId) {
        this.cmRegisterId = cmRegisterId;
        this.modified = true;
    }

    /**
     * Imposta se per questo DataProfile, <b>nella sessione corrente</b>
     * è stata effettuata una sincronizzazione 'sendAllData'.
     * Questo significa che possono essere stati inviati dei dati vecchi interrompendo
     * un sync 'sendAllData' prima che lo stesso sia terminato.
     */
    public void setSendAllDataExecuted(final boolean sendAllDataExecuted) {
        // This session-only flag also raises modified, so toggling it marks the object as changed
        // although the flag itself is not sent to the server.
        this.sendAllDataExecuted = sendAllDataExecuted;
        this.modified = true;
    }

    /**
     * Imposta se per questo DataProfile, <b>nella sessione corrente</b> e limitatamente al sync in cui è stato
     * ricevuto che il dato ha LastModified > della lastSend di questo stesso profilo.
     * <p>
     * Tale flag, assieme a isSendAllDataExecuted() indica di interrompere la sincronizzazione
     * di upload perchè deve essere fatto un download completo (sendAllData) oppure che tutti i
     * dati sono stati scaricati e quindi procedere immediatamente all'invio dei dati.
     */
    public void setDataAvailable(final boolean dataAvailable) {
        // Like sendAllDataExecuted, this is session-only but still raises modified.
        this.dataAvailable = dataAvailable;
        this.modified = true;
    }

    @Override
    public String toString() {
        return "SyncUserDevice{" +
                "userName='" + userName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", lastSendTs=" + lastSendTs +
                ", lastUpdatedTs=" + lastUpdatedTs +
                ", lastSyncDataConnectionTs=" + lastSyncDataConnectionTs +
                ", sendAllDataNext=" + sendAllDataNext +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", cmRegisterId='" + cmRegisterId + '\'' +
                ", sendAllDataExecuted=" + sendAllDataExecuted +
                ", dataAvailable=" + dataAvailable +
                ", modified=" + modified +
                '}';
    }
}

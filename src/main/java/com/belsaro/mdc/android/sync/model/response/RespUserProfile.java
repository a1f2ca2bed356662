/*
 * Profile data as the server sends it, exposed only through one getter per field: identity text,
 * agent and group codes, three timestamps, sync flags, the client app version and a download link.
 * There is no constructor or setter, so values arrive only when the object is filled from JSON.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta il profilo utente ricevuto dal server (wire twin of UserProfile)
 */
public final class RespUserProfile extends JSONModel {

    /**
     * String fields read null when their key is absent.
     */
    private String userName;
    /** testo libero oppure il JSON di UserProfile.ExtraInfo */
    private String descrizione;
    private String b64profilePhoto;
    private String displayUsername;
    private String verifiedEmail;
    private String pwd;
    private String codagente;
    private String codgruppo;
    private String codgruppo1;
    private String codgruppo2;
    /**
     * Flags are primitive booleans, so an absent key reads as false rather than as unknown.
     */
    private boolean superuser;
    /**
     * The three ...Ts values are plain longs that read 0 when absent; this class attaches no unit
     * to them.
     */
    private long lastSendTs;
    private long lastUpdatedTs;
    private long lastSyncDataConnectionTs;
    /** "Datan" is the wire spelling, as in UserProfile */
    private boolean sendAllDatanNext;
    private boolean sendAllDataExecuted;
    private boolean dataAvailable;
    /**
     * The version text is passed on as it is; nothing here compares it with the installed app.
     */
    private String clientAppVersion;
    private String appDownloadUrl;

    public String getUserName() {
        return userName;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getB64profilePhoto() {
        return b64profilePhoto;
    }

    public String getDisplayUsername() {
        return displayUsername;
    }

    public String getVerifiedEmail() {
        return verifiedEmail;
    }

    public String getPwd() {
        return pwd;
    }

    public String getCodagente() {
        return codagente;
    }

    public String getCodgruppo() {
        return codgruppo;
    }

    public String getCodgruppo1() {
        return codgruppo1;
    }

    public String getCodgruppo2() {
        return codgruppo2;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public long getLastSendTs() {
        return lastSendTs;
    }

    public long getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    public long getLastSyncDataConnectionTs() {
        return lastSyncDataConnectionTs;
    }

    public boolean isSendAllDatanNext() {
        return sendAllDatanNext;
    }

    public boolean isSendAllDataExecuted() {
        return sendAllDataExecuted;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }
}

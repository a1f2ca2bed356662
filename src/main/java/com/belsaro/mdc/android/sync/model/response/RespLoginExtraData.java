/*
 * Read-only view of the extra data a login answer carries: an info message, an extra button, a URL
 * to open at once, and a session expiry rule. Fields have only getters and no constructor sets
 * them, so the text fields and the rule hold null until filled. SessionExpiration instead starts
 * with its command and date as empty strings and its interval at 0.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta i dati extra della login (wire twin of LoginExtraData: same keys, since a refused
 * login carries them in RespError.data and SyncClient reads them straight into LoginExtraData)
 */
public final class RespLoginExtraData extends JSONModel {

    /** messaggio informativo */
    private String infoMessage;
    /** titolo e url del pulsante extra */
    private String extraButtonUrlTitle;
    private String extraButtonUrl;
    /** url da aprire automaticamente e suo titolo */
    private String autoOpenUrl;
    private String autoOpenUrlTitle;
    /** regola di scadenza della sessione, può mancare */
    private SessionExpiration sessionExpiration;

    public String getInfoMessage() {
        return infoMessage;
    }

    public String getExtraButtonUrlTitle() {
        return extraButtonUrlTitle;
    }

    public String getExtraButtonUrl() {
        return extraButtonUrl;
    }

    public String getAutoOpenUrl() {
        return autoOpenUrl;
    }

    public String getAutoOpenUrlTitle() {
        return autoOpenUrlTitle;
    }

    public SessionExpiration getSessionExpiration() {
        return sessionExpiration;
    }

    /**
     * Regola di scadenza della sessione: command è uno dei LoginExtraData.SessionExpiration.CMD_*
     */
    public static final class SessionExpiration {
        private String command = "";
        private String date = "";
        /**
         * Seconds, going by the name; 0 is what an instance holds when no interval was read.
         */
        private long intervalSec = 0;

        public String getCommand() {
            return command;
        }

        public String getDate() {
            return date;
        }

        public long getIntervalSec() {
            return intervalSec;
        }
    }
}

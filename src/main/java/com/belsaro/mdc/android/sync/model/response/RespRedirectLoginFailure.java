package com.belsaro.mdc.android.sync.model.response;

import com.google.gson.JsonObject;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.util.JSonUtil;

/**
 * Rappresenta la risposta di una richiesta di redirect
 * inviata al cloud a seguito di un login fallito
 */
public final class RespRedirectLoginFailure extends JSONModel {

    /** stato dell'operazione, può essere success o error */
    private String status = "";

    /** messaggio di errore in caso di status != 'success'. */
    private String message = "";

    /** numero identificativo dell'errore ('traceId') per agevolare il supporto */
    private String traceId = "";

    /**
     * L'url a cui l'applicativo mobile dovrà fare
     * il syncImport per scaricare i dati
     */
    private String syncUrl = "";

    /**
     * L'area a cui è associato l'utente e da selezionare nella pagina della login
     */
    private String syncArea = "";

    /**
     * Costruisce una RedirectLoginFailure
     */
    public RespRedirectLoginFailure(final String status, final String message, final String traceId, final JsonObject dati) {
        this.status = status;
        this.message = message;
        this.traceId = traceId;
        // With a null dati (as in the single-argument constructor) syncUrl and syncArea depend on
        // how JSonUtil.getAsString handles null.
        this.syncUrl = JSonUtil.getAsString(dati,"syncUrl");
        this.syncArea = JSonUtil.getAsString(dati,"area");
    }

    public RespRedirectLoginFailure(final String status) {
        // Message and traceId become empty strings and dati is null, so only status is meaningful
        // on this path.
        this(status, "", "", null);
    }

    /** Restituisce lo stato dell'operazione, può essere success o error */
    public String getStatus() {
        return status;
    }

    /** Restituisce un messaggio descrittivo dell'errore */
    public String getMessage() {
        return message;
    }

    /** Restituisce il numero identificativo dell'errore ('traceId') per agevolare il supporto*/
    public String getTraceId() {
        return traceId;
    }

    /** Restituisce l'url a cui l'applicativo mobile dovrà fare il syncImport per scaricare i dati */
    public String getSyncUrl() {
        return syncUrl;
    }

    /** Restituisce l'area a cui è associato l'utente e da selezionare nella pagina della login */
    public String getSyncArea() {
        return syncArea;
    }
}

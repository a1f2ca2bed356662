/*
 * Error body read from JSON into fields that have only getters. status, message and traceId stay
 * null when absent. data starts as an empty JsonObject, so a missing key still gives an object.
 */
package com.belsaro.mdc.android.network.model;

import com.google.gson.JsonObject;
import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta di errore del server: {status, message, traceId, data}
 */
public class RespError extends JSONModel {

    /** codice dell'errore (es. LOGIN_FAILED, SESSION_EXPIRED) */
    private String status;

    /** messaggio descrittivo dell'errore */
    private String message;

    /** numero identificativo dell'errore per agevolare il supporto */
    private String traceId;

    /** dati aggiuntivi dell'errore (es. loginExtraData, syncUrl); vuoto se mancano */
    private JsonObject data = new JsonObject();

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Returns the stored object itself, so changes made by a caller show in this error.
     */
    public JsonObject getData() {
        return data;
    }
}

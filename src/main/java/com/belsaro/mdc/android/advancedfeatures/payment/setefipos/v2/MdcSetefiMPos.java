package com.belsaro.mdc.android.advancedfeatures.payment.setefipos.v2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.belsaro.mdc.android.log.Logger;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Classe per il supporto ai POS Setefi Ingenico.
 * <p>
 * Set di costanti e funzioni per l'attivazione del POS portatile Setefi integrato nello smartphone.
 */
public class MdcSetefiMPos {

    /** Costanti */
    public static final String APP_PROCESS_NAME = "com.ingenico.setefi";
    public static final int PAYMENT_RESULT_CODE_OK = 190;
    public static final int PAYMENT_RESULT_CODE_UNSET = -1638;
    /**
     * Several outcome constants below share the value 20, so a received code of 20 cannot be told
     * apart among them.
     */
    public static final int EXTERNAL_RETURN_CODE_REVERSAL_OK = 180; //  Operazione di riversamento eseguita con successo.
    public static final int EXTERNAL_RETURN_CODE_PAYMENT_ANNULLED_NO_TICKET = 20; // Transazione di esito negativo per errori in fase di autorizzazione. Nessun ticket.
    public static final int EXTERNAL_RETURN_CODE_REVERSAL_ANNULLED_NO_TICKET = 20; // Operazione di riversamento errata per errori. Nessun ticket.
    public static final int EXTERNAL_RETURN_CODE_PAYMENT_REFUSED_WITH_TICKET = 20; // Transazione di esito negativo per autorizzazione negata. Stampa Ticket.
    public static final int EXTERNAL_RETURN_CODE_REVERSAL_REFUSED_WITH_TICKET = 20; // Transazione di riversamento di esito negativo. Stampa Ticket.
    public static final int EXTERNAL_RETURN_CODE_INCORRECT_PARAMETERS = 1; // Parametri di ingresso errati. Sono stati passati dei parametri errati
    public static final int EXTERNAL_RETURN_CODE_POS_ISSUE = 130; // Transazione di esito negativo per errori imputabili al POS. Nessun ticket.
    public static final int EXTERNAL_RETURN_CODE_MERCHANT_ISSUE = 250; // Transazione di esito negativo per errori in fase di configurazione MID. Nessun ticket.
    public static final int EXTERNAL_RETURN_CODE_CONNECTION_ISSUE = 159; // Transazione di esito negativo per errori relativi problemi di connessione. Nessun ticket.

    /** Valori ricevuti */
    public static final String RESULT_KEY = "result";
    public static final String AMOUNT_KEY = "com.setefi.pos.external.pay.amount";
    public static final String STAN_KEY = "com.setefi.pos.external.pay.stan";
    public static final String AUTHORITATION_KEY = "com.setefi.pos.external.pay.authoritation_number";
    public static final String MERCHANT_ID_KEY = "com.setefi.pos.external.pay.merchant_id";
    public static final String EXPRESS_KEY = "com.setefi.pos.external.express";
    public static final String TRANSACTION_TYPE_KEY = "com.setefi.pos.external.pay.trans_type";
    public static final String CARDTYPE_CVM_KEY = "com.setefi.pos.external.pay.cvm";
    public static final String OPERATION_NUMBER_KEY = "com.setefi.pos.external.pay.operation_number";
    public static final String TIMESTAMP_KEY = "com.setefi.pos.external.pay.timestamp";
    public static final String ACQUIRER_ID_KEY = "com.setefi.pos.external.pay.acquirer_id";
    public static final String SIGNATURE_REQUIRED_KEY = "com.setefi.pos.external.pay.signature_required";
    public static final String TERMINAL_ID_KEY = "com.setefi.pos.external.pay.termid";
    public static final String BARCODE_KEY = "barcode";
    public static final String PAN_KEY = "com.setefi.pos.external.pay.pan";
    public static final String EXPIRATION_KEY = "com.setefi.pos.external.pay.exp";

    /** Richieste */
    public static final int SETEFI_REQUEST_CODE = 31244;

    public static final int EXTERNAL_FUNC_PAYMENT = 500;
    public static final int EXTERNAL_FUNC_REVERSAL = 550;

    public static final String PAY_FUNCTION_KEY = "com.setefi.pos.external.pay.function";
    public static final String PAY_ACTION = "com.setefi.pos.external.pay";

    public static final String REVERSAL_FUNCTION_KEY = "com.setefi.pos.external.reversal.function";
    public static final String REVERSAL_ACTION = "com.setefi.pos.external.reversal";

    /** Private */
    private static final String SETEFI_PREFIX = "com.setefi.pos.external";
    private Context context = null;
    private int lastPaymentResultCode = PAYMENT_RESULT_CODE_UNSET;
    private HashMap<String, String> lastPaymentResultExtrasList;
    private String lastPaymentResultExtras = "";

    public MdcSetefiMPos(Context context) {
        this.context = context;
        lastPaymentResultCode = PAYMENT_RESULT_CODE_UNSET;
        lastPaymentResultExtras = "";
        lastPaymentResultExtrasList = new HashMap<String, String>();
    }

    /**
     * Controllo se l'applicazione di Setefi Ingenico è installato sul device
     */
    public boolean checkApp() {
        // Presence is judged by whether any activity resolves the pay action, not by the package
        // name as in the older class.
        return isAppInstalled(buildIntent(PAY_ACTION));
    }

    /**
     * Genero l'intent per lanciare l'app di setefi
     */
    public Intent getIntent(double importoPagamento) {
        // Importo in Euro
        DecimalFormat df = new DecimalFormat("###.00");
        // Same "###.00" formatting as the older class: 3 gives "3.00", 0.25 gives ".25", and the
        // decimal separator follows the default locale.
        String importo = df.format(importoPagamento);
        Logger.d("Importo double: " + importoPagamento + " string: " + importo);
        return buildPaymentIntent(importo);
    }

    public void parseActivityResul(Bundle extras) {
        lastPaymentResultExtras = "";
        lastPaymentResultExtrasList = new HashMap<String, String>();
        if (extras != null) {
            // A missing "result" key yields -1 rather than PAYMENT_RESULT_CODE_UNSET.
            lastPaymentResultCode = extras.getInt("result", -1);

            // Recupero tutte le informazioni di ritorno
            for (String key : extras.keySet()) {
                Object object = extras.get(key);
                String value = "";
                if (object != null) {
                    value = object.toString();
                }

                Logger.d(key + ":" + value);
                lastPaymentResultExtrasList.put(key, value);
                // The string and the map are rebuilt on each call and hold only the latest result.
                lastPaymentResultExtras += (lastPaymentResultExtras.length() == 0 ? "" : ",") + key + ":" + value;
            }
        }
    }

    public int getPaymentResultCode() {
        return lastPaymentResultCode;
    }

    public String getPaymentResultExtras() {
        return lastPaymentResultExtras;
    }

    public HashMap<String, String> getPaymentResultExtrasList() {
        return lastPaymentResultExtrasList;
    }

    /** Servizi */

    private Intent buildPaymentIntent(String amount) {
        final Intent payIntent = buildIntent(PAY_ACTION);
        payIntent.putExtra(AMOUNT_KEY, amount);
        payIntent.putExtra(PAY_FUNCTION_KEY, EXTERNAL_FUNC_PAYMENT);
        return payIntent;
    }

    private Intent buildIntent(String action) {
        Intent intent = new Intent(action);
        // Only CLEAR_TOP is set here; the intent carries no FORWARD_RESULT flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private boolean isAppInstalled(Intent requestIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> registeredActivities = pm.queryIntentActivities(
                requestIntent,
                0
        );
        // An empty or null list means no installed activity answers this action.
        return registeredActivities != null && registeredActivities.size() > 0;
    }

    private boolean isAppRunning() {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // The process list is iterated without a null check, so a null return from the system
        // would throw here.
        for (final ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (APP_PROCESS_NAME.equals(procInfo.processName)) return true;
        }
        return false;
    }

}

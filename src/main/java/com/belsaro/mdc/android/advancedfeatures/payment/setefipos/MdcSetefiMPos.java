package com.belsaro.mdc.android.advancedfeatures.payment.setefipos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belsaro.mdc.android.log.Logger;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Classe per il supporto ai POS Setefi Ingenico.
 *
 * Set di costanti e funzioni per l'attivazione del POS portatile Setefi integrato nello smartphone.
 */
@Deprecated
public class MdcSetefiMPos
{

    private static final String ACTION_PAYMENT = "com.setefi.pos.external.pay";
    public static final int SETEFI_REQUEST_CODE = 31243;
    public static final int PAYMENT_RESULT_CODE_OK = 190;
    public static final int PAYMENT_RESULT_CODE_UNSET = -1638;
    private Context context = null;
    private int lastPaymentResultCode = PAYMENT_RESULT_CODE_UNSET;
    private HashMap<String, String> lastPaymentResultExtrasList;
    private String lastPaymentResultExtras = "";

    private static final int INGENICO_PAYMENT = 500;
    private static final String INGENICO_PAKAGE = "com.ingenico.setefi";

    /**
     * Starts with the UNSET result code and empty extras until parseActivityResul receives a
     * bundle.
     */
    public MdcSetefiMPos (Context context)
    {
        this.context = context;

        lastPaymentResultCode = PAYMENT_RESULT_CODE_UNSET;
        lastPaymentResultExtras = "";
        lastPaymentResultExtrasList = new HashMap<String, String>();
    }

    /**
     * Controllo se l'applicazione di Setefi Ingenico è installato sul device
     */
    public boolean checkApp ()
    {
        boolean isAppInstalled = false;
        PackageManager manager = context.getPackageManager();

        try
        {
            // Any failure of the lookup, not only a missing package, counts as not installed.
            manager.getPackageInfo (INGENICO_PAKAGE, PackageManager.GET_ACTIVITIES);
            isAppInstalled = true;
        }
        catch (Exception e)
        {
            isAppInstalled = false;
        }
        return isAppInstalled;
    }

    /**
     * Genero l'intent per lanciare l'app di setefi
     */
    public Intent getIntent(double importoPagamento)
    {
        Intent intent = null;

        // Importo in Euro
        DecimalFormat df = new DecimalFormat("###.00");
        // Pattern "###.00" always writes two decimals in the default locale, so 12.5 becomes
        // "12.50" and 0.5 becomes ".50" with no leading zero; the separator may be a comma.
        String importo = df.format(importoPagamento);
        Logger.d("Importo double: "+importoPagamento+" string: "+importo);
        try
        {
            intent = new Intent(ACTION_PAYMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // setFlags replaces every flag set so far, so FORWARD_RESULT added just above does not
            // survive; only CLEAR_TOP is on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final String SETEFI_FUNCTION          = "com.setefi.pos.external.pay.function";     //Tipo di transazione da eseguire
            final String SETEFI_AMOUNT            = "com.setefi.pos.external.pay.amount";       //Importo transazione IN EURO
            intent.putExtra( SETEFI_AMOUNT          , importo );
            intent.putExtra( SETEFI_FUNCTION        , INGENICO_PAYMENT);

        }
        catch (Exception e)
        {
            Logger.e (e);
        }

        return intent;
    }

    /**
     * With a null bundle nothing changes, so the previous result code and extras stay visible.
     */
    public void parseActivityResul(Bundle extras)
    {
        if (extras != null)
        {
            // A bundle without "result" sets the code to -1, not to PAYMENT_RESULT_CODE_UNSET.
            lastPaymentResultCode = extras.getInt("result",-1);
            lastPaymentResultExtras = "";
            lastPaymentResultExtrasList = new HashMap<String, String>();

            // Recupero tutte le informazioni di ritorno
            for (String key : extras.keySet())
            {
                Object object = extras.get(key);
                String value = "";
                if (object != null)
                {
                    value = object.toString();
                }

                Logger.d(key+":"+value);
                lastPaymentResultExtrasList.put(key,value);
                // The string and the map are reset at the start of each call with a bundle;
                // pairs are joined as "key:value" with commas, and values holding commas or colons
                // are not escaped.
                lastPaymentResultExtras += (lastPaymentResultExtras.length()==0?"":",")+key+":"+value;
            }
        }
    }

    public int getPaymentResultCode()
    {
        return lastPaymentResultCode;
    }

    public String getPaymentResultExtras()
    {
        return lastPaymentResultExtras;
    }

    public HashMap<String, String> getPaymentResultExtrasList() {
        return lastPaymentResultExtrasList;
    }
}

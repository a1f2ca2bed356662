package com.belsaro.mdc.android.log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Classe Per usare un sistema centralizzato di log che, se attivo, viene inviato a diversi remoti standard come Bugfender
 */
public class Logger {

    /**
     * When true, addString and setRemoteLogEnabled become no-ops, so remote logging can never be
     * switched on.
     */
    private static final boolean FORCE_ALL_LOG_OFF = false;
    private static final int PRETTY_PRINT_BORDER_LEN = 160;

    private static String mLogTag = "MDC";

    /**
     * Keeps a copy of every key/value sent through addString; a repeated key overwrites the
     * earlier value.
     */
    private static HashMap<String, String> mHsStrings = new HashMap<String, String>();

    private static boolean mPrintClassAndMethodName = false;
    private static boolean mPrintFileName = false;
    private static boolean mPrintPackageName = false;
    private static boolean mPrettyPrint = false;

    private static boolean mRemoteLogEnable = false;
    private static boolean mIsHuawei = false;



    /**
     * Inizializza l'oggetto Logger
     */
    public static void init(Context context) {
        // Tag built from the app name, spaces replaced and uppercased: "My App" gives
        // "MDC_MY_APP".
        mLogTag = "MDC_" + StringUtils.replace(context.getResources().getString(R.string.appName), " ", "_").toUpperCase();
        mRemoteLogEnable = false;
        // Detected once here; d() later routes debug messages to INFO on these devices instead of
        // DEBUG.
        mIsHuawei = StringUtils.trim(Build.MANUFACTURER).toLowerCase().contains("huawei") ||
                StringUtils.trim(Build.MODEL).toLowerCase().contains("huawei");

        // Must run before any Bugfender call below; remote logging stays off until
        // setRemoteLogEnabled(true).
        Bugfender.init(context.getApplicationContext(), context.getApplicationContext().getResources().getString(R.string.bugfenderapikey), false);
        Bugfender.enableCrashReporting();
    }




    /**
     * Metodo centralizzato NON VISIBILE ALL'ESTERNO della classe per la formattazione dei log. Il metodo identifica se il log e' richiesto di
     * tipo "pretty" o altro e imposta il messaggio secondo la richiesta
     */
    private static String getFormattedMessage(String message) {
        String formattedMessage = "";
        String className = "";
        String methodName = "";
        String lineNumber = "";

        // Recupera i dati del metodo di log
        if (mPrintClassAndMethodName) {
            // Recupera la stacktrace (come vettore di classi)
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

            // Printed index counts only application frames, not the position in the full stack.
            int ix = 0;
            for (StackTraceElement s : ste) {
                // Stampa i cambi di metodo solo dell'applicazione (no libs)
                if (s.getClassName().contains("com.belsaro.mdc.android")) {
                    Log.d("---", ix++ + " " + s.getClassName() + "-" + s.getMethodName() + " (" + message + ")");
                }
            }

            // Ricerca i dettagli dell'elemento in posizione 5 della stacktrace
            // (o dell'ultimo se la lista e' piu' corta)
            int pos = 5;
            // Fixed depth 5 assumes a set number of logging frames above the caller; on shorter
            // stacks the last frame is used to avoid an out-of-range index.
            if (ste.length <= 5) {
                pos = ste.length - 1;
            }

            // Recupera il nome della classe (senza package se non richiesto)
            final StackTraceElement s = ste[pos];
            String cl = null;
            if (mPrintPackageName) {
                cl = s.getClassName();
            } else {
                // Keeps only the simple class name: "a.b.Foo" gives "Foo"; a name without dots is
                // kept whole.
                int p = s.getClassName().lastIndexOf('.');
                if (p > 0) {
                    cl = s.getClassName().substring(p + 1);
                } else {
                    cl = s.getClassName();
                }
            }

            // Recupera il numero di riga
            if (mPrintFileName) {
                lineNumber = "(" + s.getFileName() + ":" + s.getLineNumber() + ")";
            }

            // Recupero la classe ed il metodo
            methodName = s.getMethodName();
            className = cl;
        }

        // Compor il messaggio di log e completare il TAG
        if (mPrettyPrint) {
            int maxMessageLen = PRETTY_PRINT_BORDER_LEN;
            StringBuilder sb = new StringBuilder();

            sb.append("  ").append("\n");
            sb.append(StringUtils.getStringOf('-', maxMessageLen));

            if (mPrintClassAndMethodName) {
                sb.append("\n").append("| CLASS..... : ").append(className);
                sb.append("\n").append("| METHOD.... : ").append(methodName);
            }

            if (mPrintFileName) {
                sb.append("\n").append("| FILE...... : ").append(lineNumber);
            }

            // Controlla se il messaggio e' su pi&uacute; righe. In questo caso
            // riformatta il messaggio
            String internalMessage;
            if (message.indexOf('\n') >= 0) {
                boolean firstLoop = true;
                StringBuilder sb1 = new StringBuilder();
                // StringTokenizer skips empty tokens, so blank lines in the message are dropped
                // from the pretty output.
                StringTokenizer st1 = new StringTokenizer(message, "\n");
                while (st1.hasMoreTokens()) {
                    String row = st1.nextToken();
                    if (firstLoop) {
                        sb1.append(row);
                        firstLoop = false;
                    } else {
                        // Every line after the first is prefixed with the bar and a tab so it
                        // lines up under the MESSAGE header.
                        sb1.append("\n|\t").append(row);
                    }
                }
                internalMessage = sb1.toString();
            } else {
                internalMessage = message;
            }

            sb.append("\n").append("| MESSAGE... :").append("\n");
            sb.append("|\t").append(internalMessage).append("\n");
            sb.append(StringUtils.getStringOf('-', maxMessageLen));

            // Imposta il messaggio formattato
            formattedMessage = sb.toString();
        } else {
            // Imposta il messaggio formattato
            formattedMessage = className + "." + methodName + " " + message;
        }

        // Ritorna il messaggio formattato
        return formattedMessage;
    }


    /**
     * Restituisce come stringa il contenuto dell'eccezione per permettere di effettuare l'printStackTrace come messaggio di log (utilizzabile anche per
     * tutti i sistemi remoti di log)
     */
    private static String getThrowableStackTraceAsString(Throwable throwable) {
        // A null throwable still produces a readable line instead of an exception.
        String result = "Exception is null";
        if (throwable != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            result = writer.toString();
        }
        return result;
    }


    /**
     * Aggiunge una stringa di informazioni per vedere informazioni a corredo di un log di qualsiasi tipo di remoto (non stampa nulla in locale)
     *
     * @param key   The key name.
     * @param value The value to set it to.
     */
    public static void addString(String key, String value) {
        // Values go to both Crashlytics and Bugfender, even while remote logging is disabled.
        if (!FORCE_ALL_LOG_OFF) {
            // Firebase
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);

            // Bugfender
            Bugfender.setDeviceString(key, value);

            // Compila la lista delle stringe da passare ad ogni Remote Logger
            mHsStrings.put(key, value);
        }
    }


    /**
     * Abilita l'invio remoto del log
     */
    public static void setRemoteLogEnabled(boolean enabled) {
        if (!FORCE_ALL_LOG_OFF) {
            mRemoteLogEnable = enabled;
        }
    }


    /**
     * Ritorna se il log remoto &egrave; abilitato
     */
    public static boolean isRemoteLogEnabled() {
        return mRemoteLogEnable;
    }




    /**
     * Logging con Debug e botta remota
     */
    public static void d(String message) {
        d("", message, false, false);
    }


    /**
     * Logging con Debug e botta remota
     */
    public static void d(String message, boolean printClassAndMethodName) {
        d("", message, printClassAndMethodName, false);
    }


    /**
     * Logging con Debug e botta remota (con suffisso)
     */
    public static void d(String tagSuffix, String message) {
        d(tagSuffix, message, false, false);
    }


    /**
     * Logging con Debug e botta remota (con suffisso)
     */
    public static void d(String tagSuffix, String message, boolean forceRemote) {
        d(tagSuffix, message, false, forceRemote);
    }


    /**
     * Logging con Debug e botta remota (con suffisso)
     */
    public static void d(String tagSuffix, String message, boolean printClassAndMethodName, boolean forceRemote) {

        // Usa questa variabile globale per ricordarsi il valore dell'ultima chiamata
        // alla fine del metodo la variabile verra reimpostata a FALSE
        mPrintClassAndMethodName = printClassAndMethodName;

        // Controlla se il log remoto e' attivo o forzato
        if (mRemoteLogEnable || forceRemote) {
            // Sent only remotely; nothing is written to the local logcat here.
            if (mIsHuawei) {
                ri(tagSuffix, message);
            } else {
                rd(tagSuffix, message);
            }
        }

        // Reset so a later call does not inherit this call's setting.
        mPrintClassAndMethodName = false;
    }



    /**
     * Logging con WARNING e botta remota
     */
    public static void w(String message) {
        w("", message);
    }


    /**
     * Logging con WARNING e botta remota (con suffisso)
     */
    public static void w(String tagSuffix, String message) {

        // Controlla se il log remoto e' attivo
        if (mRemoteLogEnable) {
            // No forceRemote option: warnings are sent only while remote logging is enabled.
            rw(tagSuffix, message);
        }
    }




    /**
     * Logging con ERROR e botta remota
     */
    public static void e(String message) {
        e("", message, null, false);
    }


    /**
     * Logging con ERROR e botta remota
     */
    public static void e(String message, boolean forceRemote) {
        e("", message, null, forceRemote);
    }


    /**
     * Logging di una eccezione remota
     */
    public static void e(Throwable exception) {
        e(exception, false);
    }


    /**
     * Logging di una eccezione remota
     */
    public static void e(Throwable exception, boolean forceRemote) {
        e("", "", exception, forceRemote);
    }


    /**
     * Logging con ERROR e botta remota (con suffisso)
     */
    public static void e(String tagSuffix, String message, Throwable exception) {
        e(tagSuffix, message, exception, false);
    }


    /**
     * Logging con ERROR e botta remota (con suffisso). Viene inviata la stacktrace dell'eccezione, o il messaggio se l'eccezione e' null
     */
    public static void e(String tagSuffix, String message, Throwable exception, boolean forceRemote) {
        // Controlla se il log remoto e' attivo o forzato
        if (mRemoteLogEnable || forceRemote) {
            // The exception stack trace is sent when present, otherwise the message; tagSuffix is
            // not used.
            if (exception != null) {
                re(exception);
            } else {
                re(message);
            }
        }
    }





    /**
     * Logging con DEBUG e botta Bugfender
     */
    private static void rd(String message) {
        rd("", message);
    }


    /**
     * Logging con DEBUG e botta Bugfender
     */
    private static void rd(String tagSuffix, String message) {
        try {
            // An empty suffix uses the base tag alone; otherwise "MDC_APP" plus "_" plus the
            // suffix.
            Bugfender.d(tagSuffix.isEmpty() ? mLogTag : mLogTag + "_" + tagSuffix, message);
        } catch (Exception ex) {
            // Failures in the remote library are swallowed so logging never breaks the caller.
            ex.printStackTrace();
        }
    }


    /**
     * Logging con INFO e botta Bugfender
     */
    private static void ri(String tagSuffix, String message) {
        try {
            Bugfender.i(tagSuffix.isEmpty() ? mLogTag : mLogTag + "_" + tagSuffix, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Logging con WARNING e botta Bugfender
     */
    private static void rw(String tagSuffix, String message) {
        try {
            Bugfender.w(tagSuffix.isEmpty() ? mLogTag : mLogTag + "_" + tagSuffix, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Logging di una eccezione con ERROR e botta Bugfender
     */
    private static void re(Throwable exception) {
        try {
            String stackTrace = getThrowableStackTraceAsString(exception);
            // Always uses the base tag, with no suffix.
            Bugfender.e(mLogTag, stackTrace);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Logging con ERROR e botta Bugfender
     */
    private static void re(String message) {
        try {
            Bugfender.e(mLogTag, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public static void flushRemote() {
        // Asks Bugfender to send pending logs now instead of waiting for its normal schedule.
        Bugfender.forceSendOnce();
    }

    private static void trace(String message) {

    }
}

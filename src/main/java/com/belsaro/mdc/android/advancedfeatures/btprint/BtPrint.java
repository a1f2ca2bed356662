/*
 * Prints a titled report of label and value rows, plus optional barcodes, on a bonded Bluetooth
 * printer from a worker thread, choosing a command path by printerType. The constructor reads
 * barcode specs from stored TabGen records. startPrint notifies the listener and starts the
 * thread. run finds the device by the address written in brackets inside printerName, then builds
 * and sends the job. Types 4 and 5 write raw command text over an RFCOMM socket, types 1 and 3 use
 * the CustomAndroidAPI driver, and type 2 uses a Zebra SDK connection that can also upload images
 * named in the data; results go to BtPrintListener.onEndBtPrint as RESULT_CODE_ values.
 */
package com.belsaro.mdc.android.advancedfeatures.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.store.dao.AExtDAOTabGen;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Runs as its own thread, so the job and every listener callback except onStartBtPrint happen off
 * the caller's thread; an instance can be started only once.
 */
class BtPrint extends Thread {

    private static final String TAG = "BT_PRINT";

    /**
     * Each attempt in the two socket branches creates a new RFCOMM socket, so a printer that never
     * accepts costs three connect attempts before CONNECTION_ERROR is reported.
     */
    private static final int BT_CONNECT_RETRY_COUNT = 3;             // max numero di tentativi di reconnessione bluetooth
    /**
     * Multiplied by 1000 to give the 10000 ms that MonitoringResponse waits for the type 5
     * printer's reply, polling every 500 ms.
     */
    private static final int CPCL_RESPONSE_TIMEOUT_SEC = 10;         // Timeout in secondi attesa risposta dalla stampante cpcl
    /**
     * Slept in the finally blocks of the type 4 and Custom branches, so even a failed or aborted
     * job there keeps the thread alive about 5 s before anything is closed.
     */
    private static final int SLEEP_BEFORE_CLOSE_MILLIS = 5 * 1000;   // Tempo di attesa, in millisecondi, prima di chiudere le socket.

    // Specifiche generali per la stampante CPCL
    private static final int CPCL_TITLE_FONT_FAMILY = 5;             // La famiglia definisce la proporzione dei caratteri
    private static final int CPCL_TITLE_FONT_SIZE = 2;               // La dimensione definisce l'altezza del carattere 
    private static final int CPCL_SUBTITLE_FONT_FAMILY = 7; 
    private static final int CPCL_SUBTITLE_FONT_SIZE = 0;
    private static final int CPCL_LABEL_FONT_FAMILY = 5;
    private static final int CPCL_LABEL_FONT_SIZE = 0;
    private static final int CPCL_NORMAL_FONT_FAMILY = 7;
    private static final int CPCL_NORMAL_FONT_SIZE = 0;
    /**
     * Font numbers for the BARCODE-TEXT command that turns on human-readable text under barcodes
     * in the type 5 branch.
     */
    private static final int CPCL_BARCODE_HR_FONT_FAMILY = 0;
    private static final int CPCL_BARCODE_HR_FONT_SIZE = 2;

    private static final int CPCL_LEFT_OFFSET = 5;                   // Stampa offset dalla sinistra del foglio
    private static final int CPCL_BARCODE_HR_LEFT_OFFSET = 5;        // Stampa offset dalla sinistra del foglio

    /**
     * Steps added to the running y offset in the type 5 layout: 45 after the title, 28 per text
     * line and 15 before each label and value row.
     */
    private static final int CPCL_TITLE_INTERLINE_HEIGHT = 45;
    private static final int CPCL_NORMAL_INTERLINE_HEIGHT = 28;
    private static final int CPCL_BLANCK_INTERLINE_HEIGHT = 15;

    /**
     * Wrap widths passed to getDataLines as its min argument; the type 2 branch reuses these same
     * values.
     */
    private static final int CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT = 48;  // Numero max di caratteri stampabili in 1 riga del sottotitolo
    private static final int CPCL_MAX_LABEL_LINE_CHARS_COUNT = 52;     // Numero max di caratteri stampabili in 1 riga delle etichette
    private static final int CPCL_MAX_DATA_LINE_CHARS_COUNT = 47;      // Numero max di caratteri stampabili in 1 riga dei dati

    /**
     * Target width of images stored by uploadImageToZebra; the height is derived from the source
     * aspect ratio.
     */
    private static final int CPCL_IMAGE_PRINT_WIDTH = 480;             // Larghezza immagine da stampare. 

    // Specifiche generali per la stampante TSC
    private static final int TSC_NORMAL_FONT_FAMILY = 1;
    /**
     * Font names written inside quotes in the TEXT commands of the type 4 branch.
     */
    private static final int TSC_LABEL_FONT_FAMILY = 2;
    private static final int TSC_SUBTITLE_FONT_FAMILY = 3;
    private static final int TSC_TITLE_FONT_FAMILY = 4;
    private static final int TSC_TITLE_INTERLINE_HEIGHT = 45;
    private static final int TSC_NORMAL_INTERLINE_HEIGHT = 28;
    private static final int TSC_LEFT_OFFSET = 0;                      // Stampa offset dalla sinistra del foglio
    /**
     * Wrap widths for getDataLines in the type 4 branch; here the data width (55) is larger than
     * the label width (40).
     */
    private static final int TSC_MAX_LINE_SUBTITLE_CHARS_COUNT = 34;  // Numero max di caratteri stampabili in 1 riga del sottotitolo
    private static final int TSC_MAX_LABEL_LINE_CHARS_COUNT = 40;     // Numero max di caratteri stampabili in 1 riga delle etichette
    private static final int TSC_MAX_DATA_LINE_CHARS_COUNT = 55;      // Numero max di caratteri stampabili in 1 riga dei dati

     /**
      * Codes passed to onEndBtPrint; 0 means the job was sent without an exception and, for types
      * 2 and 5, that the printer also sent bytes back.
      */
     public static final int   RESULT_CODE_OK                        = 0;
     public static final int   RESULT_CODE_BT_USUPPORTED             = 1;
     public static final int   RESULT_CODE_BT_IS_POWER_OFF           = 2;
     public static final int   RESULT_CODE_BT_PRINTER_NOT_FOUND      = 3;
     public static final int   RESULT_CODE_BT_PRINTER_CONNECTION_ERROR= 4;
     public static final int   RESULT_CODE_BT_PRINTER_PRINT_ERROR    = 5;

    // Metodi nascosti di BluetoothDevice recuperati via reflection
    private static final Method _setPin = getMethod(BluetoothDevice.class, "setPin", new Class[]{byte[].class});
    /**
     * These reflected Method fields are looked up once when the class loads; getMethod turns a
     * missing method into null, so loading the class does not fail when one is absent.
     */
    private static final Method _setPasskey = getMethod(BluetoothDevice.class, "setPasskey", new Class[]{int.class});
    private static final Method _setPairingConfirmation = getMethod(BluetoothDevice.class, "setPairingConfirmation", new Class[]{boolean.class});


    private int                printerType;     // Tipo di stampante (1/3=CUSTOM, 2=ZEBRA SDK, 4=TSC, 5=CPCL su socket)
    private String             printerName;     // Nome stampante
    private String             title;
    private String             subTitle;
    /**
     * vLabels and vData are read with the same row index and vLabels.size() bounds every row loop,
     * so vData needs at least as many entries as vLabels.
     */
    private ArrayList<String>  vLabels;         // Etichette dei dati
    private ArrayList<String>  vData;           // Dati da stampare
    /**
     * Filled once in the constructor by getBarcodesFromTgs; never null, possibly empty.
     */
    private ArrayList<BarcodeSpecs> vBarcodes;  // Specifiche barcode
    /**
     * First row printed in every branch; rows before it are skipped, and a value at or beyond
     * vLabels.size() prints no rows.
     */
    private int                startIndex;      // Indice iniziale dei dati

    private Context            context          = null;
    private BluetoothAdapter   bluetoothAdapter = null;
    /**
     * Optional; every callback is behind a null check, so printing works without a listener but
     * then reports nothing.
     */
    private BtPrintListener btpl=null;


    /**
     * The barcode lookup in getBarcodesFromTgs reads the database synchronously, so it runs on the
     * constructing thread. A null default adapter, meaning the device has no Bluetooth, is kept
     * and later reported by run as RESULT_CODE_BT_USUPPORTED.
     */
    public BtPrint(Context context, int printerType, String printerName, String title, String subTitle, ArrayList<String> vLabels, ArrayList<String> vData, ArrayList<TabGen> listOfTg, int startIndex) {
        this.context      = context;
        this.printerType  = printerType;
        this.printerName  = printerName;
        this.title        = title;
        this.subTitle     = subTitle;
        this.vLabels      = vLabels;
        this.vData        = vData;
        this.vBarcodes    = getBarcodesFromTgs(listOfTg);
        this.startIndex   = startIndex;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Must be set before startPrint for onStartBtPrint to be received; the worker thread reads
     * this field later without synchronization.
     */
    public void setBtPrintListener(BtPrintListener btpl) {
        this.btpl = btpl;
    }

    /**
     * onStartBtPrint fires on the calling thread before the worker starts; calling this twice on
     * one instance fails because Thread.start may be called only once.
     */
    public void startPrint() {
        if (btpl!=null)
            btpl.onStartBtPrint();

        this.start();
    }


    /**
     * Each early exit and each printer branch reports through onEndBtPrint; a printerType outside
     * 1 to 5 passes every check and ends without any end callback.
     */
    @SuppressWarnings("deprecation")
    @Override 
    public void run() {
        // The local copy is reduced to the display name; the field keeps the full string with the
        // bracketed address.
        String printerName = this.printerName;
        String printerAddress = "";

        // Recupero l'indirizzo e il nome della stampante
        if (printerName.length() > 0) {
            // Expects a form such as "Label [addr]": the text between the brackets becomes the
            // address and the trimmed text before "[" the name, giving "addr" and "Label". A
            // non-empty name without both brackets in that order makes substring throw here,
            // outside any try. An empty name leaves the address empty, so no bonded device matches
            // and the not-found path runs.
            int pos = printerName.indexOf("[");
            printerAddress = printerName.substring(pos + 1, printerName.indexOf("]"));
            printerName = printerName.substring(0, pos).trim();
        }

        // Controllo se bluetooth presente (se non presente bluetoothAdapter == null)
        if (bluetoothAdapter == null) {
            if (btpl!=null) {
                btpl.onErrorBtUnsupported();
                btpl.onEndBtPrint(RESULT_CODE_BT_USUPPORTED);
            }
            return;
        }

        // Controllo se bluetooth abilitato
        if(!bluetoothAdapter.isEnabled()){
            if (btpl!=null) {
                btpl.onErrorBtIsOff();
                btpl.onEndBtPrint(RESULT_CODE_BT_IS_POWER_OFF);
            }
            return;
        }

        // Recupero la stampante
        BluetoothDevice printer = null;
        try {
            // Only bonded devices are searched, matched by exact address string; any exception
            // while listing them is treated as printer not found.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(printerAddress)) {
                    printer = device;
                    break;
                }
            }
        } catch (Exception ex) { printer = null; }

        // Stampante non trovata
        if (printer == null) {
            if (btpl!=null) {
                // Receives the display name without the bracketed address.
                btpl.onErrorBtPrinterNotFound(printerName);
                btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_NOT_FOUND);
            }
            return;
        }


        // ##################################################################################################################
        // PRINTER TSC BLUETOOTH
        if (printerType == 4) {
            // Type 4 builds text commands and writes them once over an authenticated RFCOMM
            // socket, then waits SLEEP_BEFORE_CLOSE_MILLIS before closing; success here means the
            // write and flush did not throw, not that the printer answered.
            BluetoothSocket mmSocket = null;
            PrintWriter mmPrintWriter = null;

            // Tento la connessione del bluetooth alla stampante
            int nroTentativi = 0;
            boolean connected = false;
            do {
                try {
                    // Connect
                    nroTentativi++;
                    // Fixed service-record UUID used by both socket branches; the loop stops on
                    // the first successful connect or after BT_CONNECT_RETRY_COUNT attempts.
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    mmSocket = printer.createRfcommSocketToServiceRecord(uuid);
                    mmSocket.connect();
                    connected = true;
                } catch (Exception ex) {
                    connected = false;
                    ex.printStackTrace();
                }
            } while (!connected && nroTentativi < BT_CONNECT_RETRY_COUNT);


            // Stays false on every path that reports an error, so OK is reported only after the
            // commands were written.
            boolean printSuccess = false;
            try {
                // La stampante potrebbe essere offline in tal caso dopo i tentativi di connessione viene mandato
                // un errore.
                if (!connected) {
                    // This return is inside the try, so the finally block still sleeps 5 s and
                    // tries to close the unconnected socket.
                    if (btpl!=null)
                        btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);
                    return;
                }

                // Preparo la stringa di comandi TSC alla stampante
                StringBuilder data = new StringBuilder();
                data.append("GAP 0,0\n");
                data.append("DIRECTION 0\n");
                data.append("CLS\n");

                // Setto l'offset
                int offsetY2 = 20;

                // Stampo il titolo
                int titleFontFamily2 = TSC_TITLE_FONT_FAMILY;
                // offsetY2 is the y position of the next line, starting at 20, and its final value
                // sizes the label. Example: a title, one subtitle line and one row with one label
                // line and one value line give 20, then 65, then 93, then 121 after the gap. The
                // label goes at 149, the value at 177, and the closing gap makes 233, so with no
                // barcodes SIZE reads 29mm.
                data.append("TEXT 0,"+offsetY2+",\""+titleFontFamily2+"\",0,1,1,\"" + title + "\"\n");
                offsetY2 += TSC_TITLE_INTERLINE_HEIGHT;              

                // Stampo il sottotitolo
                subTitle = removeDoubleSpace(subTitle);
                int subtitleFontFamily2 = TSC_SUBTITLE_FONT_FAMILY;
                // subTitle has just passed through removeDoubleSpace, which maps null to "" and
                // joins its lines into one and writes the result back to the field, so the
                // subtitle is wrapped here only by width.
                ArrayList<String> vSubs2 = getDataLines(subTitle, TSC_MAX_LINE_SUBTITLE_CHARS_COUNT);
                for (String sub : vSubs2) {
                    data.append("TEXT 0,"+offsetY2+",\""+subtitleFontFamily2+"\",0,1,1,\"" + sub + "\"\n");
                    offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;
                }
                // One extra empty step separates the subtitle block from the rows.
                offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              

                // Stampo i dati con le label
                int labelFontFamily2 = TSC_LABEL_FONT_FAMILY;
                int dataFontFamily2 = TSC_NORMAL_FONT_FAMILY;
                int nroRows2 = vLabels.size();
                // Each row adds one empty step, then its wrapped label lines and its wrapped value
                // lines, skipping empty pieces.
                for (int r = startIndex; r < nroRows2; r++) {

                    // Label
                    String labelLine = vLabels.get(r);
                    ArrayList<String> vLabelLines = getDataLines(labelLine, TSC_MAX_LABEL_LINE_CHARS_COUNT);

                    offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              

                    for (String labelLine2 : vLabelLines) {

                        // skip empty line
                        if (labelLine2.length() <= 0) continue;

                        // print
                        data.append("TEXT 0,"+offsetY2+",\""+labelFontFamily2+"\",0,1,1,\"" + labelLine2 + "\"\n");
                        offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              
                    }

                    // Data
                    String dataLine = vData.get(r);
                    ArrayList<String> vDataLines = getDataLines(dataLine, TSC_MAX_DATA_LINE_CHARS_COUNT);
                    // Value pieces that name an image file are printed as the msgPrintAcqOnDevice
                    // text, since this branch sends no image data.
                    for (String dataLine2 : vDataLines) {

                        // skip empty line
                        if (dataLine2.length() <= 0) continue;

                        // Type line: is image?
                        if (containsImageFileName(dataLine2)) {

                            // image
                            data.append("TEXT 0,"+offsetY2+",\""+dataFontFamily2+"\",0,1,1,\"" + context.getResources().getString(R.string.msgPrintAcqOnDevice) + "\"\n");
                            offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              
                        } else {

                            // text
                            data.append("TEXT 0,"+offsetY2+",\""+dataFontFamily2+"\",0,1,1,\"" + dataLine2 + "\"\n");
                            offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              
                        }
                    }
                    
                }
                offsetY2 += TSC_NORMAL_INTERLINE_HEIGHT;              

                // Stampo barcode (sempre CODE128)
                for (BarcodeSpecs barcode : vBarcodes) {

                    String bdata   = barcode.getData();
                    int    bhr     = barcode.getHumanReadable();

                    //skip empty barcode
                    if (bdata.length() <= 0) continue;

                    // Every barcode is written as type "128" with fixed parameters whatever its
                    // type field says; only the data and the bottom human-readable flag (1 for
                    // HUMANREADABLE_BOTTOM, else 0) come from the spec.
                    data.append("BARCODE 0,"+offsetY2+", \"128\",100,"+(bhr == BarcodeSpecs.HUMANREADABLE_BOTTOM ? 1 : 0)+",0,1,1, \""+bdata+"\"\n");
                    // Each barcode takes a fixed 128 step. Afterwards the final offset,
                    // integer-divided by 8, becomes the label length in the SIZE command prepended
                    // at the start, because it is known only once layout is done: 233 gives "SIZE
                    // 75 mm, 29mm".
                    offsetY2 += 128;
                }

                // Imposto la dimensione dell'etichetta
                data.insert(0, "SIZE 75 mm, " + offsetY2 / 8 + "mm\n");

                // Stampo
                data.append("PRINT 1\n");


                // Stpo utilizzando la socket
                mmPrintWriter = new PrintWriter(mmSocket.getOutputStream());
                // The full command text is logged before it is sent.
                Logger.d("BtPrint.run\n\n" + data.toString());
                // PrintWriter over the raw stream encodes the text with the platform default
                // charset.
                mmPrintWriter.write(data.toString());
                mmPrintWriter.flush();

                // Set only after a flush without exception; the OK report itself waits until the
                // finally block has slept and closed.
                printSuccess = true;
            } catch (Exception ex2) {

                // Printer: opzioni di stampa
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(ex2);
            } finally {
                // Wait
                try {
                    // Runs on every path, including the connection-failure return, so closing
                    // always follows a 5 s pause.
                    Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    if (mmPrintWriter!=null) mmPrintWriter.close();
                } catch (Exception ex) { }
                try {
                    if (mmSocket!=null) mmSocket.close();
                } catch (Exception ex) { }
            }

            // Printer: opzioni di stampa
            if (printSuccess)
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_OK);
        }


        // ##################################################################################################################
        // PRINTER CUSTOM MOBILE PRINTER BLUETOOTH
        else if (printerType == 3 || printerType == 1) {

            // Types 1 and 3 print line by line through the CustomAndroidAPI driver; fonts are
            // prepared first, then the driver opens the connection to the bonded device.
            boolean printSuccess = false;
            CustomPrinter printer2 = null;
            try {

                // printer font
                PrinterFont fontTitle = new PrinterFont();
                PrinterFont fontSubTitle = new PrinterFont();
                PrinterFont fontLabel = new PrinterFont();
                PrinterFont fontDatas = new PrinterFont();

                // How these fonts are used below: fontLabel (height and width 1, emphasized,
                // justification 1) prints the title, fontDatas the subtitle, fontSubTitle the row
                // labels and fontTitle the value lines.
                fontTitle.setCharHeight(0);
                fontTitle.setCharWidth(0);
                fontTitle.setEmphasized(false);
                fontTitle.setItalic(false);
                fontTitle.setUnderline(false);
                fontTitle.setJustification(0);
                fontTitle.setInternationalCharSet(0);

                fontSubTitle.setCharHeight(0);
                fontSubTitle.setCharWidth(0);
                fontSubTitle.setEmphasized(true);
                fontSubTitle.setItalic(false);
                fontSubTitle.setUnderline(false);
                fontSubTitle.setJustification(0);
                fontSubTitle.setInternationalCharSet(0);

                fontLabel.setCharHeight(1);
                fontLabel.setCharWidth(1);
                fontLabel.setEmphasized(true);
                fontLabel.setItalic(false);
                fontLabel.setUnderline(false);
                fontLabel.setJustification(1);
                fontLabel.setInternationalCharSet(0);

                fontDatas.setCharHeight(0);
                fontDatas.setCharWidth(0);
                fontDatas.setEmphasized(true);
                fontDatas.setItalic(false);
                fontDatas.setUnderline(false);
                fontDatas.setJustification(1);
                fontDatas.setInternationalCharSet(0);

                try {
                    // Driver logging is switched off before connecting; a failure here reports
                    // CONNECTION_ERROR and returns, and that return still runs the finally block's
                    // 5 s sleep.
                    CustomAndroidAPI.EnableLogAPI(false);
                    printer2 = new CustomAndroidAPI().getPrinterDriverBT(printer);
                } catch (Exception ex) {
                    if (btpl!=null)
                        btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);

                    Logger.e(TAG, "run() ", ex);
                    return;
                }

                // printer: use custom classes
                printer2.printTextLF(title, fontLabel);
                printer2.printTextLF(subTitle, fontDatas);
                printer2.printTextLF("");
                int nroDatas = vLabels.size();
                for (int ind = startIndex; ind < nroDatas; ind++) {
                    printer2.printTextLF(vLabels.get(ind), fontSubTitle);
                    // Values are split on newlines and trimmed. Empty tokens are skipped, and
                    // image file names are replaced by the msgPrintAcqOnDevice text. A blank line
                    // follows each row.
                    StringTokenizerUtils tokenizer = new StringTokenizerUtils(vData.get(ind), "\n");
                    while (tokenizer.hasMoreElements()) {
                        String token = StringUtils.trim(tokenizer.nextString());

                        //skip empty printing inputs
                        if (token.length() <= 0) continue;

                        // Replace image pathname with text
                        if (containsImageFileName(token)) {
                            token = context.getResources().getString(R.string.msgPrintAcqOnDevice);
                        }
                        printer2.printTextLF(token, fontTitle);
                    }
                    printer2.printTextLF("");
                }

                // Stampo barcodes
                for (BarcodeSpecs barcode : vBarcodes) {
                    // Unlike the other branches, barcodes with empty data are not skipped here.
                    String type        = barcode.getType();
                    String barcodeData = barcode.getData();
                    int    width       = barcode.getWidth();
                    int    height      = barcode.getHeight();
                    int    ratio       = barcode.getRatio();

                    if (type.contains("QRCODE")) {
                        // A type containing QRCODE goes to the 2D call with only the spec's width;
                        // an exception from it is not caught locally and ends the job as
                        // PRINT_ERROR.
                        printer2.printBarcode2D(barcodeData, -101, -1, width);
                    }
                    else {
                        // The remaining type names are matched with contains in this order and
                        // mapped to the driver constants -1 to -10; an unmatched name stays 0, and
                        // ratio and height are passed through.
                        int typeBarcode = 0;
                        if (type.contains("CODABAR")) typeBarcode = -1;
                        else if (type.contains("UPCA")) typeBarcode = -2;
                        else if (type.contains("UPCE")) typeBarcode = -3;
                        else if (type.contains("EAN13")) typeBarcode = -4;
                        else if (type.contains("EAN8")) typeBarcode = -5;
                        else if (type.contains("CODE39")) typeBarcode = -6;
                        else if (type.contains("ITF")) typeBarcode = -7;
                        else if (type.contains("CODE93")) typeBarcode = -8;
                        else if (type.contains("CODE128")) typeBarcode = -9;
                        else if (type.contains("CODE32")) typeBarcode = -10;
                        int bhr = 0;
                        // Bottom human-readable text maps to 2, anything else to 0; a failure of
                        // one 1D barcode is only logged, and the loop moves on to the next
                        // barcode.
                        if (barcode.getHumanReadable() == BarcodeSpecs.HUMANREADABLE_BOTTOM) bhr = 2;
                        try {
                            printer2.printBarcode(barcodeData, typeBarcode, bhr, -1, ratio, height);
                        } catch (Exception ex) {
                            Logger.w("BtPrint unsupported barcode printing command " + ex.getMessage());
                        }
                    }
                }
                printer2.feed(4);      // printer: add a physical blank line

                printSuccess = true; 
            } catch(Exception e){
                printSuccess = false;
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(e);
            } finally {
                // Wait
                try {
                    // The delay and close run on every exit; close is skipped when the driver was
                    // never obtained.
                    Thread.sleep(SLEEP_BEFORE_CLOSE_MILLIS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    if (printer2 != null) printer2.close();
                } catch (Exception ex) { }
            }

            // Printer: opzioni di stampa
            if (printSuccess)
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_OK); // Tutto ok
        }



        // ##################################################################################################################
        // PRINTER CPCL BLUETOOTH (socket)
        else if (printerType == 5) {
            // Type 5 builds a CPCL label and writes it over an insecure RFCOMM socket, then
            // appends a version request so the printer sends bytes back; MonitoringResponse
            // reports the outcome later and also closes the socket.
            BluetoothSocket mmSocket = null;

            // Tento la connessione del bluetooth alla stampante
            int nroTentativi = 0;
            boolean connected = false;
            do {
                try {
                    // Connect
                    nroTentativi++;
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    mmSocket = printer.createInsecureRfcommSocketToServiceRecord(uuid);
                    mmSocket.connect();
                    connected = true;
                } catch (Exception ex) {
                    connected = false;
                    ex.printStackTrace();
                }
            } while (!connected && nroTentativi < BT_CONNECT_RETRY_COUNT);


            InputStream	mmInputStream = null;
            OutputStream mmOutputStream = null;
            // Unlike type 4 there is no finally block: nothing sleeps, and on success the socket
            // and streams stay open for MonitoringResponse to close.
            try {
                // La stampante potrebbe essere offline in tal caso dopo i tentativi di connessione viene mandato
                // un errore.
                if (!connected) {
                    if (btpl!=null)
                        btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_CONNECTION_ERROR);
                    return;
                }

                // Preparo la stringa di comandi cpcl alla stampante
                StringBuilder data = new StringBuilder();
                // Running y offset, same scheme as type 4 but with a 15 step before each row and
                // CRLF line ends; the header carrying the final height is prepended at the end.
                int offsetY = 20;

                // Stampo il titolo
                int titleFontFamily = CPCL_TITLE_FONT_FAMILY;
                int titleFontSize   = CPCL_TITLE_FONT_SIZE;
                data.append("TEXT "+titleFontFamily+" "+titleFontSize+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+title+"\r\n");
                offsetY += CPCL_TITLE_INTERLINE_HEIGHT;              

                // Stampo il sottotitolo
                subTitle = removeDoubleSpace(subTitle);
                int subtitleFontFamily = CPCL_SUBTITLE_FONT_FAMILY;
                int subtitleFontSize   = CPCL_SUBTITLE_FONT_SIZE;
                // Subtitle pieces are not checked for emptiness, unlike the label and value pieces
                // below.
                ArrayList<String> vSubs = getDataLines(subTitle, CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT);
                for (String sub : vSubs) {
                    data.append("TEXT "+subtitleFontFamily+" "+subtitleFontSize+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+sub+"\r\n");
                    offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;
                }
                offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;              

                // Stampo i dati con le label
                int labelFontFamily = CPCL_LABEL_FONT_FAMILY;
                int labelFontSize = CPCL_LABEL_FONT_SIZE;
                int dataFontFamily = CPCL_NORMAL_FONT_FAMILY;
                int dataFontSize = CPCL_NORMAL_FONT_SIZE;
                int nroRows = vLabels.size();
                for (int r = startIndex; r < nroRows; r++) {

                    offsetY += CPCL_BLANCK_INTERLINE_HEIGHT;  

                    // Label
                    String labelLine = vLabels.get(r);
                    ArrayList<String> vLabelLines = getDataLines(labelLine, CPCL_MAX_LABEL_LINE_CHARS_COUNT);
                    for (String labelLine2 : vLabelLines) {

                        // skip empty line
                        if (labelLine2.length() <= 0) continue;

                        // print
                        data.append("TEXT "+labelFontFamily+" "+labelFontSize+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+labelLine2+"\r\n");
                        offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;
                    }

                    // Data
                    String dataLine = vData.get(r);
                    ArrayList<String> vDataLines = getDataLines(dataLine, CPCL_MAX_DATA_LINE_CHARS_COUNT);
                    for (String dataLine2 : vDataLines) {

                        // skip empty line
                        if (dataLine2.length() <= 0) continue;

                        // Type line: is image?
                        if (containsImageFileName(dataLine2)) {

                            // image
                            data.append("TEXT "+dataFontFamily+" "+dataFontSize+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+context.getResources().getString(R.string.msgPrintAcqOnDevice)+"\r\n");
                            offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;
                        } else {

                            // text
                            data.append("TEXT "+dataFontFamily+" "+dataFontSize+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+dataLine2+"\r\n");
                            offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;
                        }
                    }
                }
                offsetY += CPCL_NORMAL_INTERLINE_HEIGHT;

                // Stampo barcode
                if (vBarcodes.size()>0)
                    data.append("CENTER\r\n");
                // CENTER is emitted once before the first barcode when any exist, so it applies to
                // all barcode commands that follow.
                for (BarcodeSpecs barcode : vBarcodes) {

                    String btype = barcode.getType();
                    String bdata = barcode.getData();
                    int    bwid  = barcode.getWidth();
                    int    bhei  = barcode.getHeight();
                    int    bratio= barcode.getRatio();
                    int    bhr   = barcode.getHumanReadable();

                    //skip empty barcode
                    if (bdata.length() <= 0) continue;

                    // offset
                    int fontOffset = 0;
                    // Human-readable text is switched on only for HUMANREADABLE_BOTTOM and adds
                    // one 28 step; it is switched off after any barcode whose value is not
                    // HUMANREADABLE_NONE.
                    if (bhr == BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                        data.append("BARCODE-TEXT "+CPCL_BARCODE_HR_FONT_FAMILY+" "+CPCL_BARCODE_HR_FONT_SIZE+" "+CPCL_BARCODE_HR_LEFT_OFFSET+"\r\n");
                        fontOffset = CPCL_NORMAL_INTERLINE_HEIGHT;
                    }
                    
                    // 1D Barcode
                    if (!btype.startsWith("QR")) {
                        // For 1D codes the spec's type string is written unchanged as the barcode
                        // type, followed by width, ratio and height.
                        data.append("BARCODE "+btype+" "+bwid+" "+bratio+" "+bhei+" "+CPCL_LEFT_OFFSET+" "+offsetY+" "+bdata+"\r\n");
                    }

                    // 2D Barcode (QRCode)
                    else {
                        // QR width is clamped to 6..10 and the height raised to at least 80, and
                        // that height is what the offset grows by. Example: width 3 and height 40
                        // become 6 and 80, so without bottom text the offset grows by 80 + 28 =
                        // 108.
                        if (bwid < 6  ) bwid = 6;
                        if (bwid > 10 ) bwid = 10;
                        if (bhei < 80 ) bhei = 80;
                        data.append("BARCODE QR " + CPCL_LEFT_OFFSET + " " + offsetY +  " M 2 U " + bwid + "\r\n");
                        data.append("MA," + bdata + "\r\n");
                        data.append("ENDQR\r\n");
                    }

                    // Example: a 1D barcode of height 50 with bottom text advances the offset by
                    // 28 + 50 + 28 = 106.
                    offsetY += fontOffset + (bhei + CPCL_NORMAL_INTERLINE_HEIGHT);
                    if (bhr != BarcodeSpecs.HUMANREADABLE_NONE) {
                        data.append("BARCODE-TEXT OFF\r\n");
                    }
                }

                // Stampo
                data.append("ENDML\r\n");
                data.append("PRINT\r\n");

                // Imposto l'altezza dell'etichetta
                offsetY += 120;
                // The header is prepended once the final height is known, with 120 added to the
                // last offset; an offset of 500 gives "! 0 200 200 620 1".
                data.insert(0, "! 0 200 200 " + offsetY + " 1\r\n");


                Logger.d("BtPrint.data:\n" + data.toString());
 


                // Stpo utilizzando la socket
                mmOutputStream = mmSocket.getOutputStream();

                // The writer uses the platform default charset and is not closed here; the streams
                // are closed either by the catch below or by MonitoringResponse.
                PrintWriter mmPrinterTSC = new PrintWriter(mmOutputStream);
                mmPrinterTSC.write(data.toString());
                mmPrinterTSC.flush();

                // Richiedo la versione per ottenere una risposta dalla stampante
                mmPrinterTSC.write("! UTILITIES\r\nVERSION\r\nPRINT\r\n");
                mmPrinterTSC.flush();

                // Wait for response
                mmInputStream = mmSocket.getInputStream();
                // The wait runs on its own thread, so run returns at once. onResponse reports OK
                // on the first available byte, and onTimeout reports PRINT_ERROR after 10000 ms;
                // both run after the socket and streams are closed.
                MonitoringResponse mr = new MonitoringResponse(mmSocket, mmInputStream, mmOutputStream, CPCL_RESPONSE_TIMEOUT_SEC*1000 ,new MonitoringResponseListener() {
                    @Override
                    public void onResponse() {
                        // Printer: opzioni di stampa
                        if (btpl!=null)
                            btpl.onEndBtPrint(RESULT_CODE_OK);
                    }

                    @Override
                    public void onTimeout() {
                        // Printer: opzioni di stampa
                        if (btpl!=null)
                            btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);
                    }
                });
                mr.start();

            } catch (Exception ex2) {
                // Printer: opzioni di stampa
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);
                
                // Reached only when a step before mr.start() throws; after start, closing belongs
                // to the monitor thread.
                IOUtils.closeSilently(mmInputStream);
                IOUtils.closeSilently(mmOutputStream);
                IOUtils.closeSilently(mmSocket);
                Logger.e(ex2);
            }
        }





        // ##################################################################################################################
        // PRINTER ZEBRA MOBILE PRINTER BLUETOOTH
        else if (printerType == 2) {
            // Type 2 opens a Zebra SDK connection by address (the bonded-device lookup above only
            // confirms pairing), switches the printer to CPCL, and writes font, size and
            // left-offset numbers inline; these match the CPCL_ constants (title 5 2, text 7 0,
            // labels 5 0, offset 5).
            Connection thePrinterConn = null;
            try {

                // Creo una connesione bluetooth alla stampante
                thePrinterConn = new BluetoothConnection(printerAddress);

                // Apro la connessione zebra
                thePrinterConn.open();
                // printer2 is needed only to store images that PCX commands refer to.
                ZebraPrinter printer2 = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, thePrinterConn);
                // Sets the printer's command language to CPCL before any label text is sent.
                SGD.SET("device.languages", "cpcl", thePrinterConn);

                // Costruisco la stringa di comandi della stampante
                StringBuilder data = new StringBuilder();
                int dy = 20;

                // Stampa titolo
                if (!title.isEmpty()) {
                    // An empty title prints nothing and leaves dy at 20; otherwise the next line
                    // starts at 65, which is 20 + 45.
                    data.append("TEXT 5 2 5 "+dy+" "+title+"\r\n");
                    dy=65;
                }

                // Stampo il sottotitolo
                ArrayList<String> vSubTitles = getDataLines(subTitle, CPCL_MAX_LINE_SUBTITLE_CHARS_COUNT);
                // The subtitle is wrapped here without removeDoubleSpace, and empty pieces are
                // skipped; one extra 28 gap follows when either the title or the subtitle is
                // non-empty.
                for (String sub : vSubTitles) {
                    if (sub.isEmpty()) 
                        continue;
                    data.append("TEXT 7 0 5 "+dy+" "+sub+"\r\n");
                    dy += 28;
                }


                if (!title.isEmpty() || !subTitle.isEmpty())
                    dy+=28;

                int imageHitNumber = 0;             // Numero di immagini di scontrino stampate (le stampo con dei nomi progressivi IMAGE0, IMAGE1, ...)
                int dataLength = vLabels.size();
                for (int i = startIndex; i < dataLength; i++) {

                    dy += 15;

                    // Label
                    String tokLabel = vLabels.get(i);
                    // This local vLabels shadows the field from here to the end of the loop body;
                    // the loop bound dataLength and the get on the line above still read the
                    // field.
                    ArrayList<String> vLabels = getDataLines(tokLabel, CPCL_MAX_LABEL_LINE_CHARS_COUNT);
                    for (String lab : vLabels) {

                        // Skip empty
                        if (lab.length() <= 0) continue;

                        // Print
                        data.append("TEXT 5 0 5 "+dy+" "+lab+"\r\n");
                        dy += 28;
                    }

                    // Value
                    String tokValue = vData.get(i);
                    ArrayList<String> vValues = getDataLines(tokValue, CPCL_MAX_DATA_LINE_CHARS_COUNT);
                    for (String val : vValues) {

                        // Skip empty data
                        if (val.length() <= 0) continue;

                        // Valore da sostituire con l'immagine dello scontrino caricato nella stampante //
                        if (containsImageFileName(val)) {
                            // Each image value is uploaded under the next name IMAGE0, IMAGE1, and
                            // so on, counted across all rows, and then placed by a PCX command at
                            // the current dy; dy then grows by the scaled image height instead of
                            // 28.
                            String imageName = "IMAGE"+imageHitNumber;
                            int imageHeight = uploadImageToZebra(printer2, val, imageName);

                            data.append("PCX 5 "+dy+" !<"+imageName+".PCX\n");

                            imageHitNumber++;
                            dy += imageHeight;
                        } else {
                            data.append("TEXT 7 0 5 "+dy+" "+val+"\r\n");
                            dy += 28;
                        }
                    }
                }
                dy += 28;

                // Stampo barcode
                if (vBarcodes.size()>0)
                    data.append("CENTER\r\n");
                // Barcodes follow the type 5 rules with the numbers written inline: bottom text
                // adds 28, QR width is clamped to 6..10 and height to at least 80, and each
                // barcode advances dy by that extra plus the height plus 28.
                for (BarcodeSpecs barcode : vBarcodes) {

                    String btype = barcode.getType();
                    String bdata = barcode.getData();
                    int    bwid  = barcode.getWidth();
                    int    bhei  = barcode.getHeight();
                    int    bratio= barcode.getRatio();
                    int    bhr   = barcode.getHumanReadable();

                    //skip empty barcodes
                    if (bdata.length() <= 0) continue;

                    // offset
                    int fontOffset = 0;
                    if (bhr==BarcodeSpecs.HUMANREADABLE_BOTTOM) {
                        data.append("BARCODE-TEXT 0 2 5\r\n");
                        fontOffset = 28;
                    }


                    // 1D Barcode
                    if (!btype.startsWith("QR")) {
                        data.append("BARCODE "+btype+" "+bwid+" "+bratio+" "+bhei+" 5 "+dy+" "+bdata+"\r\n");
                    }

                    // 2D barcode (QRCode)
                    else {
                        if (bwid < 6  ) bwid = 6;
                        if (bwid > 10 ) bwid = 10;
                        if (bhei < 80 ) bhei = 80;
                        data.append("BARCODE QR 5 " + dy + " M 2 U " + bwid + "\r\n");
                        data.append("MA," + bdata + "\r\n");
                        data.append("ENDQR\r\n");
                    }

                    
                    dy += fontOffset + (bhei + 28);

                           
                    if (bhr != BarcodeSpecs.HUMANREADABLE_NONE) {
                        data.append("BARCODE-TEXT OFF\r\n");
                    }
                    
                }

                // Fine
                data.append("PRINT\r\n");

                // Imposto l'altezza dell'etichetta
                dy += 120;
                // The header is prepended with dy + 120 as the label height; unlike type 5, no
                // ENDML line is added before PRINT.
                data.insert(0, "! 0 200 200 " + dy + " 1\r\n");

                Logger.d("BtPrint.data:\n" + data.toString());

                // Stampo tutto
                byte[] dati  = data.toString().getBytes();
                // The bytes use the platform default charset. Any non-empty reply within the 10000
                // and 1000 ms limits counts as success; a null or empty reply is reported as
                // PRINT_ERROR.
                byte[] bytes = thePrinterConn.sendAndWaitForResponse(dati, 10000, 1000, null);
                if (bytes != null && bytes.length > 0) {

                    // Printer: opzioni di stampa
                    if (btpl!=null)
                        btpl.onEndBtPrint(RESULT_CODE_OK);

                    Logger.d("BtPrint.result: SUCCESS");
                } else {

                    // Printer: opzioni di stampa
                    if (btpl!=null)
                        btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);
                    
                    Logger.d("BtPrint.result: ERROR");
                }
            } catch (Exception ex2) {

                // Printer: opzioni di stampa
                if (btpl!=null)
                    btpl.onEndBtPrint(RESULT_CODE_BT_PRINTER_PRINT_ERROR);

                Logger.e(ex2);
            } finally {

                // Chiudo
                try {
                    // The connection is closed on every exit, including failures while opening it
                    // or uploading images.
                    if (thePrinterConn != null)
                        thePrinterConn.close();
                } catch (Exception ex) { }
            }
        }
    }


    /**
     * Callbacks of MonitoringResponse; at most one of them is called, always after the socket and
     * streams are closed.
     */
    private interface MonitoringResponseListener {
        public void onResponse();
        public void onTimeout();
    }


    /**
     * Loop thread che controlla la risposta dalla stampante e chiude la connessione se ricevuta oppure se c'è una eccezione
     */
    private class MonitoringResponse extends Thread {
        /**
         * Owns the socket and both streams handed over by run's type 5 branch once it starts;
         * closeAll closes all three before any listener call.
         */
        private BluetoothSocket           mSocket;
        private InputStream               mIs;
        private OutputStream              mOs;
        /**
         * Limit in milliseconds; run passes 10000.
         */
        private int                       mTimeOut;
        private MonitoringResponseListener mMrl;


        public MonitoringResponse(BluetoothSocket socket, InputStream is, OutputStream os, int timeOut, MonitoringResponseListener mrl) {
            mSocket  = socket;
            mIs      = is;
            mOs      = os;
            mTimeOut = timeOut;
            mMrl     = mrl;
        }

        @Override
        public void run() {
            Logger.d("BtPrint.MonitoringResponse waiting response");
            // Polls InputStream.available every 500 ms: one or more bytes count as the reply, and
            // elapsed time is checked against mTimeOut only when nothing is available, so with
            // 10000 ms and no reply about twenty polls run before onTimeout. The reply bytes are
            // never read. On any exception the resources are closed and neither listener method is
            // called, so the caller gets no end report.
            long start = System.currentTimeMillis();

            boolean continueTask = true;
            while (continueTask) {
                try {

                    int ins = mIs.available();
                    if (ins >= 1) {
                        Logger.d("BtPrint.MonitoringResponse response done ");

                        // Chiudo
                        closeAll();

                        // response
                        mMrl.onResponse();

                        // Stop task
                        continueTask = false;
                    } else {

                        // Check timeout
                        if (System.currentTimeMillis()-start > mTimeOut) {
                            Logger.d("BtPrint.MonitoringResponse timout");

                            // Chiudo
                            closeAll();

                            // timeout
                            mMrl.onTimeout();

                            // Stop task
                            continueTask = false;
                        } else {

                            // Wait before next cycle
                            Logger.d("BtPrint.MonitoringResponse waiting response");
                            Thread.sleep(500);
                        }
                    }
                } catch (Exception ex) {

                    // Error
                    Logger.e(ex);

                    // Chiudo
                    closeAll();

                    // Stop task
                    continueTask = false;
                }
            }
        }

        private void closeAll() {
            IOUtils.closeSilently(mIs);
            IOUtils.closeSilently(mOs);
            IOUtils.closeSilently(mSocket);
        }
    }


    // Carico l'immagine nella stampante e ritorno l'altezza di stampa
    private int uploadImageToZebra(final ZebraPrinter printer, String fullPath, String dstImageName) throws Exception {
        // Decodes the file as a mutable ARGB_8888 bitmap, scales it to CPCL_IMAGE_PRINT_WIDTH with
        // the height taken from the aspect ratio, stores it on the printer under dstImageName and
        // returns that height. Example: 1200 x 900 gives wh 1.333 and a height of round(480 /
        // 1.333) = 360. If the file cannot be decoded, decodeFile returns null and getWidth
        // throws, which the caller reports as PRINT_ERROR.
        int imageHeight = 0;

        // Carico l'immagine
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bi = BitmapFactory.decodeFile(fullPath,options);

        // Calcolo le sue dimensioni di stampa
        float w = bi.getWidth();
        float h = bi.getHeight();
        float wh = w / h;
        int heightScaled = Math.round(CPCL_IMAGE_PRINT_WIDTH/ wh);

        // Stampo
        printer.storeImage(dstImageName, new ZebraImageAndroid(Bitmap.createScaledBitmap(bi, CPCL_IMAGE_PRINT_WIDTH, heightScaled, false)), -1, -1);
        // Recycles the source bitmap once storeImage has taken the scaled copy.
        bi.recycle();

        // Ritorno l'altezza stampata
        imageHeight = heightScaled;

        return imageHeight;
    }
    /**
     * Case-sensitive substring test for four extensions; a match at index 0 does not count, so a
     * bare ".png" is treated as text while "a.png" or "photo.jpg scan" match.
     */
    private boolean containsImageFileName(String s) {
        return s.indexOf(".jpg") > 0 || s.indexOf(".png") > 0 || s.indexOf(".bmp") > 0 || s.indexOf(".gif") > 0;
    }
    /**
     * Trims and collapses every whitespace run, newlines included, into one space, and maps null
     * to ""; "  A\n  B " becomes "A B".
     */
    private String removeDoubleSpace(String s) {
        return s != null ? s.trim().replaceAll("\\s+", " ") : "";
    }




    // Converto i barcode dai campi del progetto
    //    <bc>[ ...json BarcodeSpecs... ]</bc>
    private ArrayList<BarcodeSpecs> getBarcodesFromTgs(ArrayList<TabGen> listOfTg) {
        // For each TabGen it reloads the record by table name and key and scans value fields 1 to
        // 20; each field's first <bc>...</bc> block must hold a JSON array of BarcodeSpecs.
        // Example: x<bc>[{"type":"128","data":"A1","height":50}]</bc> yields one spec with width 0
        // and humanReadable 0. Invalid JSON in a field is logged and skipped; any other exception
        // ends the scan and returns the specs found so far.
        ArrayList<BarcodeSpecs> vBars = new ArrayList<BarcodeSpecs>();

        try {
            AExtDAOTabGen mDaoTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen();

            for (TabGen tgItem : listOfTg) {
                for (int f=1; f<=20; f++) {

                    TabGen tg = mDaoTabGen.getRecord(tgItem.getTabName(), tgItem.getKey());
                    if (tg!=null) {
                        String value = tg.getCompleteVal(f);
                        // posStartBc + 4 skips the four characters of "<bc>"; the closing tag is
                        // searched from posStartBc, so a "</bc>" that appears only before the
                        // opening tag is ignored.
                        int posStartBc = value.indexOf("<bc>");
                        if (posStartBc >= 0) {
                            int posStopBc = value.indexOf("</bc>", posStartBc);
                            if (posStopBc > posStartBc) {
                                String json = value.substring(posStartBc+4, posStopBc);

                                // Converto i parametri json
                                try {
                                    // Gson fills the private fields by their names (type, width,
                                    // height, ratio, data, humanReadable); absent numbers stay 0,
                                    // which for humanReadable equals HUMANREADABLE_NONE.
                                    BarcodeSpecs[] barcodes = new Gson().fromJson(json, BarcodeSpecs[].class);

                                    // Aggiungo il barcode all'array
                                    for (BarcodeSpecs barcode : barcodes) {
                                        vBars.add(barcode);
                                        Logger.d("BtPrint - getBarcodesFromTgs: " + barcode);
                                    }
                                } catch (Exception ex) {
                                    Logger.d("BtPrint - getBarcodesFromTgs invalid json format: " + json);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

            // Error
            Logger.e(ex);
        }
        return vBars;
    }

    /**
     * Barcode parameters read from JSON: the type is matched by substring in the Custom branch,
     * written unchanged in the CPCL commands of types 2 and 5, and ignored by type 4, which always
     * prints "128".
     */
    private class BarcodeSpecs {
        public static final int HUMANREADABLE_NONE = 0;
        /**
         * Only 1 turns on bottom text; any other non-zero value still triggers BARCODE-TEXT OFF in
         * types 2 and 5.
         */
        public static final int HUMANREADABLE_BOTTOM = 1;

        private String type;
        private int    width;      // Larghezza stampa
        private int    height;     // Altezza linee
        private int    ratio;
        private String data;       // Dati codice a barre
        private int    humanReadable = HUMANREADABLE_NONE;   



        public BarcodeSpecs(String type, int width, int height, int ratio, String data, int humanReadable) {
            this.type     = type;
            this.width    = width;
            this.height   = height;
            this.ratio    = ratio;
            this.data     = data;
            this.humanReadable = humanReadable;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRatio() {
            return ratio;
        }

        public String getData() {
            return data;
        }

        public int getHumanReadable() {
            return humanReadable;
        }

        @Override
        public String toString() {
            return "BarcodeSpecs{" +
                    "type='" + type + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", ratio=" + ratio +
                    ", data='" + data + '\'' +
                    ", humanReadable=" + humanReadable +
                    '}';
        }
    }


    /** 
     * Pair device.
     *  
     * @return true/false */
    public boolean setPin(BluetoothDevice device, byte[] pinCode){
        // Invokes the reflected method on device and returns its Boolean result. When the method
        // was not found, the log line is written and the invoke on null throws inside the try, so
        // false is returned, as it is for any other invocation failure.
        boolean result = false;
        
        if(_setPin == null){
            Logger.d("BluetoothDevice.setPin() method not found.");
        }
        
        try{
            Boolean returnValue = (Boolean) _setPin.invoke(device, pinCode);
            result = returnValue.booleanValue();
        }catch(Exception invokeException){
            Logger.e(invokeException);
        }
        
        return result;
    }
    
    /**
     * Pair device.
     * 
     * @return true/false */
    public boolean setPasskey(BluetoothDevice device, int pin){
        // Same pattern as setPin, with the int passkey boxed as the single argument.
        boolean result = false;
        
        if(_setPasskey == null){
            Logger.d("BluetoothDevice.setPasskey() method not found.");
        }
        
        try{
            Boolean returnValue = (Boolean) _setPasskey.invoke(device, pin);
            result = returnValue.booleanValue();
        }catch(Exception invokeException){
            Logger.e(invokeException);
        }
        
        return result;
    }
    
    /** 
     * Pair device
     *  
     * @return true/false */
    public boolean setPairingConfirmation(BluetoothDevice device, boolean confirm){
        // Same pattern as setPin, with confirm as the single boolean argument.
        boolean result = false;

        if(_setPairingConfirmation == null){
            Logger.d("BluetoothDevice.setPairingConfirmation() method not found.");
        }
        
        try{
            Boolean returnValue = (Boolean) _setPairingConfirmation.invoke(device, confirm);
            result = returnValue.booleanValue();
        }catch(Exception invokeException){
            Logger.e(invokeException);
        }
        
        return result;
    }
    
    /** 
     * Return a reflected method.
     * 
     * @return The method requested.*/
    private static Method getMethod(Class clazz, String name, Class[] params){
        // Returns null instead of throwing when clazz has no public method with that name and
        // parameter types.
        Method method = null;
        
        try{
            method = clazz.getMethod(name, params);
        }catch(Exception getMethodException){
            method = null;
        }
        
        return method;
    }
    
    
    /**
     * Splits sData on newlines, then cuts each line longer than min into chunks of exactly min
     * characters plus a remainder, each trimmed and ignoring word boundaries; lines naming an
     * image file stay whole at any length. Example: min 48 and a 100-character line give
     * characters 0-48, 48-96 and the last 4. A line of exactly min characters stays whole, and min
     * must be positive because it divides the length.
     */
    private ArrayList<String> getDataLines(String sData, int min) {
        ArrayList<String> vLabels = new ArrayList<String>();
        StringTokenizerUtils tokens1 = new StringTokenizerUtils(sData, "\n");
        while (tokens1.hasMoreElements()) {
            String value = tokens1.nextString();
            int len = value.length();

            // Return image pathname
            if (containsImageFileName(value)) {
                vLabels.add(value);
            }

            // Split
            else if (len > min) {
                int nroSub = len / min;
                int nroChar = len % min;

                // Add splitted strings
                for (int i=0; i<nroSub; i++) {
                    // Trimming can leave pieces shorter than min or empty; the callers skip empty
                    // ones.
                    vLabels.add(value.substring(i * min, (i+1) * min).trim());
                }

                // Add last string
                if (nroChar > 0)
                    vLabels.add(value.substring(nroSub * min).trim());
            } else
                vLabels.add(value);
        }  
        return vLabels;
    }
}

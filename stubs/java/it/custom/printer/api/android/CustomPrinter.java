// Stand-in for the Custom printer API's it.custom.printer.api.android.CustomPrinter (the printer maker's API:
// the first commit has only its bits package): a printer on an open Bluetooth socket, driven with ESC/POS
// commands (text with its font, 1D barcodes, QR codes, paper feed). An unknown barcode type is refused with an
// IllegalArgumentException before anything is sent.
package it.custom.printer.api.android;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class CustomPrinter {

    /** 2D barcode type: QR code. */
    public static final int BARCODE_QRCODE = -101;

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int LF = 0x0A;
    /** Text is sent in the printer's code table 16 (Windows-1252). */
    private static final Charset TEXT_CHARSET = Charset.forName("windows-1252");

    private final BluetoothSocket socket;
    private final OutputStream out;

    CustomPrinter(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
        send(new byte[] {ESC, '@', ESC, 't', 16});
    }

    public void printTextLF(String text) throws IOException {
        printTextLF(text, new PrinterFont());
    }

    public void printTextLF(String text, PrinterFont font) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(GS);
        b.write('!');
        b.write(((font.charWidth & 7) << 4) | (font.charHeight & 7));
        write(b, ESC, 'E', font.emphasized ? 1 : 0);
        write(b, ESC, '-', font.underline ? 1 : 0);
        write(b, ESC, 'a', font.justification);
        write(b, ESC, 'R', font.internationalCharSet);
        // ESC/POS has no italic: font.italic is not sent
        byte[] bytes = (text == null ? "" : text).getBytes(TEXT_CHARSET);
        b.write(bytes, 0, bytes.length);
        b.write(LF);
        send(b.toByteArray());
    }

    /**
     * Prints a 1D barcode.
     * @param type -1 CODABAR, -2 UPC-A, -3 UPC-E, -4 EAN-13, -5 EAN-8, -6 CODE39, -7 ITF, -8 CODE93, -9 CODE128
     * @param hriPosition human-readable text: 0 none, 1 above, 2 below, 3 both
     * @param justification 0 left, 1 centre, 2 right, negative: unchanged
     * @param moduleWidth module width in dots (2..6), not positive: unchanged
     * @param height bar height in dots (1..255)
     */
    public void printBarcode(String data, int type, int hriPosition, int justification, int moduleWidth, int height)
            throws IOException {
        int m;
        switch (type) {
            case -1: m = 71; break;
            case -2: m = 65; break;
            case -3: m = 66; break;
            case -4: m = 67; break;
            case -5: m = 68; break;
            case -6: m = 69; break;
            case -7: m = 70; break;
            case -8: m = 72; break;
            case -9: m = 73; data = "{B" + data; break;
            default: throw new IllegalArgumentException("Unsupported barcode type " + type);
        }
        byte[] bytes = data.getBytes(TEXT_CHARSET);
        if (bytes.length > 255) {
            throw new IllegalArgumentException("Barcode data too long");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (justification >= 0) {
            write(b, ESC, 'a', justification);
        }
        write(b, GS, 'H', hriPosition & 3);
        write(b, GS, 'h', Math.max(1, Math.min(255, height)));
        if (moduleWidth > 0) {
            write(b, GS, 'w', Math.max(2, Math.min(6, moduleWidth)));
        }
        write(b, GS, 'k', m);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
        b.write(LF);
        send(b.toByteArray());
    }

    /**
     * Prints a 2D barcode.
     * @param type BARCODE_QRCODE
     * @param justification 0 left, 1 centre, 2 right, negative: unchanged
     * @param moduleSize module size in dots (1..16)
     */
    public void printBarcode2D(String data, int type, int justification, int moduleSize) throws IOException {
        if (type != BARCODE_QRCODE) {
            throw new IllegalArgumentException("Unsupported 2D barcode type " + type);
        }
        byte[] bytes = data.getBytes(TEXT_CHARSET);
        int storeLength = bytes.length + 3;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (justification >= 0) {
            write(b, ESC, 'a', justification);
        }
        b.write(new byte[] {GS, '(', 'k', 4, 0, '1', 'A', '2', 0}, 0, 9);                          // model 2
        b.write(new byte[] {GS, '(', 'k', 3, 0, '1', 'C', (byte) Math.max(1, Math.min(16, moduleSize))}, 0, 8);
        b.write(new byte[] {GS, '(', 'k', 3, 0, '1', 'E', '1'}, 0, 8);                              // level M
        b.write(new byte[] {GS, '(', 'k', (byte) storeLength, (byte) (storeLength >> 8), '1', 'P', '0'}, 0, 8);
        b.write(bytes, 0, bytes.length);
        b.write(new byte[] {GS, '(', 'k', 3, 0, '1', 'Q', '0'}, 0, 8);                              // print
        b.write(LF);
        send(b.toByteArray());
    }

    /** Feeds the paper by the given number of lines. */
    public void feed(int lines) throws IOException {
        send(new byte[] {ESC, 'd', (byte) Math.max(0, Math.min(255, lines))});
    }

    public void close() throws IOException {
        try {
            out.flush();
        } finally {
            socket.close();
        }
    }

    private void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private static void write(ByteArrayOutputStream b, int prefix, int command, int value) {
        b.write(prefix);
        b.write(command);
        b.write(value);
    }
}

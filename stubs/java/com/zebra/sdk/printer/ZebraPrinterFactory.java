// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.printer.ZebraPrinterFactory (the Zebra printer SDK is not served):
// a printer that works through the given connection. Images are turned into 1-bit PCX files and downloaded
// with the "~DY" download-object command (binary data, PCX extension).
package com.zebra.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    /**
     * The language argument is ignored: every printer made here stores images with the same ~DY
     * download, while the SDK returns a printer chosen for the given language.
     */
    public static ZebraPrinter getInstance(PrinterLanguage language, final Connection connection) {
        return (name, image, width, height) -> {
            Bitmap bitmap = image.getBitmap();
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
            byte[] pcx = toPcx(bitmap);
            String file = name.contains(":") ? name : "E:" + name;
            int dot = file.lastIndexOf('.');
            if (dot > file.indexOf(':')) {
                file = file.substring(0, dot);
            }
            String header = "~DY" + file + ",B,X," + pcx.length + ",0,";
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(header.getBytes(StandardCharsets.US_ASCII), 0, header.length());
            command.write(pcx, 0, pcx.length);
            connection.write(command.toByteArray());
        };
    }

    /** A 1-bit, run-length encoded PCX image at 200 dpi: dark pixels are palette entry 0 (black). */
    static byte[] toPcx(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerLine = ((w + 15) / 16) * 2;
        byte[] header = new byte[128];
        header[0] = 0x0A;   // PCX
        header[1] = 5;      // version 3.0
        header[2] = 1;      // run-length encoding
        header[3] = 1;      // bits per pixel
        putShort(header, 8, w - 1);
        putShort(header, 10, h - 1);
        putShort(header, 12, 200);
        putShort(header, 14, 200);
        header[19] = header[20] = header[21] = (byte) 0xFF; // palette entry 1: white
        header[65] = 1;     // planes
        putShort(header, 66, bytesPerLine);
        putShort(header, 68, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        byte[] line = new byte[bytesPerLine];
        for (int y = 0; y < h; y++) {
            for (int i = 0; i < bytesPerLine; i++) {
                int bits = 0;
                for (int b = 0; b < 8; b++) {
                    int x = i * 8 + b;
                    bits = (bits << 1) | (x < w && isDark(bitmap.getPixel(x, y)) ? 0 : 1);
                }
                line[i] = (byte) bits;
            }
            for (int i = 0; i < bytesPerLine; ) {
                int run = 1;
                while (i + run < bytesPerLine && run < 63 && line[i + run] == line[i]) {
                    run++;
                }
                if (run > 1 || (line[i] & 0xC0) == 0xC0) {
                    out.write(0xC0 | run);
                }
                out.write(line[i]);
                i += run;
            }
        }
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}

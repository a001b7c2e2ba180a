package com.printsdk.cmd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the printer SDK's PrintCmd (com.printsdk, not served by any registry here): builds the ESC/POS
 * commands for a thermal receipt printer.
 */
public class PrintCmd {
    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;
    private static final byte GS = 0x1D;

    /**
     * FS .: single-byte characters, the mode (0) the app asks for.
     */
    public static byte[] SetReadZKmode(int mode) {
        return new byte[]{FS, '.'};
    }

    /**
     * The text in the printer's code page (GBK), with no line feed added (the app passes feed 0).
     */
    public static byte[] PrintString(String text, int feed) {
        return text.getBytes(Charset.forName("GBK"));
    }

    /**
     * ESC @: clears the print buffer and resets the settings.
     */
    public static byte[] SetClean() {
        return new byte[]{ESC, '@'};
    }

    /**
     * GS L: the left margin in dots.
     */
    public static byte[] SetLeftmargin(int dots) {
        return new byte[]{GS, 'L', (byte) (dots & 0xFF), (byte) ((dots >> 8) & 0xFF)};
    }

    /**
     * GS v 0: a raster image of width x height pixels, one bit a pixel, set for a black (dark) pixel, each row padded
     * to whole bytes.
     */
    public static byte[] PrintDiskImagefile(int[] pixels, int width, int height) {
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GS);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(rowBytes & 0xFF);
        out.write((rowBytes >> 8) & 0xFF);
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width && isDark(pixels[y * width + x])) {
                        bits |= 0x80 >> i;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    private static boolean isDark(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return r + g + b < 3 * 128;
    }
}

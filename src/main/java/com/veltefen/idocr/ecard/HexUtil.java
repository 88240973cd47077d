package com.veltefen.idocr.ecard;

import java.nio.charset.StandardCharsets;

/**
 * Hex text to bytes and back, and text to hex through UTF-8.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            hex[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(hex);
    }

    /** Upper or lower case digits; a trailing odd digit is dropped. */
    public static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String textToHex(String text) {
        return toHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text whose UTF-8 bytes the hex holds; null gives "". */
    public static String hexToText(String hex) {
        return hex == null ? "" : new String(fromHex(hex), StandardCharsets.UTF_8);
    }

    /** n zeros, to fill a value to its fixed length. */
    public static String padding(int n) {
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < n; i++) {
            zeros.append('0');
        }
        return zeros.toString();
    }
}

/*
 * Sends each non-empty message to an optional listener, then to logcat under one tag in pieces of
 * at most 1994 characters, and appends it to a file when `Config.saveLog` is on. All settings are
 * public static fields shared by every caller. Exceptions only ever go to the listener.
 */
package com.veltefen.idocr.ecard;

import android.text.TextUtils;
import android.util.Log;

import com.veltefen.idocr.sdk.listener.EidLogCallBack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class LogUtil {
    private static final String TAG = "veltefen";
    public static EidLogCallBack logCallBack;
    public static boolean callBackSwitch;
    public static int defaultLevel = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static int silentLevel = -1;
    public static boolean logcatEnabled;

    public static void logMessage(String str, int level) {
        if (!TextUtils.isEmpty(str)) {
            // A negative level such as `silentLevel` (-1) skips the listener but still reaches
            // logcat; `defaultLevel` (0) passes.
            if (callBackSwitch && logCallBack != null && level >= 0) {
                logCallBack.onLog(str);
            }
            if (logcatEnabled) {
                // logcat truncates long entries, so print in chunks
                while (str.length() > 1994) {
                    // A 4000-character message prints as two 1994-character pieces and then a
                    // final 12-character piece.
                    Log.e(TAG, str.substring(0, 1994));
                    str = str.substring(1994);
                }
                Log.e(TAG, str);
                try {
                    // The file write is reached only when logcat output is on, and any failure
                    // while writing is swallowed.
                    if (Config.saveLog) {
                        writeLog(str);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void logException(Exception exc) {
        if (callBackSwitch && logCallBack != null) {
            logCallBack.onException(exc);
        }
    }

    /**
     * Appends the line to veltefen.log in the context's files folder.
     */
    public static void writeLog(String str) throws IOException {
        try (FileWriter writer = new FileWriter(new File(Config.context.getFilesDir(), "veltefen.log"), true)) {
            writer.write(str + "\n");
        }
    }
}

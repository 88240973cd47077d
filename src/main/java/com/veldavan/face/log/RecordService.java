package com.veldavan.face.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records the SDK's events and exceptions to logcat.
 */
public class RecordService {

    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /**
     * Writes one event as "event key=value"; the level is the logcat priority (Log.VERBOSE to
     * Log.ASSERT).
     */
    public void recordEvent(int level, String event, String key, String value) {
        Log.println(level, TAG, event + " " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, getStackTraceString(throwable));
    }

    public static String getStackTraceString(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}

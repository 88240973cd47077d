package com.veldavan.face.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts the integrating app sets by key, which replace the SDK's string resources.
 */
public class MultiLangUtils {

    /** Texts of the NFC screens, by key. */
    public static final Map<String, String> nfcTexts = new HashMap<>();
    /** Texts of the document (OCR) screens, by key. */
    public static final Map<String, String> docTexts = new HashMap<>();

    public static String getNFCLanguageValue(Context context, String key, int resId) {
        return textOf(nfcTexts, context, key, resId);
    }

    public static String getDocLanguageValue(Context context, int resId, String key) {
        return textOf(docTexts, context, key, resId);
    }

    private static String textOf(Map<String, String> texts, Context context, String key, int resId) {
        String text = texts.get(key);
        return text != null ? text : context.getString(resId);
    }
}

package com.veltefen.idocr.ecard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Format checks for what the integrating app passes in.
 */
public class InputValidator {

    /** A real calendar date written yyMMdd. */
    public static boolean isValidDate(String date) {
        if (date == null || !date.matches("\\d{6}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** A document number: letters and digits only. */
    public static boolean isValidNumber(String number) {
        return number != null && number.matches("[A-Za-z0-9]+");
    }

    /** An app id: letters and digits only. */
    public static boolean isValidAppId(String appId) {
        return appId != null && appId.matches("[A-Za-z0-9]+");
    }

    /** A host name or IPv4 address, without scheme, port or path. */
    public static boolean isValidUrl(String url) {
        return url != null && url.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    }
}

package com.veltefen.idocr.ecard;

import android.provider.Settings;

/**
 * Identifies this device to the service.
 */
public class DeviceInfo {

    /** The ANDROID_ID of Config.context, or null when it has none. */
    public static String getDeviceId() {
        return Settings.Secure.getString(Config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

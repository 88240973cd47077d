/*
 * Stand-in for the phone's eID carrier API (a service of the device that can't be had here): this
 * device has one carrier, whose id is derived from its ANDROID_ID.
 */
package cn.eid.mobile.opensdk.authapi;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class TeIDAuthEngine {

    private final Context context;
    private String lastError = "";

    private TeIDAuthEngine(Context context) {
        this.context = context;
    }

    public static TeIDAuthEngine eID_GetInstance(Context context) {
        return new TeIDAuthEngine(context);
    }

    /** Lists the device's carrier; a device without an id has none. */
    public long eID_GeteIDStatusList(ReqParams params, TeIDStatusList list) {
        String androidId = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            lastError = "no eID carrier on this device";
            return TeIDResultCode.RC_01.getIndex();
        }
        list.statusList.add(new TeIDStatus("SIM-eID", TeIDType.SIM, TeIDAbilitiesTag.AUTH, sha256Hex("carrier:" + androidId).substring(0, 32)));
        return TeIDResultCode.RC_00.getIndex();
    }

    /** The app's request code for the carrier; the carrier's info is known from then on. */
    public long eID_GeteIDAppReqCode(TeIDStatus status, StringResult result) {
        result.data = sha256Hex("request:" + status.carrierId).substring(0, 16);
        status.info = new TeIDInfo(status.carrierId, result.data);
        return TeIDResultCode.RC_00.getIndex();
    }

    public String eID_GetLastError() {
        return lastError;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

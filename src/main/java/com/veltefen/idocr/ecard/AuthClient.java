package com.veltefen.idocr.ecard;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * Opens a session with the ID service and has the app's authorisation code accepted, for a card
 * read or for an appeid code request.
 */
public class AuthClient {

    private static final AuthClient INSTANCE = new AuthClient();

    public static AuthClient getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to ip:port (resolving Config.serverUrl when ip is empty) and authenticates a card
     * read; options are the read settings the service answers by. 0 when accepted.
     */
    public int authenticate(String ip, String port, String options, long total) {
        if (!TextUtils.isEmpty(ip)) {
            Config.serverIp = ip;
        }
        Config.serverPort = Integer.parseInt(port);
        int connected = ServerConnector.getInstance().connect();
        if (connected != 0) {
            return connected;
        }
        return request("AUTH;" + Config.authCode + ";" + options + ";" + total);
    }

    /** Asks, on the open session, for an appeid code for this device. 0 when accepted. */
    public int requestAppeidCode(String code, String deviceInfo, String appRandom, long timeout) {
        return request("APPEID;" + code + ";" + deviceInfo + ";" + appRandom + ";" + timeout);
    }

    /** The service answers "0" or a positive error code, which is reported negative. */
    private int request(String text) {
        String reply = HexUtil.hexToText(ServerConnector.getInstance().sendRequest(text.getBytes(StandardCharsets.UTF_8)));
        if (TextUtils.isEmpty(reply)) {
            return -13004;
        }
        try {
            return -Math.abs(Integer.parseInt(reply));
        } catch (NumberFormatException e) {
            return -99012;
        }
    }
}

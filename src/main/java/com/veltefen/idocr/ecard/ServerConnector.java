package com.veltefen.idocr.ecard;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection to the vendor's ID service at Config.serverIp:serverPort. Each request and reply
 * is one frame: a 4-byte big-endian length, then the bytes.
 */
public class ServerConnector {

    private static final ServerConnector INSTANCE = new ServerConnector();

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public static ServerConnector getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a new session with the service, resolving Config.serverUrl into Config.serverIp when
     * that is empty. 0, -13009 for an address that does not resolve, -13004 when the service
     * cannot be reached.
     */
    public synchronized int connect() {
        close();
        if (TextUtils.isEmpty(Config.serverIp)) {
            try {
                Config.serverIp = InetAddress.getByName(Config.serverUrl).getHostAddress();
            } catch (Exception e) {
                LogUtil.logException(e);
                Config.serverIp = null;
                return -13009;
            }
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(Config.serverIp, Config.serverPort), 5000);
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            return 0;
        } catch (Exception e) {
            LogUtil.logException(e);
            close();
            return -13004;
        }
    }

    /** Sends the request and returns the reply as hex, or "" when the exchange fails. */
    public synchronized String sendRequest(byte[] request) {
        if (out == null) {
            return "";
        }
        try {
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return HexUtil.toHex(reply);
        } catch (Exception e) {
            LogUtil.logException(e);
            close();
            return "";
        }
    }

    /** Sends the request and reads the identity in the service's JSON reply. */
    public CardData parseCardData(byte[] request) {
        String reply = HexUtil.hexToText(sendRequest(request));
        try {
            return new CardData(new JSONObject(reply));
        } catch (Exception e) {
            throw new IllegalStateException("No card data in the reply: " + reply, e);
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        socket = null;
        in = null;
        out = null;
    }
}

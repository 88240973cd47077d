/*
 * Stand-in for the vendor's ID service (a remote server that can't be had here): a small TCP
 * server on the loopback address that answers ServerConnector's frames (a 4-byte length, then the
 * bytes) by their kind, one session per connection:
 * - "AUTH;code;options;time" and "APPEID;code;device;nonce;time": "0", or "20002" for another
 *   authorisation code than the one it was started with;
 * - after AUTH, the card's "idcc;random": the relay "inCmd;outCmd" (Base64 of hex APDUs: an
 *   external authentication computed from the random, then a get-challenge), or "22003" for a
 *   malformed or replayed random; then the two halves of "idcc;Base64(card file)": "000000", then
 *   the identity decoded from the file (options "serverData") or the success code;
 * - after APPEID, the SM4-encrypted eID carrier id: the success code SM4-encrypted, or "22003";
 * - "TRAVEL;code;number;birth;expiry;withPicture": JSON code, flag and data from the documents
 *   added to it.
 */
package com.veltefen.service;

import android.util.Base64;

import com.veltefen.idocr.ecard.HexUtil;
import com.veltefen.jni.EIDReadCardJNI;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdServiceStub implements Closeable {

    private static final String SUCCESS = "ffffff000c8600900021fefe";

    private final String authCode;
    private final String encryptKey;
    private final ServerSocket server;
    private final Thread acceptor = new Thread(this::acceptLoop, "id-service");
    private final Map<String, String[]> documents = new ConcurrentHashMap<>();
    private final Set<String> seenRandoms = ConcurrentHashMap.newKeySet();

    /** Listens on the loopback address at a free port; see getPort. */
    public IdServiceStub(String authCode, String encryptKey) throws IOException {
        this.authCode = authCode;
        this.encryptKey = encryptKey;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A travel document the service knows, with its identity fields. */
    public void addDocument(String number, String birthDate, String expiryDate, JSONObject info) {
        documents.put(number, new String[]{birthDate, expiryDate, info.toString()});
    }

    /** Returns once the acceptor has left accept, which until then can still take a connection. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "id-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket open = socket) {
            DataInputStream in = new DataInputStream(open.getInputStream());
            DataOutputStream out = new DataOutputStream(open.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                byte[] reply = answer(session, request);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // The client ended the session.
        }
    }

    private static class Session {
        String stage = "";
        String options;
        String firstHalf;
    }

    private byte[] answer(Session session, byte[] request) {
        String text = new String(request, StandardCharsets.UTF_8);
        String[] parts = text.split(";", -1);
        try {
            if (parts[0].equals("AUTH") || parts[0].equals("APPEID")) {
                if (!authCode.equals(parts[1])) {
                    return bytes("20002");
                }
                session.stage = parts[0].equals("AUTH") ? "challenge" : "carrier";
                session.options = parts[2];
                return bytes("0");
            }
            if (parts[0].equals("TRAVEL")) {
                return bytes(travel(parts).toString());
            }
            switch (session.stage) {
                case "challenge":
                    return challenge(session, parts);
                case "fileFirst":
                    session.firstHalf = text;
                    session.stage = "fileSecond";
                    return bytes("000000");
                case "fileSecond":
                    session.stage = "";
                    return cardFile(session, session.firstHalf + text);
                case "carrier":
                    session.stage = "";
                    String carrier = new String(EIDReadCardJNI.sm4(false, encryptKey, request), StandardCharsets.UTF_8);
                    if (!carrier.matches("[0-9a-f]{32}")) {
                        return bytes("22003");
                    }
                    return EIDReadCardJNI.sm4(true, encryptKey, bytes(SUCCESS));
                default:
                    return bytes("20002");
            }
        } catch (Exception e) {
            return bytes("22003");
        }
    }

    private byte[] challenge(Session session, String[] parts) throws Exception {
        if (parts.length != 2 || !parts[1].matches("[0-9A-Fa-f]{32}") || !seenRandoms.add(parts[1])) {
            return bytes("22003");
        }
        byte[] proof = MessageDigest.getInstance("SHA-256").digest(bytes(parts[0] + parts[1]));
        String outCommand = "0082000010" + HexUtil.toHex(proof).substring(0, 32);
        String inCommand = "0084000008";
        session.stage = "fileFirst";
        return bytes(base64(inCommand) + ";" + base64(outCommand));
    }

    private byte[] cardFile(Session session, String message) throws Exception {
        String file = message.substring(message.indexOf(';') + 1);
        JSONObject identity = new JSONObject(new String(Base64.decode(file, Base64.NO_WRAP), StandardCharsets.UTF_8));
        return bytes("serverData".equals(session.options) ? identity.toString() : SUCCESS);
    }

    private JSONObject travel(String[] parts) throws Exception {
        if (!authCode.equals(parts[1])) {
            return new JSONObject().put("code", -20002).put("flag", 0);
        }
        String[] document = documents.get(parts[2]);
        if (document == null || !document[0].equals(parts[3]) || !document[1].equals(parts[4])) {
            return new JSONObject().put("code", -22003).put("flag", 3).put("data", "no document " + parts[2] + " with these dates");
        }
        JSONObject info = new JSONObject(document[2]);
        if (!Boolean.parseBoolean(parts[5])) {
            info.remove("picture");
        }
        String data = new JSONObject().put("reqid", UUID.randomUUID().toString()).put("info", info).toString();
        return new JSONObject().put("code", 0).put("flag", 0).put("data", data);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(String text) {
        return Base64.encodeToString(bytes(text), Base64.NO_WRAP);
    }
}

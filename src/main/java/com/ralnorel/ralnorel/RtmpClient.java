/*
 * Publishes a live stream to an RTMP server over a plain socket. connect must run first: it parses
 * the URL, performs the handshake, raises the outgoing chunk size and sends connect, createStream
 * and publish. After that, write turns each FLV tag into one RTMP audio or video message. Server
 * replies are only read and discarded. Failures inside connect are stored as a message for
 * getLastError instead of being thrown.
 */
package com.ralnorel.ralnorel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

public class RtmpClient {

    private Socket sock;
    private OutputStream out;
    private InputStream in;
    /**
     * Empty until connect fails, then holds that exception's message or its toString.
     */
    private String lastError = "";

    public String getLastError() { return lastError; }

    private static final byte[] AMF_NULL = {0x05};

    // ─── Connect ────────────────────────────────────────────────

    public boolean connect(String pushUrl) {
        try {
            String host;
            int port = 1935;
            String app;
            String streamKey;

            String u = pushUrl.replace("rtmp://", "");
            if (u.contains(":")) {
                int i = u.indexOf(":");
                host = u.substring(0, i);
                String r = u.substring(i + 1);
                int j = r.indexOf("/");
                port = Integer.parseInt(r.substring(0, j));
                streamKey = r.substring(j + 1);
            } else {
                host = u.substring(0, u.indexOf("/"));
                streamKey = u.substring(u.indexOf("/") + 1);
            }
            if (streamKey.contains("/")) {
                app = streamKey.substring(0, streamKey.indexOf("/"));
            } else {
                app = streamKey;
            }
            if (streamKey.contains("/")) {
                streamKey = streamKey.substring(streamKey.indexOf("/") + 1);
            }

            String tcUrl = "rtmp://" + host + ":" + port + "/" + app;

            sock = new Socket(host, port);
            sock.setTcpNoDelay(true);
            sock.setSoTimeout(30000);
            out = new BufferedOutputStream(sock.getOutputStream(), 65536);
            in = sock.getInputStream();

            doHandshake();
            // With a 1 MB chunk size, writeChunk and write can send each message as a single chunk
            // with no continuation headers, as long as messages stay within that size.
            setChunkSize(0x00100000); // 1MB chunk size

            AmfObject params = new AmfObject()
                    .put("app", app)
                    .put("tcUrl", tcUrl)
                    .put("type", "nonprivate")
                    .put("flashVer", "FMLE/3.0");
            sendCommand(3, "connect", 1, new Object[]{params});
            // Replies are only skipped; if reading fails or times out, connect carries on to the
            // next command.
            safeRead();

            sendCommand(3, "createStream", 2, new Object[]{null});
            safeRead();

            // publish goes out on message stream 1; connect and createStream use stream 0.
            sendCommand(3, "publish", 3, new Object[]{null, streamKey, "live"});
            // The publish reply is not read; the method just waits 200 ms before reporting
            // success.
            Thread.sleep(200);

            return true;
        } catch (Exception e) {
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            return false;
        }
    }

    // ─── Handshake ──────────────────────────────────────────────

    private void doHandshake() throws IOException {
        // C0
        out.write(0x03);

        // C1: time(4)=0 + 4 reserved + 1528 random = 1536 total
        byte[] c1 = new byte[1536];
        c1[4] = c1[5] = c1[6] = c1[7] = 0; // zeros for simplicity
        Random rand = new Random();
        // Bytes 0 to 7 stay zero from array initialisation, so only the remaining 1528 bytes are
        // random, giving the 1536-byte C1.
        for (int i = 8; i < 1536; i++) c1[i] = (byte) rand.nextInt();
        out.write(c1);
        out.flush();

        // S0 (version is not checked)
        in.read();

        // S1
        byte[] s1 = readBlock(1536);

        // S2
        readBlock(1536);

        // C2 = S1 (echo)
        out.write(s1);
        // Sending C2 as an exact echo of S1 completes the simple handshake.
        out.flush();
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; a stream that ends early
     * throws EOFException with the count reached.
     */
    private byte[] readBlock(int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) throw new EOFException("EOF at " + off + "/" + len);
            off += n;
        }
        return buf;
    }

    // ─── Chunk Size ─────────────────────────────────────────────

    private void setChunkSize(int size) throws IOException {
        byte[] payload = new byte[4];
        payload[0] = (byte) (size >> 24);
        payload[1] = (byte) (size >> 16);
        payload[2] = (byte) (size >> 8);
        payload[3] = (byte) size;

        // Set Chunk Size message: type=1, chunk stream id=2, streamId=0, ts=0
        byte[] basic = new byte[]{0x02};
        byte[] header = new byte[11];
        header[3] = 0; // len
        header[4] = 0;
        header[5] = 4;
        header[6] = 0x01; // type = 1
        // streamId = 0

        out.write(basic);
        out.write(header);
        out.write(payload);
        out.flush();
    }

    // ─── Chunked Write ──────────────────────────────────────────

    private void writeChunk(int csid, int msgType, int streamId, byte[] payload) throws IOException {
        // Build headers
        byte[] basic;
        if (csid < 64) {
            basic = new byte[]{(byte) csid};
        } else if (csid < 320) {
            basic = new byte[]{0, (byte) (csid - 64)};
        } else {
            basic = new byte[]{1, (byte) ((csid - 64) & 0xFF), (byte) (((csid - 64) >> 8) & 0xFF)};
        }
        byte[] head = new byte[11];
        // The timestamp bytes 0 to 2 stay zero; the length is a 24-bit big-endian value.
        head[3] = (byte) (payload.length >> 16);
        head[4] = (byte) (payload.length >> 8);
        head[5] = (byte) payload.length;
        head[6] = (byte) msgType;
        // RTMP stores the message stream id little-endian, unlike the other header fields.
        head[7] = (byte) streamId;
        head[8] = (byte) (streamId >> 8);
        head[9] = (byte) (streamId >> 16);
        head[10] = (byte) (streamId >> 24);

        out.write(basic);
        out.write(head);
        out.write(payload);
        out.flush();
    }

    // ─── AMF Encoding ───────────────────────────────────────────

    private byte[] amfString(String s) throws IOException {
        // AMF0 string body: a 2-byte big-endian byte count of the UTF-8 data, then the data, with
        // no type marker.
        byte[] data = s.getBytes("UTF-8");
        byte[] r = new byte[2 + data.length];
        r[0] = (byte) (data.length >> 8);
        r[1] = (byte) data.length;
        System.arraycopy(data, 0, r, 2, data.length);
        return r;
    }

    private byte[] amfNumber(double v) {
        byte[] r = new byte[9];
        r[0] = 0x00;
        long bits = Double.doubleToLongBits(v);
        // AMF0 number: marker 0 followed by the IEEE 754 double bits, most significant byte first.
        for (int i = 0; i < 8; i++) r[1 + i] = (byte) (bits >> (56 - i * 8));
        return r;
    }

    /**
     * Builds an AMF0 command body. It holds the name, then the transaction id, then each argument.
     * A null argument becomes the null marker, a String becomes a string value, and an AmfObject
     * becomes the object marker plus its encoding. Objects of any other type are skipped. The body
     * is sent as message type 20.
     */
    private void sendCommand(int csid, String name, double transId, Object[] args) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x02);
        bos.write(amfString(name));
        bos.write(amfNumber(transId));
        if (args != null) {
            for (Object a : args) {
                if (a == null) bos.write(AMF_NULL);
                else if (a instanceof String) {
                    bos.write(0x02);
                    bos.write(amfString((String) a));
                } else if (a instanceof AmfObject) {
                    bos.write(0x03);
                    bos.write(((AmfObject) a).encode());
                }
            }
        }
        writeChunk(csid, 20, name.equals("publish") ? 1 : 0, bos.toByteArray());
    }

    // ─── Safe Read ──────────────────────────────────────────────

    private void safeRead() {
        try { readResponse(); } catch (Exception e) { /* ignore */ }
    }

    /**
     * Reads up to 20 messages, taking each as a basic header followed by an 11-byte header, and
     * skips their bodies. Basic-header ids 0 and 1 carry one and two extra id bytes. It stops
     * after the first command, user control, window acknowledgement size or set peer bandwidth
     * message.
     */
    private void readResponse() throws IOException {
        for (int i = 0; i < 20; i++) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            int csid = b & 0x3F;
            if (csid == 0) in.read();
            else if (csid == 1) { in.read(); in.read(); }
            readBlock(3); // timestamp
            int len = ((in.read() & 0xFF) << 16) | ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
            int type = in.read() & 0xFF;
            readBlock(4); // stream id
            readBlock(len);
            if (type == 20 || type == 4 || type == 5 || type == 6) return;
        }
    }

    // ─── FLV Tag Forwarding ─────────────────────────────────────

    public void write(byte[] flvTag) throws IOException {
        // Expects an FLV tag: type, 3-byte data size, 3-byte timestamp plus an upper timestamp
        // byte, 3-byte stream id, then the data. Tags too short for their stated size are dropped
        // silently, and bytes after the data are ignored.
        if (flvTag.length < 11) return;
        int tagType = flvTag[0] & 0xFF;
        int len = ((flvTag[1] & 0xFF) << 16) | ((flvTag[2] & 0xFF) << 8) | (flvTag[3] & 0xFF);
        // The FLV extension byte at index 7 becomes the top 8 bits. Example: bytes 4 to 6 of 00 10
        // 00 with index 7 equal to 0 give 4096 ms.
        int ts = ((flvTag[7] & 0xFF) << 24) | ((flvTag[4] & 0xFF) << 16) | ((flvTag[5] & 0xFF) << 8) | (flvTag[6] & 0xFF);
        if (flvTag.length < 11 + len) return;
        byte[] data = new byte[len];
        System.arraycopy(flvTag, 11, data, 0, len);

        // Video goes on chunk stream 6, audio on chunk stream 4
        int csid = (tagType == 9) ? 6 : 4;
        // Tag type 9 is sent as a video message; every other tag type is sent as audio, type 8.
        int type = (tagType == 9) ? 0x09 : 0x08;
        byte[] basic = csid < 64 ? new byte[]{(byte) csid} : new byte[]{0, (byte) (csid - 64)};
        // Timestamps from 0xFFFFFF on go in the extended timestamp field.
        boolean useExt = ts >= 0xFFFFFF;
        int headTs = useExt ? 0xFFFFFF : ts;
        // An extended timestamp adds 4 bytes after the 11-byte message header and sets the 3-byte
        // field to 0xFFFFFF.
        int size = useExt ? 15 : 11;
        byte[] head = new byte[size];
        head[0] = (byte) (headTs >> 16);
        head[1] = (byte) (headTs >> 8);
        head[2] = (byte) headTs;
        head[3] = (byte) (data.length >> 16);
        head[4] = (byte) (data.length >> 8);
        head[5] = (byte) data.length;
        head[6] = (byte) type;
        // Message stream id 1, little-endian, matching the stream that publish used.
        head[7] = 0x01; head[8] = head[9] = head[10] = 0;
        if (useExt) {
            head[11] = (byte) (ts >> 24);
            head[12] = (byte) (ts >> 16);
            head[13] = (byte) (ts >> 8);
            head[14] = (byte) ts;
        }
        out.write(basic);
        out.write(head);
        out.write(data);
        out.flush();
    }

    // ─── Drain pending messages (safe) ──────────────────────────

    public void drainPending() {
        try {
            sock.setSoTimeout(100);
            byte[] buf = new byte[4096];
            while (in.read(buf) > 0) { /* drain */ }
        } catch (Exception e) {
            // timeout or error, OK
        }
        try { sock.setSoTimeout(30000); } catch (Exception e) {}
    }

    // ─── Cleanup ────────────────────────────────────────────────

    public void close() {
        // Each close gets its own catch, so a failure or a null on one stream still lets the
        // others close.
        try { out.close(); } catch (Exception e) {}
        try { in.close(); } catch (Exception e) {}
        try { sock.close(); } catch (Exception e) {}
    }

    /**
     * Collects AMF0 object properties with string values only; the 0x03 object marker is added by
     * sendCommand.
     */
    static class AmfObject {
        private ByteArrayOutputStream bos = new ByteArrayOutputStream();

        AmfObject put(String key, String value) {
            try {
                bos.write(0x00);
                // The key length is written as a zero high byte plus the character count capped at
                // 255.
                bos.write((byte) (key.length() > 255 ? 255 : key.length()));
                bos.write(key.getBytes("UTF-8"), 0, Math.min(255, key.length()));
                bos.write(0x02);
                byte[] vb = value.getBytes("UTF-8");
                bos.write((byte) (vb.length >> 8));
                bos.write((byte) vb.length);
                bos.write(vb);
            } catch (Exception e) {}
            return this;
        }

        byte[] encode() {
            byte[] raw = bos.toByteArray();
            byte[] r = new byte[raw.length + 3];
            System.arraycopy(raw, 0, r, 0, raw.length);
            r[raw.length] = 0x00;
            r[raw.length + 1] = 0x00;
            // Appends the AMF0 object-end sequence: an empty key followed by marker 9.
            r[raw.length + 2] = 0x09;
            return r;
        }
    }
}

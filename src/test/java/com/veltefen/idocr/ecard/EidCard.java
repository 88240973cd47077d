/*
 * Answers ISO-DEP commands in tests in place of a real card, and collects read outcomes for a test
 * thread that waits for them. identityFile and refuseWith are static, set by the tests and shared
 * by every shadow instance. Each instance remembers the file selected last, and READ BINARY reads
 * from it. Outcome queues each success result or failure code, and await takes them one at a time.
 */
package com.veltefen.idocr.ecard;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays an eID card behind Robolectric's IsoDep (use with @Config(shadows = EidCard.class)): it
 * answers SELECT, READ BINARY, GET CHALLENGE and EXTERNAL AUTHENTICATE from its serial number
 * file (4000) and its identity file (4001), or answers every command with refuseWith when set.
 */
@Implements(IsoDep.class)
public class EidCard extends ShadowIsoDep {

    public static byte[] identityFile;
    public static byte[] refuseWith;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Empty until a file is selected; copyOfRange pads a read past the end with zero bytes and
     * throws only when the offset lies beyond the end.
     */
    private byte[] selected = new byte[0];

    /**
     * Also clears refuseWith, so commands after this are answered normally again.
     */
    public static void insert(String identityJson) {
        identityFile = identityJson.getBytes(StandardCharsets.UTF_8);
        refuseWith = null;
    }

    public static Tag tag() {
        // A mock Tag with a fixed id, one technology entry and an empty extras Bundle.
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
    }

    @Implementation
    protected byte[] transceive(byte[] apdu) {
        if (refuseWith != null) {
            return refuseWith;
        }
        // The INS byte at index 1 chooses the branch; the class byte is never checked.
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                // P1 04 is a selection by name and gets a fixed reply; otherwise byte 6, the
                // second byte of the two-byte file id after Lc, picks the serial file when it is 0
                // (4000) and the identity file otherwise (4001).
                if (apdu[2] == 0x04) {
                    return ok(new byte[]{0x6F, 0x03, (byte) 0x84, 0x01, 0x45});
                }
                selected = apdu[6] == 0 ? "SERIAL--12345678".getBytes(StandardCharsets.US_ASCII) : withLength(identityFile);
                return ok(new byte[0]);
            case 0xB0:
                // P1 and P2 form a 16-bit big-endian offset.
                int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
                // Le 00 asks for 256 bytes.
                return ok(Arrays.copyOfRange(selected, offset, offset + ((apdu[4] - 1) & 0xFF) + 1));
            case 0x84:
                // Le gives the length; nextInt(0x7E) yields 0 to 0x7D, so every byte is between 1
                // and 0x7E and never zero.
                byte[] challenge = new byte[apdu[4] & 0xFF];
                for (int i = 0; i < challenge.length; i++) {
                    challenge[i] = (byte) (1 + RANDOM.nextInt(0x7E));
                }
                return ok(challenge);
            default:
                // EXTERNAL AUTHENTICATE and any other instruction succeed with no data.
                return ok(new byte[0]);
        }
    }

    private static byte[] withLength(byte[] file) {
        // A two-byte big-endian length goes in front; a 300-byte file gets 0x01 0x2C.
        byte[] data = new byte[file.length + 2];
        data[0] = (byte) (file.length >> 8);
        data[1] = (byte) file.length;
        System.arraycopy(file, 0, data, 2, file.length);
        return data;
    }

    private static byte[] ok(byte[] data) {
        // Adds the status word 90 00; copyOf leaves the last byte zero.
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    /** Records a read's outcome for the thread that waits for it. */
    public static class Outcome implements VelteFenReadCardCallBack {
        /**
         * Holds either a VeltefenResult or an Integer code; an outcome no one reads stays queued
         * for the next await.
         */
        public final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        /**
         * Keeps only the latest failure message; a success does not clear it.
         */
        public String message;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(VeltefenResult result) {
            results.add(result);
        }

        @Override
        public void onFailed(int code, String message) {
            this.message = message;
            results.add(code);
        }

        /** The VeltefenResult, or the failure code. */
        public Object await() throws InterruptedException {
            // Returns null if nothing arrives within 20 seconds.
            return results.poll(20, TimeUnit.SECONDS);
        }
    }
}

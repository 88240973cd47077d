/*
 * Stand-in for the vendor's native library (libeid, which can't be had here). APDUs go to the card
 * through NfcManager.connection, requests to the ID service through ServerConnector, SM4 is
 * BouncyCastle's. The app's licence check with the vendor (scpInit .. scpAuthentication) always
 * refuses.
 */
package com.veltefen.jni;

import android.nfc.tech.IsoDep;

import com.veltefen.idocr.ecard.Config;
import com.veltefen.idocr.ecard.HexUtil;
import com.veltefen.idocr.ecard.NfcManager;
import com.veltefen.idocr.ecard.ServerConnector;
import com.veltefen.idocr.ecard.TravelCardReader;
import com.veltefen.idocr.sdk.bean.InfoBean;

import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EIDReadCardJNI {

    /** What the vendor's licence check answers here: always refused. */
    public static final int LICENCE_REFUSED = -14001;

    private static final byte[] NO_ANSWER = {0x6F, 0x00};
    private static final EIDReadCardJNI INSTANCE = new EIDReadCardJNI();

    public static EIDReadCardJNI getInstance() {
        return INSTANCE;
    }

    /** The card's answer to the APDU, or status 6F00 when there is no card or it fails. */
    public byte[] apduFun(byte[] apdu, boolean logged) {
        IsoDep card = NfcManager.connection;
        if (card == null) {
            return NO_ANSWER;
        }
        try {
            return card.transceive(apdu);
        } catch (Exception e) {
            return NO_ANSWER;
        }
    }

    /** Sends the data to the ID service; its reply as hex. */
    public String eidSendOUT(byte[] data) {
        return ServerConnector.getInstance().sendRequest(data);
    }

    /** SM4 of the hex data with the hex key: mode 1 encrypts, 0 decrypts. The result as hex. */
    public String encryptJNI(String hexData, int mode, String hexKey) {
        return HexUtil.toHex(sm4(mode == 1, hexKey, HexUtil.fromHex(hexData)));
    }

    /** SM4 decryption of the hex data with Config.encryptKey (ECB, mode 0, the one used). */
    public byte[] SM4DecryptJNI(String hexData, int mode) {
        return sm4(false, Config.encryptKey, HexUtil.fromHex(hexData));
    }

    /** SM4/ECB with PKCS#7 padding; a wrong key or data throws IllegalArgumentException. */
    public static byte[] sm4(boolean encrypt, String hexKey, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(HexUtil.fromHex(hexKey)));
        byte[] result = new byte[cipher.getOutputSize(data.length)];
        try {
            int length = cipher.processBytes(data, 0, data.length, result, 0);
            length += cipher.doFinal(result, length);
            return Arrays.copyOf(result, length);
        } catch (Exception e) {
            throw new IllegalArgumentException("SM4 failed", e);
        }
    }

    /** Asks the ID service for the travel document's data. */
    public InfoBean getPassportInfo(String docNumber, String birthDate, String expiryDate) throws Exception {
        int connected = ServerConnector.getInstance().connect();
        if (connected != 0) {
            return new InfoBean(connected, 0, null);
        }
        String request = "TRAVEL;" + Config.authCode + ";" + docNumber + ";" + birthDate + ";" + expiryDate + ";"
                + TravelCardReader.readPicture;
        String reply = HexUtil.hexToText(eidSendOUT(request.getBytes(StandardCharsets.UTF_8)));
        if (reply.isEmpty()) {
            return new InfoBean(-13004, 0, null);
        }
        JSONObject json = new JSONObject(reply);
        return new InfoBean(json.getInt("code"), json.optInt("flag"), json.optString("data", null));
    }

    public int scpInit(String appId, int envCode, String publicKey, String secretKey) {
        return LICENCE_REFUSED;
    }

    public int scpRegisterGtCallback() {
        return LICENCE_REFUSED;
    }

    public int scpRegisterSocketCallback() {
        return LICENCE_REFUSED;
    }

    public int scpAuthentication() {
        return LICENCE_REFUSED;
    }
}

package com.veltefen.idocr.ecard;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.util.Arrays;

/**
 * Holds the one card connection that reads go through.
 */
public class NfcManager {

    private static final NfcManager INSTANCE = new NfcManager();

    /** The connected card, or null between reads. */
    public static IsoDep connection;

    public static NfcManager getInstance() {
        return INSTANCE;
    }

    /** The tag offers IsoDep. */
    public boolean checkTag(Tag tag) {
        return Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName());
    }

    /** 0 when connected, -93002 for a tag without IsoDep, -93003 when connecting fails. */
    public synchronized int connect(ReaderType type, Tag tag) {
        if (!checkTag(tag)) {
            return -93002;
        }
        IsoDep isoDep = IsoDep.get(tag);
        try {
            isoDep.connect();
            isoDep.setTimeout(5000);
        } catch (Exception e) {
            LogUtil.logException(e);
            return -93003;
        }
        connection = isoDep;
        return 0;
    }

    /** Closes and clears the connection, so the next read can connect. */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            connection = null;
        }
    }
}

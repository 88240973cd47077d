package com.veltefen.idocr.ecard;

import android.content.Context;
import android.text.TextUtils;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

/**
 * The SDK's shared settings and reading state. The integrating app sets the context, the
 * service's address (serverUrl, serverPort), authCode, appNonce and encryptKey before a read.
 */
public class Config {

    public static Context context;

    /** The ID service's host name or address; serverIp caches what it resolves to. */
    public static String serverUrl;
    public static int serverPort;
    public static String serverIp;

    public static int errorCode;
    public static VelteFenReadCardCallBack readCardCallBack;

    public static String authCode = "";
    public static String appNonce = "";
    /** The SM4 key shared with the service, 32 hex characters. */
    public static String encryptKey;
    public static String deviceInfo;
    public static int dataLength;

    /** When set, the service returns the card's identity instead of a bare success code. */
    public static boolean useServerData;
    public static boolean saveLog;
    public static boolean scpReady;
    public static int readMode;

    public static boolean readingCard;
    public static boolean cardReadDone;
    public static boolean nfcReading;
    public static boolean stopped;
    public static long readStartTime;
    public static long startTime;

    public static VeltefenResult cachedResult;
    public static String readSession;

    /**
     * True once the context and the service's address are set; otherwise errorCode holds -13001.
     */
    public static boolean isReady() {
        if (context == null || TextUtils.isEmpty(serverUrl)) {
            errorCode = -13001;
            return false;
        }
        return true;
    }
}

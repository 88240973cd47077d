/*
 * Forwards a read's start, success and failure to Config.readCardCallBack. Success and each
 * failure pass through endReading, which clears the reading flags, marks the read done and closes
 * the card connection before the app is called; failures also store their code in
 * Config.errorCode.
 */
package com.veltefen.idocr.ecard;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

/**
 * Hands a read's outcome to Config.readCardCallBack. An outcome ends the reading state and closes
 * the card connection.
 */
public class ReaderCallback {

    public void onStart() {
        VelteFenReadCardCallBack callBack = Config.readCardCallBack;
        if (callBack != null) {
            callBack.onStart();
        }
    }

    /**
     * The result is cached first, so Config.cachedResult already holds it when the app's onSuccess
     * runs.
     */
    public void onSuccess(VeltefenResult result) {
        Config.cachedResult = result;
        VelteFenReadCardCallBack callBack = endReading();
        if (callBack != null) {
            callBack.onSuccess(result);
        }
    }

    public void onFailed(int code) {
        onTravelFailed(code, null);
    }

    public void onTravelSuccess(VeltefenResult result) {
        onSuccess(result);
    }

    public void onTravelFailed(int code) {
        onTravelFailed(code, null);
    }

    /** The service's explanation, when it sent one, follows the code's message. */
    public void onTravelFailed(int code, String data) {
        Config.errorCode = code;
        VelteFenReadCardCallBack callBack = endReading();
        if (callBack != null) {
            String message = ErrorCodes.getErrorMessage(code);
            callBack.onFailed(code, data == null ? message : message + ": " + data);
        }
    }

    /**
     * The callback is read only after the state is reset and the card closed, so an outcome ends
     * the read even when no callback is set.
     */
    private VelteFenReadCardCallBack endReading() {
        Config.readingCard = false;
        Config.nfcReading = false;
        Config.cardReadDone = true;
        NfcManager.getInstance().close();
        return Config.readCardCallBack;
    }
}

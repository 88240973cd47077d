package com.veltefen.idocr.sdk.listener;

/**
 * The card place check's outcome, on the main thread: a result of 0 or more, or a negative code
 * with its message.
 */
public interface OnCardPlaceListener {

    void onSuccess(int result);

    void onFailed(int code, String message);
}

package com.veltefen.idocr.sdk.listener;

/**
 * Receives the SDK's log lines and exceptions when LogUtil.callBackSwitch is on.
 */
public interface EidLogCallBack {

    void onLog(String message);

    void onException(Exception exception);
}

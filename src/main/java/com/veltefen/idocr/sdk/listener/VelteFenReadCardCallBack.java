package com.veltefen.idocr.sdk.listener;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

/**
 * The integrating app's callback for one read: the start, then either the result or the code
 * with its message.
 */
public interface VelteFenReadCardCallBack {

    void onStart();

    void onSuccess(VeltefenResult result);

    void onFailed(int code, String message);
}

/*
 * Checks the server and app settings, then runs a native secure-channel setup and authentication
 * on a background thread. The resulting code goes to the listener on the main thread through a
 * Handler. Codes of zero or more go to onSuccess, negative ones to onFailed with a message looked
 * up in ErrorCodes. The listener is a single static field read when the message is handled, so a
 * newer call replaces the target of a result that is still pending.
 */
package com.veltefen.idocr.sdk.place;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.veltefen.idocr.ecard.Config;
import com.veltefen.idocr.ecard.ErrorCodes;
import com.veltefen.idocr.ecard.KeyProvider;
import com.veltefen.idocr.ecard.InputValidator;
import com.veltefen.idocr.sdk.listener.OnCardPlaceListener;
import com.veltefen.jni.EIDReadCardJNI;

public class CardPlaceUtils {

    private static OnCardPlaceListener mListener;
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mListener != null) {
                if (msg.arg1 >= 0) {
                    mListener.onSuccess(msg.arg1);
                } else {
                    mListener.onFailed(msg.arg1, ErrorCodes.getErrorMessage(msg.arg1));
                }

            }
        }
    };


    public static void getCardPlace(final String url, final int httpPort, final String appid, final int envCode, OnCardPlaceListener listener) {

        // The server URL and port are stored in Config before validation, so even a rejected call
        // changes them.
        Config.serverUrl = url;
        Config.serverPort = httpPort;
        mListener = listener;



        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no listener the call ends silently, without validating or contacting the
                // native layer.
                if (mListener == null) {
                    return;
                }
                Message m = new Message();
                m.arg1 = 0;
                // Validation order: an empty URL gives -13008. An app id that is not 7 or 20
                // characters or fails isValidAppId gives -13003. A bad URL, a port outside 2 to
                // 65535 or an unknown envCode gives -13009. For example, port 1 with a valid URL
                // and app id gives -13009.
                if (TextUtils.isEmpty(url.trim())) {
                    m.arg1 = -13008;
                } else if ((appid.length() == 20 || appid.length() == 7) && InputValidator.isValidAppId(appid)) {
                    if (InputValidator.isValidUrl(url)) {
                        if (!(httpPort > 1 && httpPort <= 65535)) {
                            m.arg1 = -13009;
                        } else {
                            if (!isHaveEnvCode(envCode)) {
                                m.arg1 = -13009;
                            }
                        }
                    } else {
                        m.arg1 = -13009;
                    }
                } else {
                    m.arg1 = -13003;
                }
                if (m.arg1 != 0) {
                    mHandler.sendMessage(m);
                    return;
                }
                int res;
                // A first attempt runs init, both callback registrations and authentication. Each
                // step runs only if the one before it returned 0, and the first non-zero code
                // becomes the result.
                if (!Config.scpReady) {
                    res = EIDReadCardJNI.getInstance().scpInit(appid, envCode, KeyProvider.getPublicKey(), KeyProvider.getSecretKey());
                    if (res == 0) {
                        res = EIDReadCardJNI.getInstance().scpRegisterGtCallback();
                        if (res == 0) {
                            res = EIDReadCardJNI.getInstance().scpRegisterSocketCallback();
                            if (res == 0) {
                                res = EIDReadCardJNI.getInstance().scpAuthentication();
                            }
                        }
                    }
                } else {
                    res = EIDReadCardJNI.getInstance().scpAuthentication();
                }
                // Cleared after every attempt, whatever res is.
                Config.scpReady = false;
                m.arg1 = res;
                // 将 res 回调出去
                mHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Only the nine listed environment codes are accepted.
     */
    private static boolean isHaveEnvCode(int envCode) {
        switch (envCode) {
            case 268:
            case 22616:
            case 26814:
            case 28135:
            case 48810:
            case 52302:
            case 52705:
            case 53807:
            case 59409:
                return true;
        }
        return false;
    }


}

// Plain stand-in for the real-person verification service's com.alipay.face.api.ZIMFacade. No
// verification service runs on this host, so verify never reports a pass.
package com.alipay.face.api;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Entry point of the verification service: install once per application, read the device's meta
 * infos for the server, then verify a certifyId issued by the server.
 */
public class ZIMFacade {

    private static final Set<Context> installedApplications =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final Context context;

    ZIMFacade(Context context) {
        this.context = context;
    }

    /** Prepares the service for the application that owns context. */
    public static void install(Context context) {
        installedApplications.add(context.getApplicationContext());
    }

    /** This device's facts as a JSON object text, read from the context and Build. */
    public static String getMetaInfos(Context context) {
        try {
            return new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("installed", installedApplications.contains(context.getApplicationContext()))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers on another thread with why no verification took place. */
    public void verify(String certifyId, boolean useMsgBox, ZIMCallback callback) {
        ZIMResponse response;
        if (certifyId == null || certifyId.isEmpty()) {
            response = new ZIMResponse(2001, "certifyId is empty");
        } else if (!installedApplications.contains(context.getApplicationContext())) {
            response = new ZIMResponse(2002, "ZIMFacade.install was not called");
        } else {
            response = new ZIMResponse(2003, "no verification service runs on this host");
        }
        new Thread(() -> callback.response(response), "zim-verify").start();
    }
}

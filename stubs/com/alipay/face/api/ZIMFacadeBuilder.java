// Plain stand-in for the real-person verification service's com.alipay.face.api.ZIMFacadeBuilder.
package com.alipay.face.api;

import android.content.Context;

/**
 * Makes a ZIMFacade for a context.
 */
public class ZIMFacadeBuilder {
    public static ZIMFacade create(Context context) {
        return new ZIMFacade(context);
    }
}

// Plain stand-in for the real-person verification service's com.alipay.face.api.ZIMCallback.
package com.alipay.face.api;

/**
 * Receives the outcome of ZIMFacade.verify; the return value tells whether it was handled.
 */
public interface ZIMCallback {
    boolean response(ZIMResponse response);
}

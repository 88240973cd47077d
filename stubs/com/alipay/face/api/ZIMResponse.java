// Plain stand-in for the real-person verification service's com.alipay.face.api.ZIMResponse.
package com.alipay.face.api;

/**
 * The outcome of one verification: a code and a readable reason.
 */
public class ZIMResponse {
    public int code;
    public String reason;

    public ZIMResponse(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}

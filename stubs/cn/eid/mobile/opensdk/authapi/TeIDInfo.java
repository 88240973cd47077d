/*
 * Stand-in for the phone's eID carrier API: a carrier's id and the app's request code.
 */
package cn.eid.mobile.opensdk.authapi;

import org.json.JSONException;
import org.json.JSONObject;

public class TeIDInfo {

    private final String idcarrier;
    private final String appReqCode;

    TeIDInfo(String idcarrier, String appReqCode) {
        this.idcarrier = idcarrier;
        this.appReqCode = appReqCode;
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public String toJSONString() {
        try {
            return new JSONObject().put("idcarrier", idcarrier).put("appReqCode", appReqCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

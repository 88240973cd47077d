/*
 * Stand-in for the phone's eID carrier API: one carrier's status.
 */
package cn.eid.mobile.opensdk.authapi;

public class TeIDStatus {

    private final String issuer;
    private final TeIDType type;
    private final TeIDAbilitiesTag abilities;
    final String carrierId;
    TeIDInfo info;

    TeIDStatus(String issuer, TeIDType type, TeIDAbilitiesTag abilities, String carrierId) {
        this.issuer = issuer;
        this.type = type;
        this.abilities = abilities;
        this.carrierId = carrierId;
    }

    public String getIssuer() {
        return issuer;
    }

    public TeIDType geteIDType() {
        return type;
    }

    public TeIDAbilitiesTag geteIDAbilitiesTag() {
        return abilities;
    }

    /** Null until the app's request code was fetched. */
    public TeIDInfo geteIDInfo() {
        return info;
    }
}

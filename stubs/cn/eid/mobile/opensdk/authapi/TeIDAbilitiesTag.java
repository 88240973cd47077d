/*
 * Stand-in for the phone's eID carrier API: what a carrier can do.
 */
package cn.eid.mobile.opensdk.authapi;

public enum TeIDAbilitiesTag {
    AUTH(0x01L, "identity authentication");

    private final long index;
    private final String meaning;

    TeIDAbilitiesTag(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    public long getIndex() {
        return index;
    }

    public String getMeaning() {
        return meaning;
    }
}

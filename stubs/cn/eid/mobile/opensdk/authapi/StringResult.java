/*
 * Stand-in for the phone's eID carrier API: a text the engine hands back.
 */
package cn.eid.mobile.opensdk.authapi;

public class StringResult {

    public String data;
}

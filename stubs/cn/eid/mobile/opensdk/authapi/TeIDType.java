/*
 * Stand-in for the phone's eID carrier API: how a carrier is reached.
 */
package cn.eid.mobile.opensdk.authapi;

public enum TeIDType {
    SIM
}

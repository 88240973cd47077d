/*
 * Stand-in for the phone's eID carrier API: a request's parameters (none are needed here).
 */
package cn.eid.mobile.opensdk.authapi;

public class ReqParams {
}

/*
 * Stand-in for the phone's eID carrier API: the carriers the engine lists.
 */
package cn.eid.mobile.opensdk.authapi;

import java.util.ArrayList;
import java.util.List;

public class TeIDStatusList {

    public List<TeIDStatus> statusList = new ArrayList<>();
}

package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * Overview of one component call in a request (times in ms, -1 if not known).
 */
public class CompSingleOverview implements Serializable {

    public String compName;
    public int level;
    // top level has value 0
    public long compStartTS;
    public long compGrossTime;
    public long compNetTime;
    public int compOutData;
}

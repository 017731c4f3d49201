package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * State of a monitored application thread. myThread is cleared before it is sent over RMI.
 */
public class ApplThreadOverview implements Serializable {

    public Thread myThread;
    public String threadName;
    public boolean active;
    public String userName;
    public String reqName;
    public String taskName;
    public String compName;
    public String action;
    public long firstTaskTS;
    public long sumTaskTime;
    public long reqTime;
    public long taskTime;
    public long compTime;
    public ApplThreadOverview nextOverview;
}

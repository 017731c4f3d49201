package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * Overview of a task of a request with its components in start order.
 */
public class TaskOverview implements Serializable {

    public String taskName;
    public int taskStatus;
    public long taskTS;
    public long taskTime;
    public int taskOutData;
    public CompSingleOverview[] compOverview;
}

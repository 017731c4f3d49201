package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * Overview of an ended request (times in ms, data in bytes, -1 if not known).
 */
public class RequestOverview implements Serializable {

    public String userName;
    public String reqName;
    public int reqStatus;
    // ConfMonitor.REQOK, REQCOMPNOTCLOSED, REQCOMPTOOMANYLOW or REQCOMPTOOMANYHIGH
    public long reqTS;
    public long reqTime;
    public int reqOutData;
    public int reqComp;
    // number of components of the request

    public long compNetTime;
    public String compNetTimeName;
    // component with the largest net time
    public int compOutData;
    public String compOutDataName;
    // subcomponent with the largest output data

    public TaskOverview[] taskOverview;
}

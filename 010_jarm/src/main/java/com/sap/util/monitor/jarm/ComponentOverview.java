package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * Condensed statistics of one component over all requests.
 */
public class ComponentOverview implements Serializable {

    public String compName;
    public long compAccNr;
    // number of calls
    public long compAccGrossTimeFilled;
    public long compAccNetTimeFilled;
    // number of calls with a known time
    public long compAccGrossTime;
    public long compAccNetTime;
    public long compAvgGrossTime;
    public long compAvgNetTime;
    public long compAccOutDataFilled;
    public long compAccOutData;
    public long compAvgOutData;
}

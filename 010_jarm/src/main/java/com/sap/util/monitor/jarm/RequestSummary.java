/*
 * Serializable totals over all condensed requests: counts by end status, components, time and
 * output data, the first timestamp, and averages and a rate derived from these totals.
 */
package com.sap.util.monitor.jarm;

import java.io.Serializable;

/**
 * Summary of all condensed requests.
 */
public class RequestSummary implements Serializable {

    public long reqAccNr;
    public long reqAccStatusOk;
    public long reqAccStatusCompNotClosed;
    public long reqAccStatusEndForced;
    public long reqAccComp;
    public long reqAccTime;
    public long reqAccOutDataFilled;
    public long reqAccOutData;
    public long reqFirstTS;
    public long reqAvgTime;
    public long reqAvgComp;
    public long reqPerSec;
    public long reqAvgOutData;
}

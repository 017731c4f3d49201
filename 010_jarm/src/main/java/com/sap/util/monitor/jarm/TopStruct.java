package com.sap.util.monitor.jarm;

/**
 * Slot of a TopList and the record handed to TopList.insertElem.
 */
class TopStruct {

    protected long value;
    // value ranked by the top list

    protected String objName;
    // name matched by the search pattern

    protected Object obj;
    // ranked object (ReqMonitor or ComponentOverview)

    protected int rank;
    // 1 is the largest value, 0 marks a free slot
}

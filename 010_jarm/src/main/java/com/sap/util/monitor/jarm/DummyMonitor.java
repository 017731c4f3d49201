package com.sap.util.monitor.jarm;

/**
 * @see Monitor
 * @see IMonitor
 */

class DummyMonitor implements IMonitor {


    protected DummyMonitor() {
    }

    public void endRequest(String reqName) {
        endRequest(ConfMonitor.REQOVERVIEWNONE, reqName, ConfMonitor.UNDEFDATA);
    }

    public void endRequest(String reqName, int dataLength) {
        endRequest(ConfMonitor.REQOVERVIEWNONE, reqName, dataLength);
    }
    public RequestOverview endRequest(int retOverview, String reqName) {
        return endRequest(retOverview, reqName, ConfMonitor.UNDEFDATA);
    }

    public RequestOverview endRequest(int retOverview, String reqName, int dataLength) {
        // default values are:
        // retOverview = REQOVERVIEWNONE
        // reqName = UNDEFNAME
        // dataLength = UNDEFDATA

        // there are neither components nor applicationthread which could be
        // affected. But it is possible that a condense run has to be
        // started (see ReqMonitor.startCondenseThread)

        ReqMonitor.startCondenseThread(System.currentTimeMillis());

        return null;
    }

    public void startComponent(String compName) {
        // dummy monitor do nothing
    }

    public void endComponent(String compName) {
        // dummy monitor do nothing
    }

    public void endComponent(String compName, int dataLength) {
        // dummy monitor do nothing
    }

    public void compAction(String compName, String action) {
        // dummy monitor do nothing
    }
}

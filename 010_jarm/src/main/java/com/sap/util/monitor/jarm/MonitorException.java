package com.sap.util.monitor.jarm;

/**
 * Thrown when the monitor settings are wrong or RMI cannot be started, stopped or resumed.
 */
public class MonitorException extends Exception {

    public MonitorException(String message) {
        super(message);
    }
}

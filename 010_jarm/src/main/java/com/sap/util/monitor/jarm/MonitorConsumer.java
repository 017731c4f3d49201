package com.sap.util.monitor.jarm;

/**
 * A configured monitor consumer (jarm/consumer/&lt;name&gt;/class, /switch, /restart).
 * <p>
 * The class is a Runnable with a public constructor without parameters. When the consumer
 * is switched on, the condense thread creates an instance and runs it in its own thread,
 * and again once that thread has ended and "restart" milliseconds have passed.
 */
class MonitorConsumer {

    protected static MonitorConsumer firstConsumer = null;
    protected static MonitorConsumer lastConsumer = null;

    protected String name;
    protected int consumerSwitch = ConfMonitor.SWITCHOFF;
    protected String className = ConfMonitor.UNDEFNAME;
    protected int restart = 0;
    protected MonitorConsumer succ = null;

    private Thread consumerThread = null;
    private long endTS = 0;
    // time the last run was seen ended (or failed to start)

    protected MonitorConsumer(String nameParam) {
        name = nameParam;
    }

    protected void checkAndStart(long currentTS) {
        // called by the condense thread only

        if (consumerThread != null) {
            if (consumerThread.isAlive()) {
                return;
            }
            consumerThread = null;
            endTS = currentTS;
        }
        if (consumerSwitch != ConfMonitor.SWITCHON || currentTS - endTS < restart) {
            return;
        }
        try {
            Runnable consumer = (Runnable) Class.forName(className).getDeclaredConstructor().newInstance();
            consumerThread = new Thread(consumer, ConfMonitor.threadPrefix + name);
            consumerThread.start();
        }
        catch (Exception exc) {
            // class not found or not a Runnable: try again after restart
            endTS = currentTS;
        }
    }
}

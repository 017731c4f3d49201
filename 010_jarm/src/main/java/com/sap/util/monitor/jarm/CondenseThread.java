package com.sap.util.monitor.jarm;

/**
 * This class is a Threads which removes all top request
 * and updates all components in requsets which are ready for condensing.
 * This class is also responsible for starting consumer threads. This is
 * done to avoid a lock situation.
 * <p>
 * The thread sleeps (initCondenseSleep) if no requests are ready for condensing.
 * <p>
 */

class CondenseThread implements Runnable {

    private static Thread condenseThread = null;

    private static int reqMonCount;
    // is incremented for all requests which are checked

    private static long readyListStartTS;
    // system time of last call of getReadyList ( = last call of getApplThreads)

    protected CondenseThread() {
    }

    protected static synchronized boolean condenseThreadActive() {
        // check, if there is an active thread from this class

        if (condenseThread == null || !condenseThread.isAlive()) {
            return false;
        }
        else {
            return true;
        }
    }

    private static synchronized boolean thisThreadShouldStart() {
        // this thread is allowed to start, if there is no other condense thread active

        if (condenseThread != null && condenseThread.isAlive()) {
            return false;
        }
        else {
            condenseThread = Thread.currentThread();
            return true;
        }
    }

    private static synchronized void thisThreadShouldStop() {
        // deregistration of this thread

        condenseThread = null;
    }

    public void run() {
        if (thisThreadShouldStart()) {
            do {
                reqMonCount = 0;
                readyListStartTS = System.currentTimeMillis();
                ReqMonitor reqMon;
                while ((reqMon = ReqMonitor.getReadyList()) != null) {
                    reqMon.updComponents();
                    if (!reqMon.updTopRequests()) {
                        reqMon.freeRequest(0);
                    }
                    reqMonCount++;
                }
                ApplThreadMonitor.getApplThreads(true);

                // this is the right place to start the consumers thread
                startConsumerThreads();

            } while (threadShouldContinue());

            thisThreadShouldStop();
        }
    }

    private boolean threadShouldContinue() {
        // decide, if this thread should continue
        // wait for a while after the last condensing is finished to avoid overload

        try {
            Thread.sleep(ConfMonitor.initCondenseSleep);
        }
        catch (InterruptedException exc) {
        }

        return true;
    }

    private void startConsumerThreads() {
        // the consumers should be started by the CondenseThread
        // otherwise a lock situation can occur

        MonitorConsumer consumer;
        long currentTS;

        consumer = MonitorConsumer.firstConsumer;
        if (consumer == null) {
            // no consumers have be initialized
            return;
        }

        currentTS = System.currentTimeMillis();

        do {
            consumer.checkAndStart(currentTS);

        } while ((consumer = consumer.succ) != null);

    }

}

/*
 * Exercises the monitoring library as an application would. For four requests it opens nested
 * components, ends them with output sizes and ends each request to print its per-component
 * overview. It then waits until the background condense pass has counted all four and prints the
 * summary, top requests and top components. Finally it switches the RMI server on through
 * ConfMonitor properties, prints the same figures through the looked-up stub and switches RMI off
 * again.
 */
import com.sap.util.monitor.jarm.*;

import java.rmi.Naming;
import java.util.Properties;

/**
 * Monitors a few requests with nested components, prints the condensed figures, then serves
 * them over RMI on loopback and prints them again through the stub. Run from the repo root:
 * java -Djava.security.policy=010_jarm/example/jarm.policy -cp 010_jarm/target/classes 010_jarm/example/JarmExample.java
 */
public class JarmExample {

    public static void main(String[] args) throws Exception {
        // "order" runs twice, so the condensed figures merge two requests of that name.
        String[] requests = {"order", "order", "invoice", "report"};
        for (int i = 0; i < requests.length; i++) {
            IMonitor m = TaskMonitor.getRequestMonitor("user" + i, requests[i]);
            m.startComponent("db");
            m.startComponent("db.query");
            m.compAction("db.query", "select");
            if (i == 0) {
                // While db.query is open, the thread overview shows the current request, component
                // and action; index 0 relies on this thread being the first monitored one.
                ApplThreadOverview t = OverviewMonitor.getApplThreads()[0];
                System.out.println("thread " + t.threadName + ": " + t.reqName + " / " + t.compName + " / " + t.action);
            }
            // Sleeps of 20, 40, 60 and 80 ms give each request different gross times; db.query
            // reports out data of 100 to 400.
            Thread.sleep(20 * (i + 1));
            m.endComponent("db.query", 100 * (i + 1));
            m.endComponent("db");
            m.startComponent("render");
            Thread.sleep(10);
            if (i < 3) {
                // request 3, "report", ends with render still open, which the summary counts under
                // "not closed".
                m.endComponent("render", 1000 * (i + 1));    // the last request leaves it open
            }
            // The requests report out data of 2000, 4000, 6000 and 8000.
            RequestOverview o = m.endRequest(ConfMonitor.REQOVERVIEWALL, requests[i], 2000 * (i + 1));
            System.out.println("ended " + o.reqName + " status " + o.reqStatus + " time " + o.reqTime + " out " + o.reqOutData);
            for (CompSingleOverview c : o.taskOverview[0].compOverview) {
                // Indented by level, so db.query appears under db; top-level components have level
                // 0.
                System.out.println("  " + "  ".repeat(c.level) + c.compName + " gross " + c.compGrossTime + " net " + c.compNetTime + " out " + c.compOutData);
            }
        }
        System.out.println("waiting for the condense pass (up to 10 s)");
        // There is no timeout: the loop polls every 200 ms until reqAccNr reaches the number of
        // requests.
        while (OverviewMonitor.getSummaryOfRequests().reqAccNr < requests.length) {
            Thread.sleep(200);
        }
        System.out.println("-- local");
        print(OverviewMonitor.getSummaryOfRequests(), OverviewMonitor.getTopRequests(ConfMonitor.REQOVERVIEWALL, ConfMonitor.TOPGROSSTIME, "*", 10),
              OverviewMonitor.getTopComponents(ConfMonitor.TOPGROSSTIME, null, 10));

        Properties props = new Properties();
        props.setProperty(ConfMonitor.RMISWITCH, ConfMonitor.VALUEON);
        props.setProperty(ConfMonitor.RMIPORT, "12099");
        // Setting the switch on starts the RMI monitor on port 12099, so this call must come
        // before the lookup.
        ConfMonitor.setProperties(props);
        IRmiMonitor remote = (IRmiMonitor) Naming.lookup("//localhost:12099/RmiMonitor");
        System.out.println("-- over RMI through " + remote.getClass().getSimpleName());
        print(remote.getSummaryOfRequests(), remote.getTopRequests(ConfMonitor.REQOVERVIEWALL, ConfMonitor.TOPGROSSTIME, "*", 10),
              remote.getTopComponents(ConfMonitor.TOPGROSSTIME, null, 10));
        System.out.println("components db*: " + remote.getComponents("db*", 10).length + ", switch on: " + remote.getMonitorSwitch());

        // Switching RMI off again goes through the same properties object, with only the switch
        // value changed.
        props.setProperty(ConfMonitor.RMISWITCH, ConfMonitor.VALUEOFF);
        ConfMonitor.setProperties(props);
        System.exit(0);    // the condense thread never ends
    }

    static void print(RequestSummary s, RequestOverview[] top, ComponentOverview[] comps) {
        // Averages are printed as the condense pass stored them, as whole numbers.
        System.out.println("requests " + s.reqAccNr + " (ok " + s.reqAccStatusOk + ", not closed " + s.reqAccStatusCompNotClosed
            + ") components " + s.reqAccComp + " avg time " + s.reqAvgTime + " avg out " + s.reqAvgOutData);
        for (RequestOverview r : top) {
            System.out.println("  top " + r.reqName + " (" + r.userName + ") time " + r.reqTime + " max net " + r.compNetTimeName);
        }
        for (ComponentOverview c : comps) {
            System.out.println("  comp " + c.compName + " calls " + c.compAccNr + " avg gross " + c.compAvgGrossTime
                + " avg net " + c.compAvgNetTime + " avg out " + c.compAvgOutData);
        }
    }
}

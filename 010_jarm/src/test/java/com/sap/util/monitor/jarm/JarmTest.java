/*
 * Tests the request monitor end to end: nested components and their times, end statuses set by the
 * component limits, reuse of pooled elements, condensed statistics and top lists, configuration
 * checks, RMI access from a second JVM and consumer restarts. All tests share the static monitor
 * and its condense thread. Tests that count condensed requests therefore compare with a summary
 * taken before, and wait with summaryAfter until the condense pass has caught up. The helpers
 * request, summaryAfter and props build a two-level request, wait for condensing and make property
 * sets.
 */
package com.sap.util.monitor.jarm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The monitor is static, so all tests share one state; test resources hold profile/jarm.properties.
class JarmTest {

    @BeforeAll
    static void shortCondenseSleep() {
        ConfMonitor.initCondenseSleep = 20;
    }

    @Test
    void job1RequestWithNestedComponents() throws Exception {
        IMonitor m = TaskMonitor.getRequestMonitor("u1", "job1");
        // While a request is open on this thread, getRequestMonitor hands back the same monitor
        // whatever user and name are passed, so no second request starts.
        assertSame(m, TaskMonitor.getRequestMonitor("other", "other"));
        m.startComponent("A");
        Thread.sleep(20);
        m.startComponent("B");
        m.compAction("B", "reading");
        // The thread's entry in getApplThreads shows the open request, its innermost open
        // component and that component's action.
        ApplThreadOverview t = Arrays.stream(OverviewMonitor.getApplThreads()).filter(o -> o.myThread == Thread.currentThread()).findFirst().get();
        assertEquals("job1/B/reading", t.reqName + "/" + t.compName + "/" + t.action);
        Thread.sleep(20);
        m.endComponent("B", 100);
        m.endComponent("A", 200);
        // endRequest with a name other than the request's returns null and leaves the request
        // open, so the next call can still end it.
        assertNull(m.endRequest(1, "other"));
        RequestOverview o = m.endRequest(1, "job1", 500);
        CompSingleOverview a = o.taskOverview[0].compOverview[0], b = o.taskOverview[0].compOverview[1];
        // Status 0 is a normal end; two components, the 500 bytes passed to endRequest, and B
        // nested one level under A.
        assertEquals("0 2 500 1", o.reqStatus + " " + o.reqComp + " " + o.reqOutData + " " + b.level);
        // A was open during both 20 ms sleeps and B only during the second; A's net time is its
        // gross time minus B's, e.g. 42 - 21 = 21 ms.
        assertTrue(b.compGrossTime >= 20 && a.compGrossTime >= 40);
        assertEquals(a.compGrossTime - b.compGrossTime, a.compNetTime);
        // Only subcomponents compete for compOutDataName, so B wins with 100 bytes although A
        // reported 200.
        assertEquals("B", o.compOutDataName);
    }

    @Test
    void job1EndStatusAndSwitchedOff() {
        IMonitor m = TaskMonitor.getRequestMonitor("u", "open");
        m.startComponent("A");
        m.startComponent("B");
        m.endComponent("A");    // force-closes B
        m.startComponent("C");  // left open
        RequestOverview o = m.endRequest(1, "open");
        CompSingleOverview[] c = o.taskOverview[0].compOverview;
        // Status 1 marks a component left open; A's net time, the force-closed B's gross time and
        // the open C's gross time all come back as -1, meaning unknown.
        assertEquals("1 -1 -1 -1", o.reqStatus + " " + c[0].compNetTime + " " + c[1].compGrossTime + " " + c[2].compGrossTime);

        m = TaskMonitor.getRequestMonitor("u", "low");
        for (int i = 0; i < 5; i++) { m.startComponent("C"); m.endComponent("C"); }
        assertEquals(2, m.endRequest(1, "anyName").reqStatus);   // low limit 5: any name ends it
        // Eight components pass the low limit of 5 and reach the high limit of 8, which ends the
        // request with status 3.
        m = TaskMonitor.getRequestMonitor("u", "high");
        for (int i = 0; i < 8; i++) { m.startComponent("C"); m.endComponent("C"); }
        assertEquals(3, m.endRequest(1, "high").reqStatus);
        m = TaskMonitor.getRequestMonitor("u", "high");
        for (int i = 0; i < 9; i++) { m.startComponent("C"); m.endComponent("C"); }
        assertNull(m.endRequest(1, "high"));                     // the 9th start ended it

        // With the monitor off, getRequestMonitor hands out a DummyMonitor whose endRequest
        // returns null. The finally block switches the monitor back on because the later tests
        // share this static state.
        ConfMonitor.setMonitorOff();
        try {
            IMonitor d = TaskMonitor.getRequestMonitor(null, null);
            assertTrue(d instanceof DummyMonitor);
            assertNull(d.endRequest(1, "x"));
        } finally {
            ConfMonitor.setMonitorOn();
        }
        // A null user or request name is stored as ConfMonitor.UNDEFNAME.
        assertEquals(ConfMonitor.UNDEFNAME, TaskMonitor.getRequestMonitor(null, null).endRequest(1, ConfMonitor.UNDEFNAME).userName);
    }

    @Test
    void pooledComponentKeepsNoOldLink() throws Exception {
        for (int i = 0; i < 100; i++) request("fill", 3, 1);   // fills both top lists, so the requests below are freed
        // The requests run in a new thread so that they draw on that thread's own pool from its
        // first element.
        FutureTask<Integer> task = new FutureTask<>(() -> {
            IMonitor m = TaskMonitor.getRequestMonitor("u", "pool");
            m.startComponent("A");   // element 0 of the new thread's pool of 50
            m.endComponent("A");
            m.startComponent("B");   // element 1: a second main component, left open
            m.endRequest("pool");
            summaryAfter(0);         // freed: elements 0 and 1 go back behind 2..49
            // Twelve requests of four components each use 48 elements, i.e. elements 2..49, so the
            // next request gets element 0 again.
            for (int i = 0; i < 12; i++) {
                m = TaskMonitor.getRequestMonitor("u", "pool");
                for (int j = 0; j < 4; j++) { m.startComponent("C"); m.endComponent("C"); }
                m.endRequest("pool");
            }
            m = TaskMonitor.getRequestMonitor("u", "pool");
            m.startComponent("A");   // element 0 again, its only main component
            m.endComponent("A");
            // A status of 0 shows that the reused element brings nothing of its earlier request
            // along.
            return m.endRequest(1, "pool").reqStatus;
        });
        new Thread(task).start();
        // The 10 s timeout makes the test fail rather than block if the thread never returns.
        assertEquals(0, task.get(10, TimeUnit.SECONDS));   // and endRequest does not hang
    }

    @Test
    void job2CondensedStatistics() throws Exception {
        // Counts are taken as differences from this summary because earlier tests have already
        // added to the same totals.
        RequestSummary before = summaryAfter(0);
        request("top.a", 40, 900);
        request("top.b", 10, 100);
        RequestSummary s = summaryAfter(before.reqAccNr + 2);
        // Two requests of two components each, with 900 + 100 = 1000 bytes of output.
        assertEquals("2 4 1000", (s.reqAccNr - before.reqAccNr) + " " + (s.reqAccComp - before.reqAccComp) + " " + (s.reqAccOutData - before.reqAccOutData));
        // The average is the accumulated time divided by the request count, using integer
        // division.
        assertEquals(s.reqAccTime / s.reqAccNr, s.reqAvgTime);

        // In top list 1, ranked by gross time and filtered by top.*, top.a (40 ms sleep) ranks
        // above top.b (10 ms).
        RequestOverview[] top = OverviewMonitor.getTopRequests(1, ConfMonitor.TOPGROSSTIME, "top.*", 10);
        assertEquals("top.a top.b", top[0].reqName + " " + top[1].reqName);
        assertEquals(100, OverviewMonitor.getTopRequests(1, ConfMonitor.TOPOUTDATA, "top.b", 10)[0].reqOutData);
        // The last argument caps the number of entries returned.
        assertEquals(1, OverviewMonitor.getTopRequests(1, ConfMonitor.TOPOUTDATA, "*", 1).length);
        // Top list 0 and a net-time ranking of requests both return null rather than an empty
        // array.
        assertNull(OverviewMonitor.getTopRequests(0, ConfMonitor.TOPGROSSTIME, "*", 10));
        assertNull(OverviewMonitor.getTopRequests(1, ConfMonitor.TOPNETTIME, "*", 10));

        ComponentOverview[] comps = OverviewMonitor.getComponents("top.*", 10);
        // top.sub ran twice with 900 and 100 bytes, so it averages 500 bytes per call.
        assertEquals("top.comp top.sub 2 500", comps[0].compName + " " + comps[1].compName + " " + comps[1].compAccNr + " " + comps[1].compAvgOutData);
        // The pattern top* matches without the dot; top.sub leads by output data because only the
        // subcomponent was given bytes.
        assertEquals("top.sub", OverviewMonitor.getTopComponents(ConfMonitor.TOPOUTDATA, "top*", 10)[0].compName);
        // A pattern without a wildcard matches only the exact name.
        assertEquals(1, OverviewMonitor.getComponents("top.sub", 10).length);

        // A thread that ends while its request is still open no longer appears in getApplThreads.
        Thread t = new Thread(() -> TaskMonitor.getRequestMonitor("u", "dies").startComponent("X"));
        t.start();
        t.join();
        assertTrue(Arrays.stream(OverviewMonitor.getApplThreads()).noneMatch(o -> o.myThread == t));
    }

    @Test
    void job3Configuration() throws Exception {
        // After setProperties(null), getProperties reports the profile's values: low limit 5, high
        // limit 8 and the Probe consumer class.
        ConfMonitor.setProperties(null);
        Properties p = ConfMonitor.getProperties();
        assertEquals("5 8 " + Probe.class.getName(), p.getProperty("jarm/maxreqcomplow") + " " + p.getProperty("jarm/maxreqcomphigh")
            + " " + p.getProperty("jarm/consumer/probe/class"));
        // The high limit is raised to 10 and then set back to 8, the value the later tests and the
        // profile expect.
        ConfMonitor.setProperties(props("jarm/maxreqcomphigh", "10"));
        assertEquals("10", ConfMonitor.getProperties().getProperty("jarm/maxreqcomphigh"));
        ConfMonitor.setProperties(props("jarm/maxreqcomphigh", "8"));
        // A low limit of 9, above the high limit of 8, is refused with the parameter name and
        // value, and the old low limit of 5 stays in place.
        assertEquals("Parameter: jarm/maxreqcomplow Wrong value: 9",
            assertThrows(MonitorException.class, () -> ConfMonitor.setProperties(props("jarm/maxreqcomplow", "9"))).getMessage());
        assertEquals("5", ConfMonitor.getProperties().getProperty("jarm/maxreqcomplow"));
        assertEquals("Wrong parameter: jarm/unknown",
            assertThrows(MonitorException.class, () -> ConfMonitor.setProperties(props("jarm/unknown", "1"))).getMessage());

        // jarm/switch off has the same effect as setMonitorOff, and switching it back on restores
        // the state shared with the other tests.
        ConfMonitor.setProperties(props("jarm/switch", "off"));
        assertFalse(ConfMonitor.getMonitorSwitch());
        assertTrue(TaskMonitor.getRequestMonitor("u", "off") instanceof DummyMonitor);
        ConfMonitor.setProperties(props("jarm/switch", "on"));
    }

    @Test
    void job4RmiFromAnotherJvm() throws Exception {
        int port;
        // Binding port 0 and closing the socket again finds a free port for the server JVM's
        // registry.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The child runs RmiServer on the same class path, with a policy file for the security
        // manager that RMI installs.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.security.policy=../../example/jarm.policy",
            "-cp", System.getProperty("java.class.path"), RmiServer.class.getName(), Integer.toString(port))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
             Writer in = new OutputStreamWriter(server.getOutputStream())) {
            // The server prints on only after RMI is up, so the lookup below cannot run too early.
            assertEquals("on", out.readLine());
            String url = "//localhost:" + port + "/RmiMonitor";
            IRmiMonitor r = (IRmiMonitor) Naming.lookup(url);
            // The registry hands back the generated stub class.
            assertTrue(r instanceof RmiMonitor_Stub);
            assertEquals(1, r.getSummaryOfRequests().reqAccNr);
            // The rmi request has the components rmi.comp and rmi.sub; index 1 is rmi.sub with its
            // 10 bytes.
            assertEquals(10, r.getTopRequests(1, ConfMonitor.TOPOUTDATA, "rmi", 1)[0].taskOverview[0].compOverview[1].compOutData);
            assertEquals("rmi.sub", r.getTopComponents(ConfMonitor.TOPCALLNUM, "rmi.sub", 5)[0].compName);
            assertEquals(2, r.getComponents("rmi.*", 5).length);
            // The server's single request ran in its main thread.
            assertEquals("main", r.getApplThreads()[0].threadName);
            assertEquals("5", r.getProperties().getProperty("jarm/maxreqcomplow"));
            // Remote calls act on the server's monitor, and a refused setting comes back as
            // MonitorException.
            r.setMonitorOff();
            assertFalse(r.getMonitorSwitch());
            assertThrows(MonitorException.class, () -> r.setProperties(props("jarm/unknown", "1")));
            // Writing a line to the server's input makes it switch RMI off and print off, after
            // which the name is no longer bound.
            in.write("off\n");
            in.flush();
            assertEquals("off", out.readLine());
            assertThrows(NotBoundException.class, () -> Naming.lookup(url));
        } finally {
            // destroy stops the child JVM even when an assertion above has failed.
            server.destroy();
        }
    }

    // server JVM of job 4: switching RMI on installs a security manager for its whole JVM
    public static class RmiServer {
        /**
         * Condenses one request, switches RMI on at the port given in args[0], then reads stdin:
         * the first line switches RMI off and the second ends the JVM.
         */
        public static void main(String[] args) throws Exception {
            ConfMonitor.initCondenseSleep = 20;
            request("rmi", 5, 10);
            summaryAfter(1);
            ConfMonitor.setProperties(props("jarm/rmi/switch", "on", "jarm/rmi/port", args[0]));
            System.out.println("on");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            in.readLine();
            ConfMonitor.setProperties(props("jarm/rmi/switch", "off"));
            System.out.println("off");
            in.readLine();
            System.exit(0);
        }
    }

    @Test
    void job5ConsumerStartedAgainAfterRestart() throws Exception {
        // a consumer whose class is missing must not stop the condense thread
        ConfMonitor.setProperties(props("jarm/consumer/missing/class", "no.such.Consumer", "jarm/consumer/missing/switch", "on"));
        // Ending a request gives the monitor work; the consumer with a missing class must not stop
        // the pass from starting the probe.
        TaskMonitor.getRequestMonitor("u", "c").endRequest("c");
        int n = Probe.starts.size();
        // Waits up to 100 × 50 ms = 5 s for two more probe starts.
        for (int i = 0; i < 100 && Probe.starts.size() < n + 2; i++) Thread.sleep(50);
        // The probe runs in a thread named Jarm followed by its consumer key.
        assertEquals("Jarmprobe", Probe.thread);
        assertTrue(Probe.starts.get(n + 1) - Probe.starts.get(n) >= 200);   // restart=200 in the profile
    }

    public static class Probe implements Runnable {
        /**
         * A Vector, because the consumer thread adds to the list while the test thread reads it.
         */
        static final List<Long> starts = new Vector<>();
        static volatile String thread;

        public void run() {
            starts.add(System.currentTimeMillis());
            thread = Thread.currentThread().getName();
        }
    }

    // components <prefix>.comp and <prefix>.sub, the prefix being the request name up to a dot
    static void request(String name, int millis, int out) throws InterruptedException {
        // A name without a dot, such as rmi, is its own prefix, giving rmi.comp and rmi.sub.
        String c = name.split("\\.")[0];
        IMonitor m = TaskMonitor.getRequestMonitor("u", name);
        m.startComponent(c + ".comp");
        m.startComponent(c + ".sub");
        // The sleep sets the gross time of both components; the output bytes go to the
        // subcomponent and to the request, not to .comp.
        Thread.sleep(millis);
        m.endComponent(c + ".sub", out);
        m.endComponent(c + ".comp");
        m.endRequest(name, out);
    }

    // waits until nr requests are condensed and the pass has ended (the condense sleep is 20 ms)
    static RequestSummary summaryAfter(long nr) throws InterruptedException {
        // If nr is never reached, the loop still returns after 100 polls of 50 ms, and the
        // caller's assertions fail instead.
        for (int i = 0; i < 100 && OverviewMonitor.getSummaryOfRequests().reqAccNr < nr; i++) Thread.sleep(50);
        Thread.sleep(100);
        return OverviewMonitor.getSummaryOfRequests();
    }

    static Properties props(String... keyValues) {
        Properties p = new Properties();
        // Arguments are read as key-value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }
}

/*
 * Runs the store-and-forward services end to end on a server started inside this JVM. Each test
 * registers destinations through the configuration services, stores transactions through
 * receive.storeTransaction and reads them back through getTxn. Forwarded transactions land in
 * answer(), whose reply is set by the shared static reply. A small SMTP listener collects the
 * mails that error handling sends, so mailing can be asserted. All tests share one server and one
 * store, so each test uses its own destination names, and start() clears those names before any
 * test runs.
 */
package brineTro;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.util.Values;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The store-and-forward services, run as the server runs them; destinations send to answer() below. */
public class StoreForwardTest {

	/**
	 * Both ports are picked while free during start(): port is the server's, and smtpPort belongs
	 * to the fake mail listener.
	 */
	static int port, smtpPort;
	/**
	 * volatile because the test thread sets it while answer() may read it on a server thread.
	 */
	static volatile String reply = "OK";
	/**
	 * Copy-on-write lists, because server threads and the listener thread add to them while the
	 * test thread reads them.
	 */
	static final List<IData> received = new CopyOnWriteArrayList<IData>();
	static final List<String> mails = new CopyOnWriteArrayList<String>();

	/** The destination's service: answers as the link's inbound service does. */
	public static void answer(IData pipeline) {
		// The forwarding side reads the errorCode of the result. With reply "OK" the transaction
		// is deleted from the store; any other text is stored as the transaction's ErrorMsg, as
		// sendTransToDest asserts.
		received.add(pipeline);
		((Values) pipeline).put("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>" + reply + "</errorCode>");
	}

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 and closing the socket again yields a port that was free at that moment;
		// the server is then started on it through server.port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("server.port", String.valueOf(port));
		Server.main(new String[0]);
		// After startup, shutDown stops polling, so only startUpSchedulesPollingAndShutDownStopsIt
		// turns polling on.
		call("brineTro.startUpShutDown", "shutDown");
		// Removes what an earlier run left in the persistent store and configuration; otherwise
		// addDestination would answer "Destination name already present".
		for (String dest : new String[] {"D1", "T1", "S1", "S2", "P4", "P5"}) {
			admin("deleteAllTxn", "DestinationName", dest);
			admin("deleteDestination", "DestinationName", dest);
		}
		// This socket is never closed; it lives as long as the daemon listener does.
		ServerSocket smtp = new ServerSocket(0);
		smtpPort = smtp.getLocalPort();
		// Speaks just enough SMTP for one connection at a time. It greets with 220 and answers
		// every command with 250, except DATA, which gets 354. Body lines are collected until a
		// lone "." and then stored as one mail. The session ends at QUIT with 221.
		Thread listener = new Thread(() -> {
			while (true) {
				try (Socket s = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream());
					out.print("220 test\r\n");
					out.flush();
					StringBuilder mail = null;
					// The loop flushes after every line, so the client sees each reply before it
					// sends the next command.
					for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); out.flush()) {
						if (mail == null) {
							out.print(line.startsWith("DATA") ? "354 go\r\n" : "250 ok\r\n");
							mail = line.startsWith("DATA") ? new StringBuilder() : null;
						} else if (line.equals(".")) {
							// The mail is added before the 250 is sent, and the client waits for
							// that 250, so the mail is already in mails when the service call
							// returns.
							mails.add(mail.toString());
							mail = null;
							out.print("250 ok\r\n");
						} else {
							mail.append(line).append('\n');
						}
					}
					out.print("221 bye\r\n");
					out.flush();
				} catch (Exception e) {
					// Any socket error ends the listener; setDaemon keeps it from holding the JVM
					// open.
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * Pairs alternate name and value; for example call("f", "s", "a", 1) invokes f:s with the
	 * pipeline {a=1}. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Values call(String folder, String service, Object... pairs) throws Exception {
		Values pipeline = new Values();
		for (int i = 0; i < pairs.length; i += 2) {
			pipeline.put((String) pairs[i], pairs[i + 1]);
		}
		return (Values) Service.doInvoke(folder, service, pipeline);
	}

	static Values admin(String service, Object... pairs) throws Exception {
		return call("brineTro.configuration", service, pairs);
	}

	/**
	 * Points the destination back at this server with interface brineTro.StoreForwardTest and
	 * service answer, so forwarding calls answer(); error mails go to the fake SMTP listener.
	 */
	static Values addDestination(String name, String interval, String inbound) throws Exception {
		return admin("addADestination", "DestinationName", name, "ContinuousFlag", "Y", "EmailId", "ops@localhost",
			"SmtpHostName", "localhost:" + smtpPort, "PollingInterval", interval, "InboundProcessFlag", inbound,
			"OutboundProcessFlag", "Y", "Server", "localhost:" + port, "InterfaceName", "brineTro.StoreForwardTest",
			"ServiceName", "answer", "UserName", "Administrator", "Password", "pw");
	}

	/**
	 * Builds the transaction as receive.storeTransaction expects it: a ControlArea plus a DataArea
	 * with a Header and two Line records. The value "A & B" checks XML escaping. The output must
	 * hold STATUS and nothing else.
	 */
	static String store(String dest, String transname) throws Exception {
		Values area = new Values(), header = new Values(), xml = new Values(), data = new Values(), transdata = new Values();
		area.put("TRANSID", transname);
		header.put("MAKTX", "A & B");
		Values line1 = new Values(), line2 = new Values();
		line1.put("WERKS", "1000");
		line2.put("WERKS", "2000");
		data.put("Header", header);
		data.put("Line", new IData[] {line1, line2});
		xml.put("ControlArea", area);
		xml.put("DataArea", data);
		transdata.put("xmldata", xml);
		transdata.put("dest", dest);
		transdata.put("org", "O1");
		transdata.put("controlarea", area);
		Values mrodata = new Values();
		mrodata.put("transname", transname);
		mrodata.put("transdata", transdata);
		Values out = call("brineTro.receive", "storeTransaction", "mrodata", mrodata);
		assertEquals(1, out.size());
		return out.getString("STATUS");
	}

	static Values trans(String key) throws Exception {
		// Yields the stored record, or null when the key is not in the store.
		return (Values) admin("getTxn", "Key", key).get("Trans");
	}

	@Test
	void destinationAdmin() throws Exception {
		assertEquals(0, addDestination("D1", "600", "Y").size());
		assertEquals("Destination name already present", addDestination("D1", "600", "Y").getString("message"));
		assertEquals("Error Encountered, see log file", admin("addADestination", "DestinationName", "D2").getString("message"));
		assertNotNull(((Values) admin("getDestinationList").get("Destinations")).get("D1"));
		assertNull(((Values) admin("getDestinationList").get("Destinations")).get("D2"));

		Values changed = admin("getDestination", "DestinationName", "D1").getValues("Destination");
		changed.put("ContinuousFlag", "N");
		// The cursor's first() is true only when the output has an entry, so this asserts that
		// modifyDestination returned an empty pipeline, which means success.
		assertEquals(0, Service.doInvoke("brineTro.configuration", "modifyDestination", changed).getCursor().first() ? 1 : 0);
		assertEquals("N", admin("getDestination", "DestinationName", "D1").getValues("Destination").getString("ContinuousFlag"));
		assertEquals("Error in modify", admin("modifyDestination", "DestinationName", "D9").getString("message"));

		assertEquals(0, admin("deleteDestination", "DestinationName", "D1").size());
		assertNull(admin("getDestination", "DestinationName", "D1").get("Destination"));
	}

	@Test
	void transactionAdmin() throws Exception {
		addDestination("T1", "600", "Y");
		store("T1", "T1|1");
		store("T1", "T1|2");
		Values keys = admin("displayTxnKeys", "DestinationName", "T1").getValues("keys");
		// The keys come back as a record that maps each key to itself.
		assertEquals("{T1|1=T1|1, T1|2=T1|2}", keys.toString());
		// A bare "T" matches none of the T1 keys.
		assertEquals(0, admin("displayTxnKeys", "DestinationName", "T").getValues("keys").size());

		// modifyTxn replaces the xmldata and stores ErrorMessage under ErrorMsg; success is shown
		// by the absence of a message.
		assertNull(admin("modifyTxn", "Key", "T1|1", "xmldata", "<X>1</X>", "ErrorMessage", "checked").get("message"));
		assertEquals("<X>1</X>", trans("T1|1").getString("xmldata"));
		assertEquals("checked", trans("T1|1").getString("ErrorMsg"));

		assertNull(admin("deleteTxn", "Key", "T1|1").get("message"));
		assertNull(trans("T1|1"));
		// A second delete of the same key reports an error, because no record is left to remove.
		assertEquals("Error Encountered while deleting", admin("deleteTxn", "Key", "T1|1").getString("message"));
		assertNotNull(admin("modifyTxn", "Key", "T1|1", "xmldata", "<X/>").get("message"));

		admin("deleteAllTxn", "DestinationName", "T1");
		assertEquals(0, admin("displayTxnKeys", "DestinationName", "T1").getValues("keys").size());
		admin("deleteDestination", "DestinationName", "T1");
	}

	@Test
	void storeTransaction() throws Exception {
		addDestination("S1", "600", "Y");
		addDestination("S2", "600", "N");
		assertEquals("SUCCESS", store("S1", "S1|1"));
		Values record = trans("S1|1");
		// The stored xmldata is the record tree written as XML, with "&" escaped and the Line
		// array written as repeated elements.
		assertEquals("<ControlArea><TRANSID>S1|1</TRANSID></ControlArea><DataArea><Header><MAKTX>A &amp; B</MAKTX></Header>"
			+ "<Line><WERKS>1000</WERKS></Line><Line><WERKS>2000</WERKS></Line></DataArea>", record.getString("xmldata"));
		// replaceFirst drops the xmldata entry, so the remaining fields can be compared as one
		// string in the order Values.toString gives them.
		assertEquals("{Dest=S1, Org=O1, Site=null, ErrorMsg=, TRANSID=S1|1}", record.toString().replaceFirst("xmldata=.*?DataArea>, ", ""));

		// FAIL is returned for an unknown destination (S9), for a name without the "|" form
		// (S1-2), and for S2, whose InboundProcessFlag is N; S2's transaction is not stored
		// either.
		assertEquals("FAIL", store("S9", "S9|1"));
		assertEquals("FAIL", store("S1", "S1-2"));
		assertEquals("FAIL", store("S2", "S2|1"));
		assertNull(trans("S2|1"));
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// An unknown destination gets its own error folder; the log file is named after today's
		// date and resolved against the working directory.
		assertTrue(Files.readString(Path.of("packages/brineTro/logs/Error/S9/" + day + ".log")).contains("Unable to find destination configuration for 'S9'"));
		admin("deleteAllTxn", "DestinationName", "S1");
	}

	@Test
	void startUpSchedulesPollingAndShutDownStopsIt() throws Exception {
		addDestination("P4", "1", "Y");
		store("P4", "P4|1");
		call("brineTro.startUpShutDown", "startUp");
		// Waits at most 50 × 100 ms, which is 5 s, for the scheduled polling to forward and delete
		// the transaction.
		for (int i = 0; i < 50 && trans("P4|1") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(trans("P4|1"));
		call("brineTro.startUpShutDown", "shutDown");
		store("P4", "P4|2");
		// After shutDown nothing polls, so the second transaction is still in the store after 2.5
		// s.
		Thread.sleep(2500);
		assertNotNull(trans("P4|2"));
		admin("deleteAllTxn", "DestinationName", "P4");
		admin("deleteDestination", "DestinationName", "P4");
	}

	@Test
	void sendTransToDest() throws Exception {
		addDestination("P5", "600", "Y");
		store("P5", "P5|1");
		int mailed = mails.size();
		reply = "FAIL - no such item";
		// The first failure stores the destination's reply as the transaction's ErrorMsg.
		call("brineTro.polling", "sendTransToDest", "Destination", "P5");
		assertEquals("FAIL - no such item", trans("P5|1").getString("ErrorMsg"));
		call("brineTro.polling", "sendTransToDest", "Destination", "P5");
		// Two identical failures produce only one mail, because ErrorTracker mails a message again
		// only once it differs from the last one for that destination.
		assertEquals(mailed + 1, mails.size());
		assertTrue(mails.get(mailed).contains("Error received from Destination:FAIL - no such item"));

		reply = "OK";
		received.clear();
		call("brineTro.polling", "sendTransToDest", "Destination", "P5");
		assertNull(trans("P5|1"));
		// The forwarded record carries its Dest but no ErrorMsg, even though earlier attempts
		// stored one.
		Values sent = (Values) received.get(0);
		assertEquals("P5", sent.getString("Dest"));
		assertNull(sent.get("ErrorMsg"));
		admin("deleteDestination", "DestinationName", "P5");
	}
}

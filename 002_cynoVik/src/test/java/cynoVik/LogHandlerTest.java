/*
 * Checks LogHandler.writeLog against the daily files under logs/Process and logs/Error and against
 * a minimal SMTP listener named in EMail.config. Each test adds the current milliseconds to its
 * process name, so its log folders start empty. An error repeated within the hour must be neither
 * written nor mailed again, while a different message is. An error that can be neither written nor
 * mailed must not throw.
 */
package cynoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class LogHandlerTest {

	/** Mails received by a minimal SMTP listener on a free port of this machine. */
	static final List<String> mails = new CopyOnWriteArrayList<String>();

	/**
	 * Binding port 0 picks a free port. The thread greets with 220, collects the lines after DATA
	 * until the "." line as one mail, answers 221 to QUIT, and answers 250 to every other command.
	 * It is a daemon so that it does not keep the JVM alive, and any exception ends it.
	 */
	static int startSmtp() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.print("220 test\r\n");
					out.flush();
					StringBuilder mail = new StringBuilder();
					for (String line; (line = in.readLine()) != null;) {
						if (line.startsWith("DATA")) {
							out.print("354 go\r\n");
							out.flush();
							while (!(line = in.readLine()).equals(".")) {
								mail.append(line).append('\n');
							}
							mails.add(mail.toString());
						} else if (line.startsWith("QUIT")) {
							out.print("221 bye\r\n");
							out.flush();
							break;
						}
						// After the message body this 250 also serves as the acceptance of the
						// mail.
						out.print("250 ok\r\n");
						out.flush();
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/**
	 * An empty string when no file was written, so assertions fail on content instead of with an
	 * exception.
	 */
	static String log(String type, String process) throws Exception {
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File file = new File("packages/mroMxSapR3LINK/logs/" + type + "/" + process + "/" + day + ".log");
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	/**
	 * K1 is the key and the last true selects a process entry, expected as "Key: K1", the text
	 * with CRLF, and a #### separator. Counting pieces minus one after split("SAP down") gives how
	 * often the message was written: 1 after two calls.
	 */
	@Test
	void writesProcessEntriesAndMailsAnErrorOncePerHour() throws Exception {
		Files.writeString(new File("packages/mroMxSapR3LINK/config/EMail.config").toPath(),
			"[EMail]\nSMTPServer=localhost:" + startSmtp() + "\nMailFrom=link@localhost\nMailTo=ops@localhost\n");
		String p = "LogTest" + System.currentTimeMillis();

		LogHandler.writeLog("K1", "processed file A", null, false, p, true);
		String process = log("Process", p);
		assertTrue(process.contains("Key: K1\r\nprocessed file A\r\n"));
		assertTrue(process.contains("####"));

		LogHandler.writeLog(null, "SAP down", new IllegalStateException("no route"), true, p, false);
		LogHandler.writeLog(null, "SAP down", null, true, p, false);
		String error = log("Error", p);
		assertTrue(error.contains("Exception Message: no route"));
		assertEquals(1, error.split("SAP down").length - 1, "the repeat within the hour is not written");
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("Subject: R3LINK Error in " + p + " - link@localhost"));
		assertTrue(mails.get(0).contains("SAP down"));

		LogHandler.writeLog(null, "another error", null, true, p, false);
		assertTrue(log("Error", p).contains("another error"));
		assertEquals(2, mails.size());
	}

	/**
	 * The port comes from a socket that was already closed, so the mail cannot be sent. A plain
	 * file sits where the process's error folder belongs, so the log cannot be written.
	 */
	@Test
	void anErrorThatCanBeNeitherWrittenNorMailedEnds() throws Exception {
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		Files.writeString(new File("packages/mroMxSapR3LINK/config/EMail.config").toPath(),
			"[EMail]\nSMTPServer=localhost:" + closed + "\nMailFrom=link@localhost\nMailTo=ops@localhost\n");
		String p = "LogBlocked" + System.currentTimeMillis();
		// a file where the process's error folder belongs
		Files.writeString(new File("packages/mroMxSapR3LINK/logs/Error/" + p).toPath(), "");

		assertDoesNotThrow(() -> LogHandler.writeLog(null, "SAP down", null, true, p, false));
	}
}

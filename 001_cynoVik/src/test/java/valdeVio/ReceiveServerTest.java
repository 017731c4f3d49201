/*
 * Starts the JCo servers BatchServer and IDocServer against a gateway on localhost. Calls are
 * delivered by dropping XML files into sap/outbound/<progid>. The tests check the files each
 * server writes into its xml.path folder and the lines in the package's daily Process and Error
 * logs. send is public because StartTest uses it to feed IDocs to its own server.
 */
package valdeVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The JCo servers as SAP calls them: calls put in the SAP stand-in's outbound folder of their program id. */
public class ReceiveServerTest {

	/**
	 * Each call creates a new temporary folder under the working directory, so written() only
	 * lists files from this server. key names the version property (batchVersion or idocVersion),
	 * whose value also appears in the log folder name, for example BatchReceive_T1.
	 */
	static Properties server(String progid, String key, String section) throws Exception {
		Properties properties = new Properties();
		properties.put("jco.server.gwhost", "localhost");
		properties.put("jco.server.progid", progid);
		properties.put("xml.path", Files.createTempDirectory(Path.of("."), "xml").toString());
		properties.put(key, section);
		return properties;
	}

	/** SAP sends the call of the file and has handled it when it lands in done/ or failed/. */
	public static File send(String progid, String name, String xml) throws Exception {
		// Writing to .tmp and then renaming means a complete file is the only .xml that appears.
		// The loop waits up to 10 s for it to be taken; if it was not moved to done/, the failed/
		// path is returned whether or not that file exists.
		File out = new File("sap/outbound/" + progid);
		out.mkdirs();
		Files.writeString(new File(out, name + ".tmp").toPath(), xml);
		new File(out, name + ".tmp").renameTo(new File(out, name + ".xml"));
		for (int i = 0; i < 100 && new File(out, name + ".xml").exists(); i++) {
			Thread.sleep(100);
		}
		return new File(out, "done/" + name + ".xml").exists() ? new File(out, "done/" + name + ".xml") : new File(out, "failed/" + name + ".xml");
	}

	/**
	 * Reads the log of the current day, named yyyyMMdd.log, under logs/<kind>/<process>.
	 */
	static String log(String kind, String process) throws Exception {
		return Files.readString(Path.of("packages/mroMxSapR3LINK/logs/" + kind + "/" + process + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
	}

	/**
	 * Names begin with a 17-digit timestamp, so sorting puts them in the order they were written.
	 */
	static String[] written(Properties properties) {
		String[] names = new File(properties.getProperty("xml.path")).list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * The repository gets the Z_B2B_BATCH interface and its ZB2B_BATCH structure from the cache
	 * only. The server is also registered as exception listener, so the uncached Z_OTHER call is
	 * logged as an error and writes no file. The answer is expected to carry BATCH_RC 1.
	 */
	@Test
	void batchCallIsWrittenAnsweredAndLogged() throws Exception {
		IRepository repository = JCO.createRepository("serverRepository", "T1");
		JCO.MetaData function = new JCO.MetaData("Z_B2B_BATCH");
		function.addInfo("BATCH_TABLE", 99, 2, 0, 0, 0, "ZB2B_BATCH");
		repository.addFunctionInterfaceToCache(function);
		JCO.MetaData structure = new JCO.MetaData("ZB2B_BATCH");
		structure.addInfo("H_BUNDLE", 0, 10, 0, 0);
		structure.addInfo("H_MATNR", 0, 18, 10, 0);
		repository.addStructureDefinitionToCache(structure);
		Properties properties = server("T_BATCH", "batchVersion", "T1");
		BatchServer server = new BatchServer(properties, repository);
		JCO.addServerExceptionListener(server);
		server.start();
		try {
			File answer = send("T_BATCH", "call1", Files.readString(Path.of("sap/examples/Z_B2B_BATCH.xml")));
			assertEquals("done", answer.getParentFile().getName());
			assertTrue(Files.readString(answer.toPath()).contains("<BATCH_RC>1</BATCH_RC>"));
			String[] files = written(properties);
			assertEquals(1, files.length);
			assertTrue(files[0].matches("\\d{17}_Z_B2B_BATCH\\.xml"), files[0]);
			String xml = Files.readString(Path.of(properties.getProperty("xml.path"), files[0])).replaceAll(">\\s+<", "><");
			assertTrue(xml.contains("<Z_B2B_BATCH><TABLES><BATCH_TABLE><item><H_BUNDLE/><H_MATNR>4711</H_MATNR><H_IDENT>XII</H_IDENT>"), xml);
			assertTrue(xml.contains("<H_MATNR>4712</H_MATNR>"), xml);
			assertTrue(log("Process", "BatchReceive_T1").contains("Received Batch: " + files[0]));

			// a function whose interface is not cached is refused and reported to the listener
			assertEquals("failed", send("T_BATCH", "call2", "<Z_OTHER><TABLES/></Z_OTHER>").getParentFile().getName());
			assertTrue(log("Error", "BatchReceive_T1").contains("Function Z_OTHER is not in the server's repository"));
			assertEquals(1, written(properties).length);
		} finally {
			server.stop();
		}
	}

	/**
	 * One list holds two IDocs. The second has CIMTYP ZMAT1, so its file is expected to be named
	 * after the extension rather than the type, followed by its DOCNUM: _MATMAS03_11 and
	 * _ZMAT1_12.
	 */
	@Test
	void eachIDocOfAListIsWrittenByTypeOrExtension() throws Exception {
		Properties properties = server("T_IDOC", "idocVersion", "T2");
		IDocServer server = new IDocServer(properties, JCO.createRepository("idocReceiveRepository", "T2"), JCoIDoc.createRepository("idocReceiveRepository", "T2"));
		server.start();
		try {
			send("T_IDOC", "list1", "<MATMAS03><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><IDOCTYP>MATMAS03</IDOCTYP><DOCNUM>11</DOCNUM></EDI_DC40>"
				+ "<E1MARAM SEGMENT=\"1\"><MATNR>4711</MATNR></E1MARAM></IDOC><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><IDOCTYP>MATMAS03</IDOCTYP>"
				+ "<CIMTYP>ZMAT1</CIMTYP><DOCNUM>12</DOCNUM></EDI_DC40><E1MARAM SEGMENT=\"1\"><MATNR>4712</MATNR></E1MARAM></IDOC></MATMAS03>");
			String[] files = written(properties);
			assertEquals(2, files.length);
			assertTrue(files[0].matches("\\d{17}_MATMAS03_11\\.xml"), files[0]);
			assertTrue(files[1].matches("\\d{17}_ZMAT1_12\\.xml"), files[1]);
			String xml = Files.readString(Path.of(properties.getProperty("xml.path"), files[0])).replaceAll(">\\s+<", "><");
			assertTrue(xml.contains("<MATMAS03><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\">"), xml);
			assertTrue(xml.contains("<E1MARAM SEGMENT=\"1\"><MATNR>4711</MATNR></E1MARAM></IDOC></MATMAS03>"), xml);
			assertTrue(log("Process", "IDocReceive_T2").contains("Received IDoc: " + files[1]));
		} finally {
			server.stop();
		}
	}
}

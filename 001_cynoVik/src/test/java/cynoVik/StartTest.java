/*
 * Runs the services of cynoVik.Start through Service.doInvoke against the package's data and
 * config folders, then checks what they leave behind: input files consumed or kept, transactions
 * in the brineTro store read through pub.storage, and call files written to sap/received. Every
 * test starts from an empty store, and the JCo pool IDOC is opened once; tests that make SAP
 * unreachable remove the pool and add it back in a finally block so later tests still connect.
 * Helpers turn name/value pairs into service input, join the stored xmldata of matching keys, and
 * read the received calls of one function module.
 */
package cynoVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.JCO;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.util.Values;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import valdeVio.ReceiveServerTest;
import valdeVio.IDocServer;

/** The link services of cynoVik.Start with the shipped settings, the SAP stand-in's answers and the store of brineTro. */
class StartTest {

	/**
	 * Both paths are relative to the working directory and end in a slash because file names are
	 * appended to them directly.
	 */
	static final String DATA = "packages/mroMxSapR3LINK/data/", CONFIG = "packages/mroMxSapR3LINK/config/";
	/**
	 * Shared so that each re-added IDOC pool gets the same connection settings as the first one.
	 */
	static final Properties SAP = new Properties();

	/**
	 * Opens a one-connection pool named IDOC and clears sap/received so that received() only sees
	 * calls made during this run. listFiles returns null when the folder is missing, so the empty
	 * array keeps the loop from failing on a first run.
	 */
	@BeforeAll
	static void sap() throws Exception {
		SAP.put("jco.client.ashost", "localhost");
		JCO.addClientPool("IDOC", 1, SAP);
		for (File f : new File("sap/received").listFiles() == null ? new File[0] : new File("sap/received").listFiles()) {
			f.delete();
		}
	}

	/**
	 * Removes every key before each test, so counts such as keys().length and suffix lookups only
	 * see transactions written by the current test.
	 */
	@BeforeEach
	void emptyStore() throws Exception {
		for (String key : keys()) {
			store("remove", key);
		}
	}

	/**
	 * Calls the pub.storage service of that name on the store brineTroTransactions; for the keys
	 * service the key input is null and is ignored by the assertions.
	 */
	static Values store(String service, String key) throws Exception {
		Values p = new Values();
		p.put("storeName", "brineTroTransactions");
		p.put("key", key);
		return (Values) Service.doInvoke("pub.storage", service, p);
	}

	static String[] keys() throws Exception {
		return (String[]) store("keys", null).get("keys");
	}

	/** The xmldata of the stored transactions whose key ends with the suffix. */
	static String stored(String suffix) throws Exception {
		// Keys are visited in the order the store returns them; with no match the result is the
		// empty string, which tests use to prove that nothing was stored.
		String xml = "";
		for (String key : keys()) {
			xml += key.endsWith(suffix) ? store("get", key).getValues("value").getString("xmldata") : "";
		}
		return xml;
	}

	/**
	 * inputs alternate name and value, so "a", "1", "b", "2" becomes a=1, b=2; an odd count makes
	 * inputs[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	static Values run(String service, String... inputs) throws Exception {
		Values p = new Values();
		for (int i = 0; i < inputs.length; i += 2) {
			p.put(inputs[i], inputs[i + 1]);
		}
		return (Values) Service.doInvoke("cynoVik.Start", service, p);
	}

	/**
	 * Only files whose names end in _<function>.xml are read; the regex removes whitespace between
	 * tags so assertions can match compact XML on one line.
	 */
	static String received(String function) throws Exception {
		String xml = "";
		for (File f : new File("sap/received").listFiles((d, n) -> n.endsWith("_" + function + ".xml"))) {
			xml += Files.readString(f.toPath());
		}
		return xml.replaceAll(">\\s+<", "><");
	}

	@Test
	void batchFilesAreStoredPerBundleAndKeptWhenTheStoreRefuses() throws Exception {
		String batch = "<Z_B2B_BATCH><TABLES><BATCH_TABLE><item><H_BUNDLE>B1</H_BUNDLE><H_IDENT>XPOI</H_IDENT><H_EBELN>45</H_EBELN><L_EBELP>10</L_EBELP>"
			+ "<T_KIND>NEW</T_KIND></item><item><H_BUNDLE/><H_IDENT>XII</H_IDENT><H_MATNR>4713</H_MATNR><L_WERKS>1000</L_WERKS></item><item><H_BUNDLE>B1</H_BUNDLE>"
			+ "<H_IDENT>XPOI</H_IDENT><H_EBELN>45</H_EBELN><L_EBELP>20</L_EBELP><T_KIND>NEW</T_KIND></item></BATCH_TABLE></TABLES></Z_B2B_BATCH>";
		Files.writeString(Path.of(DATA + "batch/b1.xml"), batch);
		run("BatchProcess", "configFileName", "BatchProcess.config", "processName", "BatchProcess");
		assertFalse(new File(DATA + "batch/b1.xml").exists());
		assertEquals(2, keys().length);
		String po = stored("|XPOI_NEW");
		assertTrue(po.contains("<TRANSID>MX1|") && po.contains("<Header><IDENT>XPOI</IDENT><EBELN>45</EBELN><KIND>NEW</KIND></Header>"
			+ "<Line><EBELP>10</EBELP></Line><Line><EBELP>20</EBELP></Line>"), po);
		assertTrue(stored("|XII").contains("<MATNR>4713</MATNR></Header><Line><WERKS>1000</WERKS></Line>"));

		// a destination that brineTro does not know: the file stays for the next run
		Files.writeString(Path.of(CONFIG + "BatchNone.config"), Files.readString(Path.of(CONFIG + "BatchProcess.config")).replace("MX1", "NONE"));
		Files.writeString(Path.of(DATA + "batch/b2.xml"), batch);
		run("BatchProcess", "configFileName", "BatchNone.config", "processName", "BatchProcess");
		// delete returns true only when the file still existed, so this proves the file was kept
		// and also removes it before later tests run.
		assertTrue(new File(DATA + "batch/b2.xml").delete());
	}

	/**
	 * The only item carries L_WERKS as a nested element instead of text; the test expects nothing
	 * to be stored and the file to stay.
	 */
	@Test
	void batchWithALineThatCannotBeReadStaysForTheNextRun() throws Exception {
		Files.writeString(Path.of(DATA + "batch/b3.xml"), "<Z_B2B_BATCH><TABLES><BATCH_TABLE><item><H_IDENT>XII</H_IDENT><H_MATNR>4714</H_MATNR>"
			+ "<L_WERKS><NR>1000</NR></L_WERKS></item></BATCH_TABLE></TABLES></Z_B2B_BATCH>");
		run("BatchProcess", "configFileName", "BatchProcess.config", "processName", "BatchProcess");
		assertEquals(0, keys().length);
		assertTrue(new File(DATA + "batch/b3.xml").delete());
	}

	/**
	 * Repeated NOTE elements and an OUTPUT section around TABLES must not stop the batch items
	 * from being read: both XII items are expected in the store.
	 */
	@Test
	void batchLinesAfterARepeatedElementAreStored() throws Exception {
		Files.writeString(Path.of(DATA + "batch/b4.xml"), "<Z_B2B_BATCH><NOTE><T>a</T></NOTE><NOTE><T>b</T></NOTE><TABLES><BATCH_TABLE>"
			+ "<item><H_IDENT>XII</H_IDENT><H_MATNR>4715</H_MATNR></item><item><H_IDENT>XII</H_IDENT><H_MATNR>4716</H_MATNR></item>"
			+ "</BATCH_TABLE></TABLES><OUTPUT><BATCH_RC>0</BATCH_RC></OUTPUT></Z_B2B_BATCH>");
		run("BatchProcess", "configFileName", "BatchProcess.config", "processName", "BatchProcess");
		assertFalse(new File(DATA + "batch/b4.xml").exists());
		assertTrue(stored("|XII").contains("<MATNR>4715</MATNR>") && stored("|XII").contains("<MATNR>4716</MATNR>"));
	}

	/**
	 * Counts only the .xml files in the IDoc folder, so other files there do not change the
	 * result.
	 */
	static int idocs() {
		return new File(DATA + "idoc").list((d, n) -> n.endsWith(".xml")).length;
	}

	/**
	 * An IDocServer with program id T_LINK writes each IDoc it receives into DATA/idoc. Five sends
	 * yield six files, so the example files hold more than one IDoc between them. IDocProcess then
	 * handles every type it knows, archives those files and leaves the DEBMAS06 one in place.
	 */
	@Test
	void idocsThatSapSendsAreStoredPerTypeAndArchived() throws Exception {
		Properties props = new Properties();
		props.put("jco.server.gwhost", "localhost");
		props.put("jco.server.progid", "T_LINK");
		props.put("xml.path", DATA + "idoc");
		props.put("idocVersion", "T_LINK");
		IDocServer server = new IDocServer(props, JCO.createRepository("r", "IDOC"), JCoIDoc.createRepository("r", "IDOC"));
		server.start();
		try {
			for (String idoc : new String[] {"MATMAS03", "ZPIST01", "ZICHD01"}) {
				ReceiveServerTest.send("T_LINK", idoc, Files.readString(Path.of("sap/examples/" + idoc + ".xml")));
			}
			ReceiveServerTest.send("T_LINK", "other", "<DEBMAS06><IDOC><E1KNA1M><KUNNR>1</KUNNR></E1KNA1M></IDOC></DEBMAS06>");
			ReceiveServerTest.send("T_LINK", "unknown", "<MATMAS03><IDOC><E1MARAM><MATNR>9999</MATNR><E1MARCM><WERKS>1000</WERKS></E1MARCM></E1MARAM></IDOC></MATMAS03>");
		} finally {
			server.stop();
		}
		assertEquals(6, idocs());
		// Taken before the run because the archive may still hold files from earlier runs; only
		// the increase is checked.
		int archived = new File(DATA + "archive").list().length;
		run("IDocProcess", "configFileName", "IDocProcess.config", "processName", "IDocProcess");
		// the DEBMAS06 IDoc, of a type that the link does not process, stays
		String[] left = new File(DATA + "idoc").list((d, n) -> n.endsWith(".xml"));
		assertEquals(1, left.length);
		assertTrue(left[0].contains("DEBMAS06") && new File(DATA + "idoc/" + left[0]).delete());
		assertEquals(archived + 5, new File(DATA + "archive").list().length);

		// material 4711 in two storage locations, 4712 without a plant (all plants of [WERKS]); 9999 unknown to SAP
		assertTrue(stored("|XSI_4711").contains("<LGORT>0001</LGORT><LABST>12</LABST>") && stored("|XSI_4711").contains("<LGORT>0002</LGORT><LABST>3</LABST>"));
		assertTrue(stored("|XII_4712").contains("<ORG>ORG1</ORG><SITE>SITE1</SITE></ControlArea><DataArea><Header><IDENT>XII</IDENT><MATNR>4712</MATNR><MAKTX>Bearing</MAKTX>"));
		assertTrue(stored("|XLDI_4711").contains("<TDLINE1>feed water pumps</TDLINE1>"));
		assertTrue(stored("|XPOI_4500000001").contains("<Line><EBELP>00010</EBELP><MATNR>4711</MATNR><MENGE>5</MENGE>"));
		assertTrue(stored("|XPOB_4600000001").contains("<KDATE>20241231</KDATE>"));
		assertTrue(stored("|XICMM_5105600001").contains("<Line><BUZEI>000001</BUZEI>"));
		assertTrue(stored("|XISU_4000001_4712").contains("<UTRANSTYPE>XISU</UTRANSTYPE>"));
		assertEquals("", stored("_9999"));
		// XII, XSI, XLDI twice for 4711 and once for 4712; XPOI, XPOB, XICMM and the invoice's XSI; two XISU and XSI of the goods movement
		assertEquals(16, keys().length);

		// SAP cannot be reached, or the store refuses the destination: the IDoc stays
		Path gm = Path.of(DATA + "archive/" + new File(DATA + "archive").list((d, n) -> n.contains("ZICHD01"))[0]);
		// The already-processed goods movement file is copied back into the IDoc folder so that it
		// is processed again under failing conditions.
		Files.copy(gm, Path.of(DATA + "idoc/g.xml"));
		// Without the IDOC pool no client can be obtained; the finally block restores the pool
		// even if the run throws.
		JCO.removeClientPool("IDOC");
		try {
			run("IDocProcess", "configFileName", "IDocProcess.config", "processName", "IDocProcess");
		} finally {
			JCO.addClientPool("IDOC", 1, SAP);
		}
		assertTrue(new File(DATA + "idoc/g.xml").exists());
		// Replacing "=MX1" changes only setting values equal to MX1, so every destination in the
		// copied config becomes NONE.
		Files.writeString(Path.of(CONFIG + "IDocNone.config"), Files.readString(Path.of(CONFIG + "IDocProcess.config")).replace("=MX1", "=NONE"));
		run("IDocProcess", "configFileName", "IDocNone.config", "processName", "IDocProcess");
		assertTrue(new File(DATA + "idoc/g.xml").delete());
	}

	/**
	 * A header followed by two lines; the assertion expects SAP to get one item per line, each
	 * repeating the header fields, with missing fields such as MBSART sent empty.
	 */
	static final String PR = "<Header><MIDENT>MPR</MIDENT><MBANFN>10</MBANFN></Header><Line><MBNFPO>10</MBNFPO><MMATNR>4711</MMATNR></Line>"
		+ "<Line><MBNFPO>20</MBNFPO><MMATNR>4712</MMATNR></Line>";

	/**
	 * First call, with TRANSID and a reachable SAP, expects STATUS SUCCESS and an OK document with
	 * a CRLF after the XML declaration. Second call, with the pool removed, expects the FAIL
	 * errorCode that points to the error log.
	 */
	@Test
	void inboundTransactionsAreWrittenIntoSap() throws Exception {
		Values out = run("SAPInbound", "configFileName", "SapInbound.config", "processName", "SapInbound", "UTRANSTYPE", "MPR", "TRANSID", "SAP1|7", "xmldata", PR);
		assertEquals("SUCCESS", out.getString("STATUS"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>OK</errorCode>", out.getString("result"));
		assertTrue(received("Z_MX_PURCHASE_REQ").contains("<item><MIDENT>MPR</MIDENT><MBANFN>10</MBANFN><MBSART/><MBNFPO>20</MBNFPO><MMATNR>4712</MMATNR>"));

		JCO.removeClientPool("IDOC");
		try {
			out = run("SapInbound", "configFileName", "SapInbound.config", "processName", "SapInbound", "UTRANSTYPE", "MPR", "xmldata", PR);
		} finally {
			JCO.addClientPool("IDOC", 1, SAP);
		}
		assertEquals("FAIL - see the SapInbound-error-logfile", out.getString("errorCode"));
	}

	/**
	 * Builds the nested input mxdata/ER/ControlArea and DataArea/Header by hand; the test expects
	 * a key ending in DESTINATION|TRANSID, for example SAP1|1001.
	 */
	static Values receive(String dest) throws Exception {
		Values controlArea = new Values(), header = new Values(), dataArea = new Values(), er = new Values(), mxdata = new Values(), p = new Values();
		controlArea.put("UTRANSTYPE", "MRCV");
		controlArea.put("TRANSID", "1001");
		controlArea.put("DESTINATION", dest);
		header.put("MIDENT", "MRCV");
		header.put("MEBELN", "4500000001");
		dataArea.put("Header", header);
		er.put("ControlArea", controlArea);
		er.put("DataArea", dataArea);
		mxdata.put("ER", er);
		p.put("mxdata", mxdata);
		return (Values) Service.doInvoke("cynoVik.Start", "ReceiveFromMaximo", p);
	}

	/**
	 * Covers each answer: stored for destination SAP1, a named failure for the unknown destination
	 * SAP9, and separate errors for missing mxdata and missing ER.
	 */
	@Test
	void messagesFromTheAssetManagementSideAreStored() throws Exception {
		assertEquals("OK", receive("SAP1").getString("errorCode"));
		assertTrue(stored("SAP1|1001").contains("<Header><MIDENT>MRCV</MIDENT>"));
		assertEquals("FAIL - transaction SAP9|1001 not stored, see the brineTro error log of destination SAP9", receive("SAP9").getString("errorCode"));
		assertEquals("FAIL - no mxdata", run("ReceiveFromMaximo").getString("errorCode"));
		Values noER = new Values();
		noER.put("mxdata", new Values());
		assertEquals("FAIL - no ER", ((Values) Service.doInvoke("cynoVik.Start", "ReceiveFromMaximo", noER)).getString("errorCode"));
	}

	/**
	 * Opens and closes a ServerSocket to get a free port, then writes that port into every
	 * localhost:<port> entry of brineTro.cfg and into server.port before Server.main starts. This
	 * makes both point at the same port. sendTransToDest is then expected to empty the store and
	 * deliver the message to Z_MX_GOODS_RECEIPT.
	 */
	@Test
	void storedMessagesReachSapThroughPollingAndSapInbound() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path cfg = Path.of("packages/brineTro/config/brineTro.cfg");
		Files.writeString(cfg, Files.readString(cfg).replaceAll("localhost:\\d+", "localhost:" + port));
		System.setProperty("server.port", String.valueOf(port));
		Server.main(new String[0]);
		receive("SAP1");
		Values p = new Values();
		p.put("Destination", "SAP1");
		Service.doInvoke("brineTro.polling", "sendTransToDest", p);
		assertEquals(0, keys().length);
		assertTrue(received("Z_MX_GOODS_RECEIPT").contains("<IT_RCV><item><MIDENT>MRCV</MIDENT><MWERKS/><MBLDAT/><MBUDAT/><MEBELN>4500000001</MEBELN>"));
	}

	/** Adds an answer to a function module of the SAP stand-in (the copy in target/work). */
	static void answer(String function, String input, String rows) throws Exception {
		// The contains check stops repeated runs from adding the same answer twice; the new answer
		// is inserted just before the closing tag named after the function.
		Path f = Path.of("sap/functions/" + function + ".xml");
		String answer = "<answer><INPUT>" + input + "</INPUT><OUTPUT><RETURN><TYPE>S</TYPE><MESSAGE>OK</MESSAGE></RETURN></OUTPUT>"
			+ "<TABLES><OUT_TABLE>" + rows + "</OUT_TABLE></TABLES></answer>";
		if (!Files.readString(f).contains(answer)) {
			Files.writeString(f, Files.readString(f).replace("</" + function + ">", answer + "</" + function + ">"));
		}
	}

	/** Runs IDocProcess on one IDoc file with a copy of IDocProcess.config; true if the file stays (failed). */
	static boolean idocStays(String idoc, String config) throws Exception {
		// The config is rewritten on every call, so each run uses exactly the text passed in;
		// t.xml is reused, and the delete below both reports the result and cleans up.
		Files.writeString(Path.of(CONFIG + "IDocTest.config"), config);
		Files.writeString(Path.of(DATA + "idoc/t.xml"), idoc);
		run("IDocProcess", "configFileName", "IDocTest.config", "processName", "IDocProcess");
		return new File(DATA + "idoc/t.xml").delete();
	}

	/**
	 * The registered answer for movement 4900000002 returns an XISU row and an XRCVI row, stored
	 * as |XISU_4000002_4711 (order, material) and |XRCVI_4500000001 (purchase order). The replace
	 * only changes the config if it holds a "[GM_1]" line ending in \n.
	 */
	@Test
	void goodsMovementsKeepAFailureAndNameEachRowByItsIdentifier() throws Exception {
		answer("Z_MX_GET_GOODSMVT", "<IN_MBLNR>4900000002</IN_MBLNR><IN_MJAHR>2024</IN_MJAHR>",
			"<item><H_IDENT>XISU</H_IDENT><MBLNR>4900000002</MBLNR><MATNR>4711</MATNR><AUFNR>4000002</AUFNR><EBELN/></item>"
			+ "<item><H_IDENT>XRCVI</H_IDENT><MBLNR>4900000002</MBLNR><MATNR>4712</MATNR><AUFNR/><EBELN>4500000001</EBELN></item>");
		String config = Files.readString(Path.of(CONFIG + "IDocProcess.config"));
		String gm = "<ZICHD01><IDOC BEGIN=\"1\"><Z1ICHD SEGMENT=\"1\"><MBLNR>4900000002</MBLNR><MJAHR>2024</MJAHR></Z1ICHD>";

		// rows with different identifiers: each is stored under its own
		assertFalse(idocStays(gm + "</IDOC></ZICHD01>", config));
		assertTrue(stored("|XISU_4000002_4711").contains("<UTRANSTYPE>XISU</UTRANSTYPE>"));
		assertTrue(stored("|XRCVI_4500000001").contains("<UTRANSTYPE>XRCVI</UTRANSTYPE>"));
		assertEquals(2, keys().length);

		// the first movement goes to a destination the store does not know, the second is stored: the IDoc stays
		config = config.replace("[GM_1]\n", "[GM_1]\nMBLNR=4900000001\n") + "[GM_2]\nOrg=ORG1\nSite=SITE1\nDestination=NONE\nMBLNR=4900000002\n";
		assertTrue(idocStays(gm + "<Z1ICHD SEGMENT=\"1\"><MBLNR>4900000001</MBLNR><MJAHR>2024</MJAHR></Z1ICHD></IDOC></ZICHD01>", config));
		assertTrue(stored("|XISU_4000001_4712").contains("<MATNR>4712</MATNR>"));
	}

	/**
	 * Each Z1PISTY segment pairs an EBELN with a ZEITP, filled in by String.format in the order
	 * given. First case: an invoice whose answer row has an empty H_IDENT, then a purchase order;
	 * the IDoc is consumed and the order stored. Second case: the order's destination is NONE, and
	 * the contract is still stored.
	 */
	@Test
	void purchasingSendsEveryPackageAndKeepsAFailure() throws Exception {
		answer("Z_MX_GET_INVOICE", "<IN_EBELN>5105600002</IN_EBELN>",
			"<item><H_IDENT/><BELNR>5105600002</BELNR><EBELN>4500000001</EBELN><MATNR/><WERKS/><L_BUZEI>000001</L_BUZEI><L_WRBTR>80.00</L_WRBTR></item>");
		String config = Files.readString(Path.of(CONFIG + "IDocProcess.config"));
		String pi = "<ZPIST01><IDOC BEGIN=\"1\"><Z1PISTY SEGMENT=\"1\"><EBELN>%s</EBELN><ZEITP>%s</ZEITP></Z1PISTY>"
			+ "<Z1PISTY SEGMENT=\"1\"><EBELN>%s</EBELN><ZEITP>%s</ZEITP></Z1PISTY></IDOC></ZPIST01>";

		// an invoice without material rows comes before a purchase order
		assertFalse(idocStays(String.format(pi, "5105600002", "3", "4500000001", "1"), config));
		assertTrue(stored("|XPOI_4500000001").contains("<EBELN>4500000001</EBELN>"));

		// the purchase order goes to a destination the store does not know, the contract after it is stored: the IDoc stays
		config = config.replace("[XPOI_1]\nOrg=ORG1\nSite=SITE1\nDestination=MX1", "[XPOI_1]\nOrg=ORG1\nSite=SITE1\nDestination=NONE");
		assertTrue(idocStays(String.format(pi, "4500000001", "1", "4600000001", "2"), config));
		assertTrue(stored("|XPOB_4600000001").contains("<KDATE>20241231</KDATE>"));
	}
}

/*
 * Exercises the batch and IDoc receive services against files under the working directory: the
 * config sections, the XML answers SAP gives from sap/functions, the calls dropped into
 * sap/outbound/<progid>, and the dated logs. Tests that rewrite BatchReceive.config,
 * IDocReceive.config or RFC_READ_TABLE.xml keep the shipped text and write it back in finally, so
 * later tests see the shipped settings. Each test starts the service with a new IData, checks log
 * text or the JCO client pools, and stops it.
 */
package valdeVio;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.mw.jco.JCO;
import com.wm.data.IDataFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.jupiter.api.Test;

/** The receive services with the shipped settings and SAP data, and with settings that fail per section. */
class ReceiveServiceTest {

	static final Path CONFIG = Path.of("packages/mroMxSapR3LINK/config");

	/** SAP sends the file's call to the program id: the number of files then written to the data folder. */
	static int send(String progid, String example, String folder) throws Exception {
		// Only files added by this call are counted, so earlier output in the folder does not
		// matter.
		int before = written(folder).length;
		File out = new File("sap/outbound/" + progid);
		out.mkdirs();
		// The call is copied under a .tmp name and then renamed, so c.xml appears only once its
		// content is complete.
		Files.copy(Path.of("sap/examples/" + example), new File(out, "c.tmp").toPath());
		new File(out, "c.tmp").renameTo(new File(out, "c.xml"));
		// Waits at most 100 times 100 ms, about ten seconds, for c.xml to be taken. The file must
		// then be in done/, and deleting it there lets the next send reuse the name.
		for (int i = 0; i < 100 && new File(out, "c.xml").exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(out, "done/c.xml").delete());
		return written(folder).length - before;
	}

	static String log(String kind, String process) throws Exception {
		// The kind is Process or Error, and the file name is today's date, e.g. 20240320.log.
		return Files.readString(Path.of("packages/mroMxSapR3LINK/logs/" + kind + "/" + process + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log"));
	}

	/** Adds to SAP's RFC_READ_TABLE answers one for the table with the batch table's fields and these rows. */
	static String answer(String table, String... rows) throws Exception {
		Path functions = Path.of("sap/functions/RFC_READ_TABLE.xml");
		String shipped = Files.readString(functions);
		// The answer reuses the shipped FIELDS block, so each row must be laid out in the same
		// fixed-width columns as the shipped data.
		String fields = shipped.substring(shipped.indexOf("<FIELDS>"), shipped.indexOf("<DATA>"));
		String data = "";
		for (String row : rows) {
			data += "<item><WA>" + row + "</WA></item>";
		}
		// The answer is added before the closing tag and is keyed by QUERY_TABLE. The shipped text
		// is returned so the caller can restore the file.
		Files.writeString(functions, shipped.replace("</RFC_READ_TABLE>", "<answer><INPUT><QUERY_TABLE>" + table + "</QUERY_TABLE></INPUT><TABLES>"
			+ fields + "<DATA>" + data + "</DATA></TABLES></answer></RFC_READ_TABLE>"));
		return shipped;
	}

	static String[] written(String folder) {
		// Only .xml names are counted.
		return new File("packages/mroMxSapR3LINK/data/" + folder).list((dir, name) -> name.endsWith(".xml"));
	}

	@Test
	void batchServersStartForTheActiveBatchesAndStop() throws Exception {
		BatchReceiveService.start(IDataFactory.create());
		String log = log("Process", "BatchReceive_BATCH");
		// The shipped table lists Z_B2B_BATCH as loaded and must not load Z_B2B_BATCH_OLD; one
		// call then writes one file to the batch folder.
		assertTrue(log.contains("Function loaded: Z_B2B_BATCH\r\n# Started BatchReceiveServer: BATCH"), log);
		assertFalse(log.contains("Z_B2B_BATCH_OLD"));
		assertEquals(1, send("MXLINK_BATCH", "Z_B2B_BATCH.xml", "batch"));
		BatchReceiveService.stop(IDataFactory.create());
		assertTrue(log("Process", "BatchReceive_BATCH").contains("# Stopped BatchReceiveServer: BATCH"));
	}

	@Test
	void aSectionThatFailsIsLoggedAndTheNextStarts() throws Exception {
		String shipped = Files.readString(CONFIG.resolve("BatchReceive.config"));
		// Four sections are built from the shipped one: NOTRACE without its trace setting, FAR
		// with a host that cannot be reached, NOTABLE reading a table with no answer, and NEXT
		// unchanged. Each failure goes to that section's own Error log, and NEXT still starts.
		Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped.replace("[BATCH]", "[NOTRACE]").replace("sap.client.trace=0", "")
			+ shipped.replace("[BATCH]", "[FAR]").replace("sap.client.host=localhost", "sap.client.host=sap.example.com")
			+ shipped.replace("[BATCH]", "[NOTABLE]").replace("ZB2B_BATCHES", "ZB2B_NONE") + shipped.replace("[BATCH]", "[NEXT]"));
		try {
			BatchReceiveService.start(IDataFactory.create());
			assertTrue(log("Error", "BatchReceive_NOTRACE").contains("Error Occured in method 'valdeVio.BatchReceiveService.start': java.lang.NullPointerException"));
			assertTrue(log("Error", "BatchReceive_FAR").contains("Connect to SAP failed: host sap.example.com cannot be reached"));
			assertTrue(log("Error", "BatchReceive_NOTABLE").contains("Function module RFC_READ_TABLE has no answer for {QUERY_TABLE=ZB2B_NONE}"));
			assertTrue(log("Process", "BatchReceive_NEXT").contains("# Started BatchReceiveServer: NEXT"));
			JCO.addClientPool("FAR", 1, new java.util.Properties());
		} finally {
			BatchReceiveService.stop(IDataFactory.create());
			Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped);
		}
	}

	@Test
	void aSectionWithoutActiveBatchesIsSkippedAndTheNextStarts() throws Exception {
		String shipped = Files.readString(CONFIG.resolve("BatchReceive.config"));
		// The only row is flagged N, so section OFF gets no client pool while AFTEROFF starts.
		String functions = answer("ZB2B_OFF", "Z_B2B_BATCH_OLD               ZB2B_BATCH_OLD                N");
		Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped.replace("[BATCH]", "[OFF]").replace("ZB2B_BATCHES", "ZB2B_OFF")
			+ shipped.replace("[BATCH]", "[AFTEROFF]"));
		try {
			BatchReceiveService.start(IDataFactory.create());
			assertTrue(log("Process", "BatchReceive_AFTEROFF").contains("# Started BatchReceiveServer: AFTEROFF"));
			assertThrows(JCO.Exception.class, () -> JCO.getClient("OFF"));
		} finally {
			BatchReceiveService.stop(IDataFactory.create());
			Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped);
			Files.writeString(Path.of("sap/functions/RFC_READ_TABLE.xml"), functions);
		}
	}

	@Test
	void aBatchRowThatSapGivesWithoutItsTrailingBlanksIsRead() throws Exception {
		String shipped = Files.readString(CONFIG.resolve("BatchReceive.config"));
		// The second row lacks its flag column. The load line must be directly followed by the
		// start line, so that row adds no loaded function.
		String functions = answer("ZB2B_TRIM", "Z_B2B_BATCH                   ZB2B_BATCH                    Y", "Z_B2B_BATCH_OLD               ZB2B_BATCH_OLD");
		Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped.replace("[BATCH]", "[TRIM]").replace("ZB2B_BATCHES", "ZB2B_TRIM"));
		try {
			BatchReceiveService.start(IDataFactory.create());
			assertTrue(log("Process", "BatchReceive_TRIM").contains("Function loaded: Z_B2B_BATCH\r\n# Started BatchReceiveServer: TRIM"));
		} finally {
			BatchReceiveService.stop(IDataFactory.create());
			Files.writeString(CONFIG.resolve("BatchReceive.config"), shipped);
			Files.writeString(Path.of("sap/functions/RFC_READ_TABLE.xml"), functions);
		}
	}

	@Test
	void idocStartWithoutItsSettingsIsLoggedAndReturns() throws Exception {
		// The file is moved aside rather than deleted so finally can restore it; start must not
		// throw and must log the missing file to CommonError.
		Files.move(CONFIG.resolve("IDocReceive.config"), CONFIG.resolve("IDocReceive.config.off"));
		try {
			assertDoesNotThrow(() -> IDocReceiveService.start(IDataFactory.create()));
			assertTrue(log("Error", "CommonError").contains("IDocReceive.config (No such file or directory)"));
		} finally {
			Files.move(CONFIG.resolve("IDocReceive.config.off"), CONFIG.resolve("IDocReceive.config"));
		}
	}

	@Test
	void idocServerKeepsItsPoolUntilStop() throws Exception {
		IDocReceiveService.start(IDataFactory.create());
		assertTrue(log("Process", "IDocReceive_IDOC").contains("# Started IDocReceiveServer: IDOC"));
		// The IDOC pool exists while the server runs; one MATMAS03 call writes two files, and
		// after stop getClient throws.
		JCO.getClient("IDOC");
		assertEquals(2, send("MXLINK_IDOC", "MATMAS03.xml", "idoc"));
		IDocReceiveService.stop(IDataFactory.create());
		assertTrue(log("Process", "IDocReceive_IDOC").contains("# Stopped IDocReceiveServer: IDOC"));
		assertThrows(JCO.Exception.class, () -> JCO.getClient("IDOC"));
	}

	@Test
	void anIDocServerThatCannotReachTheGatewayIsLoggedAndItsPoolRemoved() throws Exception {
		String shipped = Files.readString(CONFIG.resolve("IDocReceive.config"));
		// Gateway GW is unreachable, so its error is logged and no GW pool is left behind.
		Files.writeString(CONFIG.resolve("IDocReceive.config"), shipped.replace("[IDOC]", "[GW]").replace("gateway.host=localhost", "gateway.host=gw.example.com"));
		try {
			IDocReceiveService.start(IDataFactory.create());
			assertTrue(log("Error", "IDocReceive_GW").contains("Connect to SAP failed: host gw.example.com cannot be reached"));
			assertThrows(JCO.Exception.class, () -> JCO.getClient("GW"));
		} finally {
			Files.writeString(CONFIG.resolve("IDocReceive.config"), shipped);
		}
	}
}

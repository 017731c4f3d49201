/*
 * Runs each outbound exit class, named by its simple name, through ExitRunner.out on sample XML
 * messages and the database loaded from data.sql. Each test then compares chosen output fields,
 * joined into one string by f. msg reads a new copy of a sample message. rec reaches into a
 * message so a test can change one input field, and refused expects the exit to throw and reduces
 * the exception to "skip" or an MXException error key. Negative cases either start from a new msg
 * or change the same message step by step, so each step inherits the earlier changes.
 */
package psdi.iface.sap.extexit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.util.Values;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import psdi.iface.mic.ExitRunner;
import psdi.server.MXServer;
import psdi.util.MXException;

/** The outbound exits run as the server runs them (ExitRunner.out) on the sample data in exits-out/. */
class OutboundExitsTest {

	/**
	 * This path is relative, so it is resolved against the working directory of the test run;
	 * data.sql and every sample message are read from here.
	 */
	static final String DIR = "../../exits-out/";

	@BeforeEach
	void start() throws Exception {
		// Runs before every test with the same data.sql, including the tests that later run update
		// statements on the connection.
		MXServer.start(DIR + "data.sql");
	}

	static Values msg(String file) throws Exception {
		// The file is read again on every call, which is why the check loops call msg once per
		// check instead of reusing one changed message.
		return ExitRunner.read(DIR + file + ".xml");
	}

	/** The header of a message, or record n of a level of it. */
	static Values rec(Values msg, String level, int n) {
		// valueAt(0) is the message's first top-level entry, whose DATAAREA holds HEADER and the
		// repeated levels; with a null level the header is returned and n is ignored, so header
		// callers pass 0.
		Values area = ((Values) msg.valueAt(0)).getValues("DATAAREA");
		return level == null ? area.getValues("HEADER") : area.getValuesArray(level)[n];
	}

	static Values run(String exit, Values msg, String extSystem) throws Exception {
		// Only the simple class name is passed in, and the package is prefixed here; every exit
		// tested yields exactly one SAP document, and its DataArea is what the asserts read.
		Values[] sap = ExitRunner.out("psdi.iface.sap.extexit." + exit, msg, extSystem);
		assertEquals(1, sap.length);
		return sap[0].getValues("DataArea");
	}

	static Values run(String exit, Values msg) throws Exception {
		// Most tests use "SAP"; invoices passes "SAPFI" to get the other output layout from the
		// same message.
		return run(exit, msg, "SAP");
	}

	static Values line(Values sap, int n) {
		return sap.getValuesArray("Line")[n];
	}

	/** The values of the fields, joined by blanks. */
	static String f(Values v, String... fields) {
		String text = "";
		for (String field : fields) {
			// A field that getString returns as null is joined as the text "null", which is why
			// some expected strings contain it, e.g. MWEPOS of the second PO line gives "... PM02
			// null".
			text += (text.isEmpty() ? "" : " ") + v.getString(field);
		}
		return text;
	}

	static String refused(String exit, Values msg) {
		Exception e = assertThrows(Exception.class, () -> run(exit, msg));
		// Anything that is neither a skip nor an MXException fails the cast, so the test fails
		// instead of comparing a key.
		return ExitRunner.isSkip(e) ? "skip" : ((MXException) e).getErrorKey();
	}

	@Test
	void purchaseOrders() throws Exception {
		Values sent = msg("po");
		Values sap = run("MoutPOExt", sent);
		assertEquals("MPOI NB 1001 20240301 20240315 APPR P100 1000", f(sap.getValues("Header"), "MIDENT", "MBSART", "MBSTNR",
			"MBEDAT", "MEEIND", "MSTATUS", "MWERKS", "MEKORG"));
		assertEquals(2, sap.getValuesArray("Line").length);
		assertEquals("K BOX 4 100 PM01 Seal kit for pump P-7 X X", f(line(sap, 0), "MKNTTP", "MMEINS", "MMENGE", "MKOSTL", "MSAKTO",
			"MTEXT1", "MTEXT2", "MWEPOS", "MWEBRE"));
		assertEquals("F HR 2.5 200 PM02 null", f(line(sap, 1), "MKNTTP", "MMEINS", "MMENGE", "MKOSTL", "MSAKTO", "MWEPOS"));
		// the service line without item, after the stocked line, gets the service category, not the stocked item's
		assertEquals("SRV", rec(sent, "POLINE", 1).getString("CATEGORY"));
		// Each pair names a field removed from the second PO line and the error key expected for
		// that missing field.
		String[][] lineChecks = {{"ORDERQTY", "invalidOrderQty"}, {"ORDERUNIT", "invalidOrderUnit"}, {"PL3", "invalidMatGroup"},
			{"PL4", "invalidPurchGroup"}, {"GLDEBITACCT", "invalidGL"}};
		for (String[] check : lineChecks) {
			Values po = msg("po");
			rec(po, "POLINE", 1).remove(check[0]);
			assertEquals(check[1], refused("MoutPOExt", po));
		}
		Values po = msg("po");
		// A 2019 header date, earlier than the sample's 2024 dates, is refused.
		rec(po, null, 0).put("REQUIREDDATE", "2019-12-31T00:00:00");
		assertEquals("invalidRequiredDate", refused("MoutPOExt", po));
	}

	@Test
	void requisitions() throws Exception {
		Values sap = run("MoutPRExt", msg("pr"));
		assertEquals("MPRI R3001 NB", f(sap.getValues("Header"), "MIDENT", "MBANFN", "MBSART"));
		assertEquals("1001 null EACH 24 CENTRAL null 20240401 X", f(line(sap, 0), "MMATNR", "MKNTTP", "MMEINS", "MMENGE", "MLGORT",
			"MAUFNR", "MEEIND", "MWEPOS"));
		assertEquals("null F HR 3 null MX1001 400000 V100", f(line(sap, 1), "MMATNR", "MKNTTP", "MMEINS", "MMENGE", "MLGORT",
			"MAUFNR", "MSAKTO", "MLIFNR"));
		Values pr = msg("pr");
		// With the transaction type changed to MPRU, the exit skips the requisition instead of
		// sending it.
		rec(pr, null, 0).put("UTRANSTYPE", "MPRU");
		assertEquals("skip", refused("MoutPRExt", pr));
		pr = msg("pr");
		rec(pr, "PRLINE", 1).put("REQDELIVERYDATE", "2019-04-02T00:00:00");
		assertEquals("invalidRequiredDate", refused("MoutPRExt", pr));
		pr = msg("pr");
		// Item 1009 as a stocked line makes the exit refuse the account.
		rec(pr, "PRLINE", 0).put("ITEMNUM", "1009");
		rec(pr, "PRLINE", 0).put("CATEGORY", "STK");
		assertEquals("invalidPurchAcct", refused("MoutPRExt", pr));
	}

	@Test
	void workOrders() throws Exception {
		Values sap = run("MoutWoExt", msg("wo")).getValues("Header");
		assertEquals("MX1001 PM01 REL 100 100 K 1000 P100", f(sap, "MAUFNR", "MAUART", "MASTNR", "MKOSTL", "MEMPGE", "MFLAG",
			"MBUKRS", "MWERKS"));
		assertEquals("the line for two hours before release.", sap.getString("MTEXT2"));
		Values wo = msg("wo");
		// Only the account's second segment differs from the sample, which sends order type PM01,
		// and this is refused as a wrong work order type.
		rec(wo, null, 0).put("GLACCOUNT", "1000-PM02**-K*****-CC100*****");
		assertEquals("invalidWOType", refused("MoutWoExt", wo));
	}

	@Test
	void issues() throws Exception {
		assertEquals("261 2 100 20240320 20240321", f(run("MoutISUExt", msg("isu")).getValues("Header"), "MBWART", "MERFMG", "MKOSTL",
			"MBLDAT", "MBUDAT"));
		Values isu = msg("isu");
		// From here on the same message is changed step by step. With quantity -2 and REFWO set,
		// the movement is 262. After REFWO is removed it is 202, a positive quantity then gives
		// 201, and zero is refused.
		rec(isu, null, 0).put("QUANTITY", "-2");
		assertEquals("262", run("MoutISUExt", isu).getValues("Header").getString("MBWART"));
		rec(isu, null, 0).remove("REFWO");
		assertEquals("202", run("MoutISUExt", isu).getValues("Header").getString("MBWART"));
		rec(isu, null, 0).put("QUANTITY", "2");
		assertEquals("201", run("MoutISUExt", isu).getValues("Header").getString("MBWART"));
		rec(isu, null, 0).put("QUANTITY", "0");
		assertEquals("invalidOrderQty", refused("MoutISUExt", isu));
		isu = msg("isu");
		// Item 1002 and store location NORTH are each tried alone on a new message, and both are
		// refused with the same account key.
		rec(isu, null, 0).put("ITEMNUM", "1002");
		assertEquals("invalidPurchAcct", refused("MoutISUExt", isu));
		isu = msg("isu");
		rec(isu, null, 0).put("STORELOC", "NORTH");
		assertEquals("invalidPurchAcct", refused("MoutISUExt", isu));
	}

	@Test
	void receipts() throws Exception {
		Values sap = run("MoutRCVExt", msg("rcv"));
		assertEquals("MRCV 101 1 BOX 1001 1 CENTRAL", f(sap.getValues("Header"), "MIDENT", "MBWART", "MERFMG", "MERFME", "MEBELN",
			"MEBELP", "MLGORT"));
		Values rcv = msg("rcv");
		// A negative cost and quantity give movement 102, and the quantity is written with a
		// trailing sign, "1-".
		rec(rcv, null, 0).put("LINECOST", "-10");
		rec(rcv, null, 0).put("QUANTITY", "-1");
		assertEquals("102 1-", f(run("MoutRCVExt", rcv).getValues("Header"), "MBWART", "MERFMG"));
		rcv = msg("rcv");
		rec(rcv, null, 0).put("CURRENCYUNITCOST", "2.6");
		assertEquals("invalidReceiptUnitCost", refused("MoutRCVExt", rcv));
		// The cost change stays in place, so with both cost and unit changed the unit error is the
		// one reported.
		rec(rcv, null, 0).put("RECEIVEDUNIT", "EACH");
		assertEquals("invalidReceiptUnitMeasure", refused("MoutRCVExt", rcv));
		rcv = msg("rcv");
		rec(rcv, null, 0).put("UTRANSTYPE", "SERVREC");
		rec(rcv, null, 0).put("POLINENUM", "2");
		assertEquals("101 HR", f(run("MoutRCVExt", rcv).getValues("Header"), "MBWART", "MERFME"));
		rec(rcv, null, 0).remove("PONUM");
		assertEquals("skip", refused("MoutRCVExt", rcv));
	}

	@Test
	void reservations() throws Exception {
		assertEquals("MRSVI 261 MX1001 1001 3 CENTRAL 77 20240325", f(run("MoutRSVExt", msg("rsv")).getValues("Header"), "MIDENT",
			"MBWART", "MAUFNR", "MMATNR", "MERFMG", "MLGORT", "MSGTEXT", "MRSDAT"));
		Values rsv = msg("rsv");
		// Category SP alone, and type MRSVD without LOCATION, are each skipped.
		rec(rsv, null, 0).put("CATEGORY", "SP");
		assertEquals("skip", refused("MoutRSVExt", rsv));
		rsv = msg("rsv");
		rec(rsv, null, 0).put("UTRANSTYPE", "MRSVD");
		rec(rsv, null, 0).remove("LOCATION");
		assertEquals("skip", refused("MoutRSVExt", rsv));
	}

	@Test
	void labor() throws Exception {
		assertEquals("1000 900 LA10 7.5 MX1001 20240321", f(run("MoutLPYExt", msg("lpy")).getValues("Header"), "MBUKRS", "MSKOST",
			"MLSTAR", "MLVBSU", "MEAUFN", "MBUDAT"));
		Values lpy = msg("lpy");
		// Without REGULARHRS the labor exit refuses with key actualHours.
		rec(lpy, null, 0).remove("REGULARHRS");
		assertEquals("actualHours", refused("MoutLPYExt", lpy));
	}

	@Test
	void glJournals() throws Exception {
		assertEquals("MICGL 8 100 PM01 900 AP20 V0", f(run("MoutGLExt", msg("gl")).getValues("Header"), "MIDENT", "MWRBTR", "MKOSTL",
			"MNEWKO", "MKOSTL1", "MNEWKO1", "MMWSKZ"));
		Values gl = msg("gl");
		rec(gl, null, 0).put("TRANSTYPE", "TOTAL");
		assertEquals("skip", refused("MoutGLExt", gl));
		// The KEYAREA sits beside DATAAREA under the root, so rec cannot reach it. This message
		// keeps INVOICELINENUM through the PRICEVAR run below.
		gl = msg("gl");
		((Values) gl.valueAt(0)).getValues("KEYAREA").put("INVOICELINENUM", "1");
		assertEquals("skip", refused("MoutGLExt", gl));
		// After every invoice row gets inclusive1 = 'Y', a new GL message is skipped, yet the
		// earlier message, changed to PRICEVAR, is still sent.
		MXServer.getMXServer().getConnection().createStatement().execute("update invoice set inclusive1 = 'Y'");
		assertEquals("skip", refused("MoutGLExt", msg("gl")));
		rec(gl, null, 0).put("TRANSTYPE", "PRICEVAR");
		assertEquals("MICGL", run("MoutGLExt", gl).getValues("Header").getString("MIDENT"));
	}

	@Test
	void invoices() throws Exception {
		Values mm = run("MoutAPExt", msg("ap"));
		assertEquals("MICMM 20240322 2001 172 12", f(mm.getValues("Header"), "MIDENT", "MWWERT", "MXBLNR", "MWRBTR", "MWMWST1"));
		assertEquals("1001 2 1- HR -80", f(line(mm, 1), "MEBELN", "MEBELP", "MMENGE", "MBSTME", "MWRBTX"));
		// The same invoice message sent to external system SAPFI yields the MICFI layout with its
		// own header and line fields.
		Values fi = run("MoutAPExt", msg("ap"), "SAPFI");
		assertEquals("MICFI 2001 172 4.0 V1", f(fi.getValues("Header"), "MIDENT", "MINVNR", "MWRBTR1", "MWMWST", "MMWSKZ"));
		assertEquals("-88 200 PM02", f(line(fi, 1), "MWRBTR", "MKOSTL", "MNEWKO"));
		Values ap = msg("ap");
		// Seven lines, each the first line of a newly read message, get distinct PONUMs P0 to P6
		// and replace the message's INVOICELINE level, which is refused.
		Values[] lines = new Values[7];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = rec(msg("ap"), "INVOICELINE", 0);
			lines[i].put("PONUM", "P" + i);
		}
		((Values) ap.valueAt(0)).getValues("DATAAREA").put("INVOICELINE", lines);
		assertEquals("invalidNumberPOs", refused("MoutAPExt", ap));
		// Changing the SAPAPTYPE control row to CO makes even the unchanged sample refused.
		MXServer.getMXServer().getConnection().createStatement().execute("update iface_control set value = 'CO'"
			+ " where list_name = 'SAP' and control_name = 'SAPAPTYPE'");
		assertEquals("invalidSAPAPControl", refused("MoutAPExt", msg("ap")));
	}

	@Test
	void refusedConversions() throws Exception {
		Values isu = msg("isu");
		// A dotted day-first date and a quantity in words show the exits' own conversions refusing
		// bad text with invalidDate and invalidNumber.
		rec(isu, null, 0).put("TRANSDATE", "20.03.2024");
		assertEquals("invalidDate", refused("MoutISUExt", isu));
		Values rsv = msg("rsv");
		rec(rsv, null, 0).put("RESERVEDQTY", "three");
		assertEquals("invalidNumber", refused("MoutRSVExt", rsv));
	}
}

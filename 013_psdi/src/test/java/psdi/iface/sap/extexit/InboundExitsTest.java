/*
 * Runs each inbound SAP exit through ExitRunner.in on sample messages and mapping files from
 * exits/, against a database rebuilt from data.sql before every test. The helpers read a message,
 * change its transaction type, run an exit and pick out the mapped header or lines. refused runs
 * an exit that must fail and returns skip or the error key. The tests check both the mapped values
 * and the rows the exits write to the database or leave in place.
 */
package psdi.iface.sap.extexit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.util.Values;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import psdi.iface.mic.ExitRunner;
import psdi.iface.mic.MicService;
import psdi.server.MXServer;
import psdi.util.MXException;

/** The inbound exits run as the server runs them (ExitRunner.in) on the sample data in exits/. */
class InboundExitsTest {

	static final String DIR = "../../exits/";

	@BeforeEach
	void start() throws Exception {
		// Rebuilding from data.sql before each test gives every test the same rows, since several
		// tests change them.
		MXServer.start(DIR + "data.sql");
	}

	static Values sap(String file) throws Exception {
		return ExitRunner.read(DIR + file + ".xml");
	}

	/** The SAP message as another transaction type. */
	static Values sap(String file, String type) throws Exception {
		// The type is set in the control area and in the header's IDENT and UTRANSTYPE, so every
		// place the exit might read agrees.
		Values sap = sap(file);
		sap.getValues("ControlArea").put("UTRANSTYPE", type);
		in(sap).put("IDENT", type);
		in(sap).put("UTRANSTYPE", type);
		return sap;
	}

	static Values in(Values sap) {
		return sap.getValues("DataArea").getValues("Header");
	}

	static Values run(String exit, Values sap, String mic) throws Exception {
		// The user exit is null, so only the SAP exit runs; the mapping comes from mic-<mic>.xml,
		// and the external system is SAP.
		return ExitRunner.in("psdi.iface.sap.extexit." + exit, null, sap, ExitRunner.read(DIR + "mic-" + mic + ".xml"), "SAP");
	}

	static Values header(Values out) {
		// The mapped output uses upper-case DATAAREA/HEADER, unlike the input's DataArea/Header,
		// and the first message is the one checked.
		return ((Values) out.valueAt(0)).getValues("DATAAREA").getValues("HEADER");
	}

	static Values[] lines(Values out, String level) {
		return ((Values) out.valueAt(0)).getValues("DATAAREA").getValuesArray(level);
	}

	static String key(Exception e) {
		// A skipped message shows as skip, and any other failure by its MXException error key; an
		// exception of another type fails the cast and so the test.
		return ExitRunner.isSkip(e) ? "skip" : ((MXException) e).getErrorKey();
	}

	static String refused(String exit, Values sap, String mic) {
		return key(assertThrows(Exception.class, () -> run(exit, sap, mic)));
	}

	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Queries go through the server's own connection, the one the exits use.
		ResultSet rs = MXServer.getMXServer().getConnection().createStatement().executeQuery(sql);
		while (rs.next()) {
			String row = rs.getString(1);
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				row += " " + rs.getString(i);
			}
			rows.add(row);
		}
		return rows;
	}

	static void execute(String sql) throws Exception {
		MXServer.getMXServer().getConnection().createStatement().execute(sql);
	}

	@Test
	void itemsAndLongText() throws Exception {
		// Item 1003 maps with an empty UTRANSTYPE and no import status.
		Values item = header(run("MaxItmExt", sap("xii"), "ITEM"));
		assertEquals("1003 Gasket  SAP", item.getString("ITEMNUM") + " " + item.getString("DESCRIPTION") + " "
			+ item.getString("UTRANSTYPE") + " " + item.getString("ITEM_OWNERSYSID"));
		assertNull(item.getString("IMPORTSTATUS"));
		Values sap = sap("xii");
		in(sap).put("MATNR", "1001");
		in(sap).put("SPRAS", "DE");
		// With material 1001 and language DE, the exit returns a warning that the type changed to
		// XIU, together with the description Pump seal.
		item = header(run("MaxItmExt", sap, "ITEM"));
		assertEquals("WARNING UTRANSTPYE changed to XIU. Pump seal", item.getString("IMPORTSTATUS") + " "
			+ item.getString("IMPORTMESSAGE") + " " + item.getString("DESCRIPTION"));
		// The long text keeps its trailing blanks.
		assertEquals("Seal for pump P-7        ", header(run("MaxItmExt", sap("xldi"), "ITEM")).getString("LONGDESC"));
	}

	@Test
	void inventory() throws Exception {
		// The stock message maps with type XSU and fills category, units, balance, conversion and
		// the three costs.
		Values inv = header(run("MaxItmExt", sap("xsi"), "INVENTORY"));
		assertEquals("UTRANSTPYE changed to XSU. STK EACH KG -12 2.5 12.5 12.5 12.5", inv.getString("IMPORTMESSAGE") + " "
			+ inv.getString("CATEGORY") + " " + inv.getString("ISSUEUNIT") + " " + inv.getString("ORDERUNIT") + " "
			+ inv.getString("CURBAL") + " " + inv.getString("CONVERSION") + " " + inv.getString("STDCOST") + " "
			+ inv.getString("AVGCOST") + " " + inv.getString("LASTCOST"));
		// The exit also writes inventory rows for CENTRAL and EAST straight to the database.
		assertEquals(List.of("CENTRAL B9 2.5 KG 12.5 5", "EAST E1 2.5 KG 10.0 null"),
			rows("select location, binnum, conversion, orderunit, avgcost, deliverytime from inventory"));
		assertEquals(List.of("B9", "E1"), rows("select binnum from invbalances"));
		// The MIC service keeps the records the exit touched, keyed by field and value pairs.
		assertEquals("[ITEMNUM\\1001LOCATION\\CENTRAL, ITEM\\1001]",
			((MicService) MXServer.getMXServer().lookup("MIC")).getMbosIn().keySet().toString());
		// XSIB works on the balances and is then skipped rather than mapped; the query below shows
		// CENTRAL at -12.
		assertEquals("skip", refused("MaxItmExt", sap("xsi", "XSIB"), "INVENTORY"));
		assertEquals(List.of("CENTRAL 0.0 12.5 0.0 -12.0 -12.0", "EAST 10.0 10.0 10.0 7.0 7.0"), rows("select i.location,"
			+ " lastcost, avgcost, stdcost, curbal, physcnt from inventory i join invbalances b on i.location = b.location"));
	}

	@Test
	void vendors() throws Exception {
		// The vendor's address lines and currency are mapped, and UTRANSTYPE comes out null.
		Values vendor = header(run("MaxComExt", sap("vendor"), "COMPANIES"));
		assertEquals("400 Delta Supply Main St 1 Springfield IL 62701 USD null", vendor.getString("COMPANY") + " "
			+ vendor.getString("NAME") + " " + vendor.getString("ADDRESS1") + " " + vendor.getString("ADDRESS2") + " "
			+ vendor.getString("ADDRESS3") + " " + vendor.getString("ADDRESS4") + " " + vendor.getString("CURRENCYCODE") + " "
			+ vendor.getString("UTRANSTYPE"));
		// After XCD, the companies table holds only V300, owned by OTHER.
		assertEquals("skip", refused("MaxComExt", sap("vendor", "XCD"), "COMPANIES"));
		assertEquals(List.of("V300 OTHER"), rows("select company, ownersysid from companies"));
	}

	@Test
	void chartOfAccountsAndValueLists() throws Exception {
		// The GL account joins segments padded with '*' to their widths, e.g. PM01** and
		// CC100*****; the account name joins the segment texts with '*'.
		Values coa = header(run("MaxCOAExt", sap("coa"), "CHARTOFACCOUNTS"));
		assertEquals("1000-PM01**-400000-CC100***** Plant*Segment text: PM01*Materials*Pump shop",
			coa.getString("GLACCOUNT") + " " + coa.getString("ACCOUNTNAME"));
		// XCOA3 fills the separate segment and text fields instead.
		coa = header(run("MaxCOAExt", sap("coa", "XCOA3"), "CHARTOFACCOUNTS"));
		assertEquals("PM01** CC100***** Segment text: PM01", coa.getString("GLCOMP02") + " " + coa.getString("GLCOMP04") + " "
			+ coa.getString("COMPTEXT02"));
		// These types do their work in the database and are then skipped; the queries below show
		// the rows they leave.
		for (String type : new String[] {"XCOAD", "XGLD1", "XVGLD", "XVGLI"}) {
			assertEquals("skip", refused("MaxCOAExt", sap("coa", type), "CHARTOFACCOUNTS"));
		}
		assertEquals(List.of("c OTHER"), rows("select glaccount, ownersysid from chartofaccounts"));
		assertEquals(List.of("0 1000", "1 PM01", "2 410000"), rows("select glorder, compvalue from glcomponents"));
		assertEquals(List.of("SAPMATGRP 01 Pumps", "SAPGL CC100 Pump shop"), rows("select listname, value, valdesc from valuelist"));
		// After XGLD2, only the segment row of order 2 is left.
		assertEquals("skip", refused("MaxCOAExt", sap("coa", "XGLD2"), "CHARTOFACCOUNTS"));
		assertEquals(List.of("2 410000"), rows("select glorder, compvalue from glcomponents"));
		// XLRU with rate 45.5 updates labor L1 and L2, while L3 stays at 20.0.
		Values rate = sap("coa", "XLRU");
		in(rate).put("COMPTEXT04", "45.5");
		assertEquals("skip", refused("MaxCOAExt", rate, "CHARTOFACCOUNTS"));
		assertEquals(List.of("L1 45.5", "L2 45.5", "L3 20.0"), rows("select laborcode, payrate from labor"));
	}

	@Test
	void purchaseOrdersAndContracts() throws Exception {
		Values po = run("MaxPOExt", sap("xpoi"), "PO");
		assertEquals("4500000123 400 STD APPR 4", header(po).getString("PONUM") + " " + header(po).getString("VENDOR") + " "
			+ header(po).getString("POTYPE") + " " + header(po).getString("STATUS") + " " + header(po).getString("TOTALLINES"));
		Values[] lines = lines(po, "POLINE");
		assertEquals(3, lines.length);
		assertEquals("10 1001 CENTRAL 12.5 N null 100", lines[0].getString("POLINENUM") + " " + lines[0].getString("ITEMNUM") + " "
			+ lines[0].getString("STORELOC") + " " + lines[0].getString("UNITCOST") + " " + lines[0].getString("SERVICE") + " "
			+ lines[0].getString("ISSUE") + " " + lines[0].getValuesArray("POCOST")[0].getString("PERCENTAGE"));
		assertEquals("20 1001  0 Y 1000-PM01**-400000-CC100*****", lines[1].getString("POLINENUM") + " " + lines[1].getString("REFWO")
			+ " " + lines[1].getString("STORELOC") + " " + lines[1].getString("UNITCOST") + " " + lines[1].getString("ISSUE") + " "
			+ lines[1].getString("GLDEBITACCT"));
		assertEquals("30 L", lines[2].getString("POLINENUM") + " " + lines[2].getString("USERDATA1"));
		Values contract = run("MaxPOExt", sap("xpob"), "PO");
		assertEquals("BLANKET 2024-12-31T00:00:00 1250.0", header(contract).getString("POTYPE") + " "
			+ header(contract).getString("ENDDATE") + " " + header(contract).getString("TOTALCOST"));
		assertEquals("Y X", lines(contract, "POLINE")[0].getString("RECEIPTRQD") + " " + lines(contract, "POLINE")[1].getString("ISSUE"));
	}

	@Test
	void inventoryBalancesAndRegisteredRow() throws Exception {
		run("MaxItmExt", sap("xsi"), "INVENTORY");
		assertEquals("CENTRAL", ((MicService) MXServer.getMXServer().lookup("MIC")).getMbosIn().get("ITEMNUM\\1001LOCATION\\CENTRAL")
			.getString("LOCATION"));
		// A second CENTRAL bin, B2, gets the same balance of -12 from XSIB.
		execute("insert into invbalances values ('1001', 'CENTRAL', 'SITEA', 'B2', 'L3', 1, 1)");
		assertEquals("skip", refused("MaxItmExt", sap("xsi", "XSIB"), "INVENTORY"));
		assertEquals(List.of("B9 -12.0 -12.0", "B2 -12.0 -12.0"), rows("select binnum, curbal, physcnt from invbalances where location = 'CENTRAL'"));
	}

	@Test
	void chartOfAccountsOwnSystemFullSegmentsNoType() throws Exception {
		// XGLD1 leaves the segment owned by OTHER in place next to the SAP rows.
		execute("insert into glcomponents (glorder, compvalue, ownersysid) values (2, '400000', 'OTHER')");
		assertEquals("skip", refused("MaxCOAExt", sap("coa", "XGLD1"), "CHARTOFACCOUNTS"));
		assertEquals(List.of("0 1000 SAP", "1 PM01 SAP", "2 410000 SAP", "2 400000 OTHER"),
			rows("select glorder, compvalue, ownersysid from glcomponents"));
		// Only L2, whose control account has the segment PM0001, gets the new rate.
		execute("update labor set controlacc = '1000-PM0001-400000-CC100*****' where laborcode = 'L2'");
		Values rate = sap("coa", "XLRU");
		in(rate).put("GLCOMP02", "PM0001");
		in(rate).put("COMPTEXT04", "45.5");
		assertEquals("skip", refused("MaxCOAExt", rate, "CHARTOFACCOUNTS"));
		assertEquals(List.of("L1 20.0", "L2 45.5", "L3 20.0"), rows("select laborcode, payrate from labor"));
		// Without UTRANSTYPE the message still maps, and the output type is empty.
		Values noType = sap("coa");
		in(noType).remove("UTRANSTYPE");
		Values coa = header(run("MaxCOAExt", noType, "CHARTOFACCOUNTS"));
		assertEquals("1000 ", coa.getString("GLCOMP01") + " " + coa.getString("UTRANSTYPE"));
	}

	@Test
	void ordersWithoutLinesAndContractLineWithoutGrIr() throws Exception {
		Values noLines = sap("xpoi");
		// Without lines the order maps as XPOS with status WAPPR.
		noLines.getValues("DataArea").remove("Line");
		Values po = header(run("MaxPOExt", noLines, "PO"));
		assertEquals("4500000123 400 XPOS WAPPR", po.getString("PONUM") + " " + po.getString("VENDOR") + " "
			+ po.getString("UTRANSTYPE") + " " + po.getString("STATUS"));
		noLines = sap("xpob");
		noLines.getValues("DataArea").remove("Line");
		// A contract without lines keeps its type and end date, with a total cost of 0.0.
		Values contract = header(run("MaxPOExt", noLines, "PO"));
		assertEquals("4600000001 BLANKET 2024-12-31T00:00:00 0.0", contract.getString("PONUM") + " " + contract.getString("POTYPE")
			+ " " + contract.getString("ENDDATE") + " " + contract.getString("TOTALCOST"));
		Values noGrIr = sap("xpob");
		// Without WEBRE the contract line gets no RECEIPTRQD.
		noGrIr.getValues("DataArea").getValuesArray("Line")[0].remove("WEBRE");
		Values[] lines = lines(run("MaxPOExt", noGrIr, "PO"), "POLINE");
		assertEquals("10 null", lines[0].getString("POLINENUM") + " " + lines[0].getString("RECEIPTRQD"));
	}

	@Test
	void requisitions() throws Exception {
		Values pr = header(run("MaxPRExt", sap("pr"), "PR"));
		assertEquals("10000001 2024-03-02T00:00:00 APPR", pr.getString("PRNUM") + " " + pr.getString("STATUSDATE") + " "
			+ pr.getString("STATUS"));
		Values cancel = sap("pr");
		// A cancelled status passes through unchanged.
		in(cancel).put("STATUS", "CAN");
		assertEquals("CAN", header(run("MaxPRExt", cancel, "PR")).getString("STATUS"));
	}

	@Test
	void receiptsAndIssues() throws Exception {
		Values rcv = header(run("MaxRCVExt", sap("rcv"), "MATRECTRANS"));
		assertEquals("1001 10 50.0 12.5 Y B1 L1 5000000001-2024-0001", rcv.getString("ITEMNUM") + " " + rcv.getString("POLINENUM")
			+ " " + rcv.getString("CURRENCYLINECOST") + " " + rcv.getString("CURRENCYUNITCOST") + " " + rcv.getString("EXT_RCV_COST")
			+ " " + rcv.getString("TOBIN") + " " + rcv.getString("TOLOT") + " " + rcv.getString("EXTERNALREFID"));
		Values again = sap("rcv");
		// Changing MBLNR to 5000000002 makes the receipt be skipped; the issue cases below do the
		// same with MBLNR and AUFNR.
		in(again).put("MBLNR", "5000000002");
		assertEquals("skip", refused("MaxRCVExt", again, "MATRECTRANS"));
		Values isu = header(run("MaxISUExt", sap("isu"), "MATUSETRANS"));
		assertEquals("1001 1001 25.0 12.5 12.5 B1 L1", isu.getString("ITEMNUM") + " " + isu.getString("REFWO") + " "
			+ isu.getString("LINECOST") + " " + isu.getString("UNITCOST") + " " + isu.getString("ACTUALCOST") + " "
			+ isu.getString("BINNUM") + " " + isu.getString("LOTNUM"));
		Values used = sap("isu");
		in(used).put("MBLNR", "4900000009");
		assertEquals("skip", refused("MaxISUExt", used, "MATUSETRANS"));
		Values noOrder = sap("isu");
		in(noOrder).remove("AUFNR");
		assertEquals("skip", refused("MaxISUExt", noOrder, "MATUSETRANS"));
	}

	@Test
	void invoices() throws Exception {
		Values fi = run("MaxAPExt", sap("xic"), "INVOICE");
		assertEquals("A5100000888 SITEA CREDIT PAID", header(fi).getString("INVOICENUM") + " " + header(fi).getString("SITEID") + " "
			+ header(fi).getString("DOCUMENTTYPE") + " " + header(fi).getString("STATUS"));
		Values[] lines = lines(fi, "INVOICELINE");
		assertEquals("-30.00 Y 1002 P100-2024-5100000888-2", lines[1].getString("INVOICELINECOST") + " " + lines[1].getString("SERVICE")
			+ " " + lines[1].getValuesArray("INVOICECOST")[0].getString("REFWO") + " " + lines[1].getString("EXTERNALREFID"));
		Values mm = run("MaxAPExt", sap("xicmm"), "INVOICE");
		assertEquals("4500000123 CREDIT -5 N", header(mm).getString("PONUM") + " " + header(mm).getString("DOCUMENTTYPE") + " "
			+ lines(mm, "INVOICELINE")[1].getString("INVOICELINECOST") + " " + lines(mm, "INVOICELINE")[1].getString("SERVICE"));
		assertEquals(List.of("10 1001 4.0 EACH 100.0 25.0 50.0 12.5 CENTRAL P100-2024-5105600001-1 SAP"),
			rows("select polinenum, itemnum, receiptquantity, receivedunit, linecost, unitcost, currencylinecost,"
				+ " currencyunitcost, location, externalrefid, ownersysid from matrectrans where polinenum = 10"));
		// The variance message is skipped after recording one PRICEVAR invoice transaction of 4.0.
		assertEquals("skip", refused("MaxAPExt", sap("xvar"), "INVOICE"));
		assertEquals(List.of("5100000777 1 PRICEVAR 4.0"), rows("select * from invoicetrans"));
	}

	@Test
	void varianceOfAnUnknownInvoice() throws Exception {
		Values unknown = sap("xvar");
		// A variance that refers to an unknown invoice fails with invalidInvoiceNum and records no
		// transaction.
		in(unknown).put("REFBN", "5100000999");
		assertEquals("invalidInvoiceNum", refused("MaxAPExt", unknown, "INVOICE"));
		assertEquals(List.of(), rows("select * from invoicetrans"));
	}

	@Test
	void userExitLeavesTheData() throws Exception {
		Values plain = header(run("MaxPRExt", sap("pr"), "PR"));
		Values user = header(ExitRunner.in("psdi.iface.sap.extexit.MaxPRExt", "psdi.iface.sap.userexit.MaxLcUser", sap("pr"),
			ExitRunner.read(DIR + "mic-PR.xml"), "SAP"));
		// APISEQ and IMPORTTIMESTAMP differ from run to run, so both are removed before the two
		// results are compared.
		plain.remove("APISEQ");
		plain.remove("IMPORTTIMESTAMP");
		user.remove("APISEQ");
		user.remove("IMPORTTIMESTAMP");
		assertEquals(plain.toString(), user.toString());
	}

	@Test
	void refusedInputs() throws Exception {
		// Each case breaks one part of a valid message and checks the key; a missing DataArea
		// gives exception for MaxComExt but nodataarea for MaxAPExt.
		Values unknown = sap("xii");
		in(unknown).put("SPRAS", "DE");
		assertEquals("invalidItem", refused("MaxItmExt", unknown, "ITEM"));
		Values noItem = sap("xsi");
		in(noItem).put("MATNR", "1009");
		assertEquals("invalidStoreInsert", refused("MaxItmExt", noItem, "INVENTORY"));
		Values noData = sap("vendor");
		noData.remove("DataArea");
		assertEquals("exception", refused("MaxComExt", noData, "COMPANIES"));
		Values noRate = sap("coa", "XLRU");
		assertEquals("invalidnumber", refused("MaxCOAExt", noRate, "CHARTOFACCOUNTS"));
		Values badOrder = sap("xpoi");
		badOrder.getValues("DataArea").getValuesArray("Line")[1].put("AUFNR", "MX2002");
		assertEquals("invalidPOWorkorder", refused("MaxPOExt", badOrder, "PO"));
		Values deleted = sap("xpoi");
		in(deleted).put("IDENT", "DI");
		assertEquals("skip", refused("MaxPOExt", deleted, "PO"));
		noData = sap("pr");
		noData.getValues("DataArea").remove("Header");
		assertEquals("exception", refused("MaxPRExt", noData, "PR"));
		Values badPo = sap("rcv");
		in(badPo).put("EBELN", "4500000999");
		assertEquals("invalidPONum", refused("MaxRCVExt", badPo, "MATRECTRANS"));
		noData = sap("xicmm");
		noData.remove("DataArea");
		assertEquals("nodataarea", refused("MaxAPExt", noData, "INVOICE"));
		Values noOrder = sap("xic");
		noOrder.getValues("DataArea").getValuesArray("Line")[0].remove("AUFNR");
		assertEquals("skip", refused("MaxAPExt", noOrder, "INVOICE"));
	}
}

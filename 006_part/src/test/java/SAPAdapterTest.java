/*
 * Tests the adapter's services by invoking them by name with hand-built pipelines, chaining
 * outputs as a flow would. getRecord parses xmldata into records, and its output feeds
 * getServiceName, getOrgSiteId and getTransname. getMap works on outbound mxdata instead. When a
 * service fails, its pipeline holds exactly retCode "error", STATUS "FAIL" and a result XML
 * carrying an errorCode, which assertError checks.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.util.Values;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The adapter services, invoked by name as the server invokes them. */
class SAPAdapterTest {

	/**
	 * The TRANSID is "SAP1|42_XII_4711"; getServiceName reads its third segment, XII, as the
	 * transaction type. The Header and the two Lines carry the WERKS values that getOrgSiteId
	 * chooses between.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ControlArea><TRANSID>SAP1|42_XII_4711</TRANSID>"
		+ "</ControlArea><DataArea><Header><BUKRS>1000</BUKRS><WERKS>0009</WERKS></Header>"
		+ "<Line><WERKS>0001</WERKS></Line><Line><WERKS>0002</WERKS></Line></DataArea>";

	/**
	 * Builds a record from alternating name and value arguments; for example rec("a", "1") gives
	 * {a=1}.
	 */
	static Values rec(Object... pairs) {
		Values record = new Values();
		for (int i = 0; i < pairs.length; i += 2) {
			record.put((String) pairs[i], pairs[i + 1]);
		}
		return record;
	}

	static Values call(String service, Values pipeline) throws Exception {
		return (Values) Service.doInvoke("SAPAdapter", service, pipeline);
	}

	/**
	 * The output of getRecord holds retCode and the parsed xmldata, and it is passed straight on
	 * as input to the next service.
	 */
	static Values record(String xml, Object... pairs) throws Exception {
		Values pipeline = rec(pairs);
		pipeline.put("xmldata", xml);
		return call("getRecord", pipeline);
	}

	static void assertError(Values out, String message) {
		assertEquals("error", out.getString("retCode"));
		assertEquals("FAIL", out.getString("STATUS"));
		assertTrue(out.getString("result").contains("<errorCode>" + message), out.getString("result"));
		// A size of 3 shows that no other entries, such as the parsed xmldata, are left in the
		// pipeline.
		assertEquals(3, out.size());
	}

	@Test
	void getRecord() throws Exception {
		Values out = record(XML);
		assertEquals("OK", out.getString("retCode"));
		assertEquals("SAP1|42_XII_4711", out.getValues("xmldata").getValues("ControlArea").getString("TRANSID"));
		assertEquals(2, ((IData[]) out.getValues("xmldata").getValues("DataArea").get("Line")).length);

		assertError(record("<a><b></a>"), "The element type");
		// Without xmldata, getRecord sets no retCode at all instead of reporting an error.
		assertNull(call("getRecord", rec("x", "1")).get("retCode"));
	}

	@Test
	void getServiceName() throws Exception {
		// The config file maps type XII to the service MapItemsIn and the transtype ITEM; XZZ has
		// no entry.
		Values out = call("getServiceName", record(XML, "utranstype", "XII"));
		assertEquals("MapItemsIn", out.getString("serviceName"));
		assertEquals("ITEM", out.getString("transtype"));
		assertError(call("getServiceName", record(XML, "utranstype", "XZZ")), "serviceName.config service name section");
		// When retCode is already "error", the pipeline passes through unchanged with its two
		// entries.
		assertEquals(2, call("getServiceName", rec("retCode", "error", "utranstype", "XII")).size());
		// The output of getRecord without xmldata holds only utranstype, and getServiceName
		// returns it as it is.
		assertEquals(1, call("getServiceName", call("getRecord", rec("utranstype", "XII"))).size());

		Path file = Path.of("packages/sapintegration/config/serviceName.config"), away = Path.of("serviceName.config");
		// Moves the file away and clears the cached properties to force a reload. The finally
		// block restores the file and clears the cache again, so later tests read the real file.
		Files.move(file, away);
		try {
			SAPAdapter.prop = null;
			assertError(call("getServiceName", record(XML, "utranstype", "XII")), "Can not fine file");
		} finally {
			Files.move(away, file);
			SAPAdapter.prop = null;
		}
	}

	@Test
	void getOrgSiteId() throws Exception {
		Values out = call("getOrgSiteId", record(XML));
		// ORGID comes from the Header's BUKRS, 1000, and SITEID from the first Line's WERKS, 0001.
		// Without Lines the Header's WERKS, 0009, is used. ORG and SITE in the ControlArea take
		// precedence, and SITE alone is still OK.
		assertEquals("1000", out.getString("ORGID"));
		assertEquals("0001", out.getString("SITEID"));
		out = call("getOrgSiteId", record(XML.replace("<Line><WERKS>0001</WERKS></Line><Line><WERKS>0002</WERKS></Line>", "")));
		assertEquals("0009", out.getString("SITEID"));
		out = call("getOrgSiteId", record(XML.replace("</TRANSID>", "</TRANSID><ORG>O1</ORG><SITE>S1</SITE>")));
		assertEquals("O1", out.getString("ORGID"));
		assertEquals("S1", out.getString("SITEID"));
		out = call("getOrgSiteId", record(XML.replace("</TRANSID>", "</TRANSID><SITE>S1</SITE>")));
		assertEquals("OK", out.getString("retCode"));
		assertEquals("S1", out.getString("SITEID"));
		// An empty pipeline comes back empty, with no error.
		assertEquals(0, call("getOrgSiteId", call("getRecord", rec())).size());
		assertError(call("getOrgSiteId", record("<ControlArea><TRANSID>1</TRANSID></ControlArea>")), "No DataArea");
	}

	@Test
	void getTransname() throws Exception {
		// The "|" of the TRANSID becomes "_", and ".xml" is appended.
		assertEquals("SAP1_42_XII_4711.xml", call("getTransname", record(XML)).getString("fileName"));
		assertError(call("getTransname", record("<DataArea/>")), "getServiceName() no controlArea");
	}

	static Values mxdata(String key, Values header) {
		// IR holds the record under the given key, with a CONTROLAREA (TRANSID 42, DESTINATION
		// SAP1) and a DATAAREA HEADER; ER holds a ControlArea with the same ids.
		Values ir = rec(key, rec("CONTROLAREA", rec("TRANSID", "42", "DESTINATION", "SAP1"), "DATAAREA", rec("HEADER", header)));
		return rec("mxdata", rec("IR", ir, "ER", rec("ControlArea", rec("DESTINATION", "SAP1", "TRANSID", "42"))));
	}

	@Test
	void getMap() throws Exception {
		// Traced: SAP1, "|", 42, then "_" before each of MPOI, PONUM 100 and ITEMNUM 7 gives
		// SAP1|42_MPOI_100_7, written into both IR and ER.
		Values in = mxdata("PO", rec("UTRANSTYPE", "MPOI", "PONUM", "100", "ITEMNUM", "7"));
		Values out = call("getMap", in);
		assertEquals("POOUT", out.getString("serviceName"));
		Values mx = out.getValues("mxdata");
		assertEquals("SAP1|42_MPOI_100_7", mx.getValues("IR").getValues("PO").getValues("CONTROLAREA").getString("TRANSID"));
		assertEquals("SAP1|42_MPOI_100_7", mx.getValues("ER").getValues("ControlArea").getString("TRANSID"));

		assertEquals("MMINVOICEOUT", call("getMap", mxdata("INVOICE", rec("UTRANSTYPE", "MICMM"))).getString("serviceName"));
		// MICGL appends the debit account and then the credit account; MWI appends nothing after
		// the type.
		out = call("getMap", mxdata("INVOICETRANS_GL", rec("UTRANSTYPE", "MICGL", "GLDEBITACCT", "6000", "GLCREDITACCT", "7000")));
		assertEquals("INVOICETRANS_GL", out.getString("serviceName"));
		assertEquals("SAP1|42_MICGL_6000_7000", out.getValues("mxdata").getValues("ER").getValues("ControlArea").getString("TRANSID"));
		out = call("getMap", mxdata("WORKORDER", rec("UTRANSTYPE", "MWI", "WONUM", "W1")));
		assertEquals("SAP1|42_MWI", out.getValues("mxdata").getValues("ER").getValues("ControlArea").getString("TRANSID"));

		// MLPYI appends REFWO and LABORCODE; its GL account is not added.
		out = call("getMap", mxdata("LABTRANS", rec("UTRANSTYPE", "MLPYI", "REFWO", "1001", "LABORCODE", "L1", "GLDEBITACCT", "6000")));
		assertEquals("SAP1|42_MLPYI_1001_L1", out.getValues("mxdata").getValues("ER").getValues("ControlArea").getString("TRANSID"));

		out = call("getMap", rec("mxdata", rec("ER", rec())));
		// Without IR, only the result is returned, with no retCode or STATUS.
		assertEquals(1, out.size());
		assertTrue(out.getString("result").contains("<errorCode>No IR record</errorCode>"));
	}

	@Test
	void createErrorCode() throws Exception {
		// createErrorCode reports an error even when retCode is OK.
		assertError(call("createErrorCode", rec("xmldata", "x", "retCode", "OK")), "Utranstype is invalid");
		String result = call("createErrorCode", rec()).getString("result");
		// The result parses as well-formed XML whose root text is exactly the message.
		assertEquals("Utranstype is invalid", DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(result))).getDocumentElement().getTextContent());
	}
}

package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Title:        MapFIAPOut
 * Description:  Map a MapFIAPOut to an api xml to send out to SAP
 *
 */
public class MapFIAPOut extends SAPData {
	/** <code>header, totaltax1 variables</code> 
	 */
	Values header = null;
	/**
	 * Sums TAX1 over the lines of a message. convert resets it for each message.
	 */
	double totaltax1 = 0.0;

	/**
	 * <code>convert</code> converts the MXControl incoming data into SAP data
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureIn, UserInfo,sysId,mbo,domain
	 * @return Values object converted into FI APIs of SAP
	 * @throws MXException,ServiceException,RemoteException
	 */
	public Values convert(Values StructureIn, UserInfo userInfo, String sysid, MboRemote mbo, String domain)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "convert");

		// Call the parent class control area
		super.convert(StructureIn, userInfo, sysid, mbo);
		totaltax1 = 0.0;
		Values apiData = new Values();
		StructureData mstruc = new StructureData(StructureIn, true);

		apiData.put("ControlArea", buildControlArea(mstruc, domain));
		apiData.put("DataArea", buildDataArea(mstruc, domain));

		IfaceLog.returnProc(this, "convert");

		return apiData;
	}

	/**
	 * <code>buildDataArea</code> converts the MXControl incoming data into SAP data
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureData, component
	 * @return Values object converted into FI APIs of SAP
	 */
	private Values buildDataArea(StructureData mstruc, String sysid) throws ServiceException, MXException,
			RemoteException {
		IfaceLog.enterProc(this, "buildDataArea");

		Values dataArea = new Values();

		//create the "Header" data
		dataArea.put("Header", buildHdr(mstruc));

		//Create the INVOICELINE and INVOICECOST Data
		int invoiceCount, i;

		// Without INVOICELINE data, the header is sent with no MWMWST and the DataArea has no Line
		// entry.
		Values[] invoiceLineAll = mstruc.getLevelData("INVOICELINE");

		if (invoiceLineAll == null) {
			return dataArea;
		}

		invoiceCount = invoiceLineAll.length;

		Values[] invoiceLineArray = new Values[invoiceCount];

		//query the invoiceline to get the costs
		for (i = 0; i < invoiceCount; i++) {
			mstruc.setMicData(invoiceLineAll[i]);
			invoiceLineArray[i] = buildInvoiceLine(mstruc, i, sysid);
		}

		// Set after the loop because the total covers every line. header is the same object
		// already placed in dataArea, so the update is carried. For example, TAX1 values 10.5 and
		// 4.5 give "15.0".
		header.put("MWMWST", Double.toString(totaltax1));
		dataArea.put("Line", invoiceLineArray);
		IfaceLog.returnProc(this, "buildDataArea");

		return dataArea;
	}

	/**
	 * <code>buildHdr</code>converts the  data into SAP FI header data to be send out.
	 * @param  StructureData
	 * @return Values object with header data converted into FI api of SAP
	 */
	private Values buildHdr(StructureData mstruc) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "buildHdr");

		// buildInvoiceLine writes MMWSKZ into this field, so buildHdr must run before any line is
		// built.
		header = new Values();

		String transType = mstruc.getCurrentData("UTRANSTYPE");
		header.put("MIDENT", transType);

		String date = M2SConvExit.getSAPDate(mstruc.getCurrentData("INVOICEDATE"), "yyyyMMdd");
		header.put("MBLDAT", date);

		String invoiceNum = mstruc.getCurrentData("INVOICENUM");
		header.put("MINVNR", invoiceNum);

		String totalCost = mstruc.getCurrentData("TOTALCOST");
		header.put("MWRBTR1", totalCost);

		String currencyCode = mstruc.getCurrentData("CURRENCYCODE");
		header.put("MWAERS", currencyCode);

		String lifnr = mstruc.getCurrentData("VENDOR");
		header.put("MLIFNR", lifnr);

		header.put("MBUKRS", companyCode);
		IfaceLog.returnProc(this, "buildHdr");

		return header;
	}

	/**
	 * <code>buildInvoiceLine</code>converts the InvoiceLine data into SAP FI Costs to be send out.
	 * @param  StructureData, lineNum, sysId
	 * @return Values object with line data converted into FI api of SAP
	 */
	private Values buildInvoiceLine(StructureData mstruc, int lineNum, String sysid) throws ServiceException,
			MXException, RemoteException {
		IfaceLog.enterProc(this, "buildInvoiceLine");

		Values invLineData = new Values();

		String invoicelinenum = mstruc.getCurrentData("INVOICELINENUM");
		invLineData.put("MINVPO", invoicelinenum);

		String loadedcost = mstruc.getCurrentData("LOADEDCOST");
		invLineData.put("MWRBTR", loadedcost);

		// Only lines flagged MAPTAX add tax. MMWSKZ is overwritten per line, so the last taxed
		// line's code is the one sent.
		if (mstruc.getCurrentData("MAPTAX").equals(MicConstants.sYes)) {
			totaltax1 = totaltax1 + mstruc.getCurrentDataAsDouble("TAX1");
			String tax1code = mstruc.getCurrentData("TAX1CODE");
			header.put("MMWSKZ", tax1code);
		}

		//query INVOICECOST object
		Values[] invLinecostAll = mstruc.getLevelData("INVOICELINE", lineNum, "INVOICECOST");

		// A line with no INVOICECOST record is sent without MKOSTL and MNEWKO.
		if (invLinecostAll == null) {
			return invLineData;
		}

		// Only the first cost record of the line is mapped; any others are ignored.
		mstruc.setMicData(invLinecostAll[0]);

		String sFlagValue = micutil.getControl(sysid, "JEINVOICE");

		// With JEINVOICE set to no, the cost object and order type come from the debit account.
		// Otherwise they come from the credit account.
		if (sFlagValue.equals(sNo)) {

			String glDebitContent = mstruc.getCurrentData("GLDEBITACCT");

			String objnumGL = M2SConvExit.getGLComp(glDebitContent, "SAPGLCOSTOBJ", micutil, sysid);

			invLineData.put("MKOSTL", objnumGL);

			objnumGL = M2SConvExit.getGLComp(glDebitContent, "SAPGLORDERTYPE", micutil, sysid);

			invLineData.put("MNEWKO", objnumGL);

		} else {
			String glCreditContent = mstruc.getCurrentData("GLCREDITACCT");

			String objnumGL = M2SConvExit.getGLComp(glCreditContent, "SAPGLCOSTOBJ", micutil, sysid);

			invLineData.put("MKOSTL", objnumGL);

			objnumGL = M2SConvExit.getGLComp(glCreditContent, "SAPGLORDERTYPE", micutil, sysid);

			invLineData.put("MNEWKO", objnumGL);
		}

		IfaceLog.returnProc(this, "buildInvoiceLine");

		return invLineData;
	}
}

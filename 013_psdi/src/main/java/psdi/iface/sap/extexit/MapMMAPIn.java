/*
 * Maps an inbound SAP invoice message, made of a header and a repeating Line group, into a MIC
 * invoice structure with one INVOICELINE per SAP line and one INVOICECOST under each. convert
 * checks for DataArea and Header, throwing IfaceException if either is absent, then builds the
 * control area and header. It creates the INVOICELINE level sized to the line count and walks the
 * lines, pointing struc at each INVOICELINE record before createInvoiceLineData fills it. That
 * method creates the line's single cost record, moves struc onto it and calls
 * createInvoiceCostData. struc acts as a shared cursor, so the order of setMicData calls decides
 * which record each field lands in.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MapMMAPIn extends SAPData
{
	private Values dataArea;
	private Values header;
	/**
	 * Set in convert before createHeaderData, which reads its first element for the vendor and PO.
	 */
	private Values[] invoiceLines;

/**
 * This function attempts to read in an xml document from SAP
 * and map it to the MIC data storage format.
 * Primary function accessed by external code.
 */	
	public Values convert(Values sapValues, Values micValues, UserInfo info, String extSystem)throws ServiceException, MXException, RemoteException
	{	//externalEntryPoint
	        IfaceLog.enterProc(this,"convert");

		super.convert(sapValues, micValues, info);

		dataArea = sapValues.getValues("DataArea");
		if(dataArea == null)
		{
			throw new IfaceException("ifacesap","nodataarea");
		}
		header = dataArea.getValues("Header");
		if(header == null)
		{
			throw new IfaceException("ifacesap","noheaderdata");
		}
		invoiceLines = dataArea.getValuesArray("Line");
		if(invoiceLines == null)
		{
			// With no Line group nothing is mapped, and the SAP DataArea itself is returned in
			// place of a MIC structure.
			return dataArea;
		}		

		createControlArea(micValues, sapValues, extSystem);
		createHeaderData(micValues, sapValues, extSystem);

		int linesLen = invoiceLines.length;
		// TOTALLINES is written to the header record before the cursor moves on to the line
		// records.
		struc.setCurrentData("TOTALLINES",linesLen);
		
		createLineData(micValues,"INVOICELINE", linesLen);

		for (int i = 0; i < linesLen; i++)
		{
			Values line = invoiceLines[i];
			// Repoints the shared cursor at line i; the previous iteration left it on line i-1's
			// cost record.
			struc.setMicData(struc.getLevelData("INVOICELINE")[i]);
			createInvoiceLineData(micValues,sapValues,line, i, extSystem);
		}

        	IfaceLog.returnProc(this,"convert");
			return getData().getStructure();
	}
	
	public void createHeaderData(Values micValues, Values sapValues, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
        	IfaceLog.enterProc(this,"createHeaderData");
		
		super.createHeaderData(micValues, sapValues, extSystem);

		// BUDAT is converted once and reused for the enter, change and status dates.
		String enterDate = S2MConvExit.getMAXDate(header.getString("BUDAT"));
		// Vendor and PO number are taken from the first line only; the LIFNR and EBELN values on
		// the other lines are not consulted for the header.
		Values firstLine = invoiceLines[0];

		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
		struc.setCurrentData("ENTERDATE", enterDate);
		struc.setCurrentData("CHANGEDATE", enterDate);
		struc.setCurrentData("STATUSDATE", enterDate);

		struc.setCurrentData("CURRENCYCODE", header.getString("WAERS"));
		struc.setCurrentData("EXCHANGERATE", header.getString("KURSF"));

		// The invoice number is the SAPSITEPREF control value followed by BELNR; for example,
		// prefix "S" and BELNR "500" give "S500".
		struc.setCurrentData("INVOICENUM", new StringBuffer().append(SAPConvert.getSAPControl("SAPSITEPREF",micutil,extSystem)).append(header.getString("BELNR")).toString() );
		struc.setCurrentData("VENDOR", S2MConvExit.removeLeadingZero(firstLine.getString("LIFNR")));
		struc.setCurrentData("PONUM", S2MConvExit.getPOIn(firstLine.getString("EBELN"),micutil,extSystem));

		// Document type and status are the external default values the translator returns for
		// INVOICE in INVTYPE and PAID in IVSTATUS.
		struc.setCurrentData("DOCUMENTTYPE", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("INVTYPE","INVOICE"));
		struc.setCurrentData("STATUS", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("IVSTATUS","PAID"));

		struc.setCurrentData("HISTORYFLAG", MicConstants.sNo);
		struc.setCurrentData("INCLUSIVE1", MicConstants.sYes);
		struc.setCurrentData("INCLUSIVE2", MicConstants.sYes);
		struc.setCurrentData("INCLUSIVE3", MicConstants.sYes);
		struc.setCurrentData("INCLUSIVE4", MicConstants.sYes);
		struc.setCurrentData("INCLUSIVE5", MicConstants.sYes);

        	IfaceLog.returnProc(this,"createHeaderData");
	}

	public void createInvoiceLineData(Values micValues, Values sapValues, Values invoiceLine, int linenum, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
        	IfaceLog.enterProc(this,"createInvoiceLineData");

		// The line number is BUZEI and COBL_NR concatenated and then passed through
		// removeLeadingZero; COSTLINENUM is derived the same way.
		String linenumsap = S2MConvExit.removeLeadingZero(new StringBuffer().append(invoiceLine.getString("BUZEI")).append(invoiceLine.getString("COBL_NR")).toString());
		struc.setCurrentData("INVOICEQTY", invoiceLine.getString("ERFMG"));
		struc.setCurrentData("INVOICELINENUM", linenumsap);

		struc.setCurrentData("RECEIPTREQD", MicConstants.sYes);

		struc.setCurrentData("INVOICELINEPONUM", S2MConvExit.getPOIn(invoiceLine.getString("EBELN"),micutil,extSystem));
		struc.setCurrentData("POLINENUM", S2MConvExit.removeLeadingZero(new StringBuffer().append(invoiceLine.getString("EBELP")).append(invoiceLine.getString("ZEKKN")).toString()));

		// The cost comes from amount TXBHW combined with indicator SHKZG; the cost record's
		// LINECOST receives the same value.
		struc.setCurrentData("INVOICELINECOST", S2MConvExit.calNegOrPositiveByDrOrCr(invoiceLine.getString("TXBHW"),invoiceLine.getString("SHKZG")));
				
		struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(invoiceLine.getString("MATNR")));
		
		// Built as WERKS-GJAHR-BELNR-line; for example, "W1", "G", "B7" and line "12" give
		// "W1-G-B7-12".
		struc.setCurrentData("EXTERNALREFID", new StringBuffer().append(invoiceLine.getString("WERKS")).append("-").append(header.getString("GJAHR")).append("-").append(header.getString("BELNR")).append("-").append(linenumsap).toString());
	
		// Creates one INVOICECOST child under this line. Every line field must already be set,
		// because the next step moves the cursor onto that cost record.
		createNextLineData(struc.getCurrentData(), linenum, "INVOICELINE","INVOICECOST", 1);
		struc.setMicData(struc.getLevelData("INVOICELINE", linenum, "INVOICECOST")[0]); 
		createInvoiceCostData(micValues, sapValues, invoiceLine, extSystem);
        	IfaceLog.returnProc(this,"createInvoiceLineData");
	}
	

	public void createInvoiceCostData(Values micValues, Values sapValues, Values invoiceLine, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"createInvoiceCost");
		struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(invoiceLine.getString("AUFNR"),micutil,extSystem) );
		struc.setCurrentData("COSTLINENUM", S2MConvExit.removeLeadingZero(new StringBuffer().append(invoiceLine.getString("BUZEI")).append(invoiceLine.getString("COBL_NR")).toString()));
		// A single cost record carries the whole line: full percentage, the line's cost and
		// quantity, and zero price variance.
		struc.setCurrentData("PERCENTAGE", "100");
		struc.setCurrentData("CHARGESTORE", MicConstants.sNo);
		struc.setCurrentData("LINECOST", S2MConvExit.calNegOrPositiveByDrOrCr(invoiceLine.getString("TXBHW"),invoiceLine.getString("SHKZG")));
		struc.setCurrentData("QUANTITY", invoiceLine.getString("ERFMG"));
	
		struc.setCurrentData("PRICEVAR", "0");
        	IfaceLog.returnProc(this,"createInvoiceCost");
	}
}

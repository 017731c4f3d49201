package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapVarAPIn extends SAPData {

	private Values dataArea;
	private Values header;
	private Values invoiceLines[] = null;

	public Values convert(Values inData, Values outData, UserInfo userinfo, String extSystem) throws ServiceException, MXException, RemoteException {

		IfaceLog.enterProc(this, "convert");

		// This must run before struc and micutil are used below.
		super.convert(inData, outData, userinfo);

		// Get the data area
		dataArea = inData.getValues("DataArea");

		// A missing DataArea or Header aborts with IfaceException before any control, header or
		// line data is built.
		if(dataArea == null)
			throw new IfaceException("ifacesap", "nodataarea");

		// Extract the header data.
		header = dataArea.getValues("Header");

		if(header == null)
			throw new IfaceException("ifacesap", "noheaderdata");

		// Get the invoice lines
		invoiceLines = dataArea.getValuesArray("Line");

		// Without a Line array the raw DataArea is returned as is, and no control, header or line
		// mapping takes place.
		if(invoiceLines == null) {
			return dataArea;
		}
		else {
			// Order matters here. createHeaderData reads the header and invoiceLines fields set
			// above, and the lines are created only after it.
			createControlArea(outData, inData, extSystem);
			// Create the header data
			createHeaderData(outData, inData, extSystem);

			// Create the second level - InvoiceLine data
			int InvoiceLineCount = invoiceLines.length;
			// TOTALLINES is set to the line count before the INVOICELINE level is created with
			// that many entries.
			struc.setCurrentData("TOTALLINES", InvoiceLineCount);
			createLineData(outData, "INVOICELINE", InvoiceLineCount);

			for(int i = 0; i < InvoiceLineCount; i++) {

				Values invoiceLine = invoiceLines[i];
				// This selects the i-th INVOICELINE level before its fields are written, so each
				// line's data goes to its own entry.
				struc.setMicData(struc.getLevelData("INVOICELINE")[i]);
				createInvoiceLineData(outData, inData, invoiceLine, i, extSystem);
			} // for
		}

		IfaceLog.returnProc(this, "convert");
		return getData().getStructure();
	}

	/**
	 * Creates the header of the invoice
	 * 
	 * @param outData
	 *            the output being sent to Maximo
	 * @param inData
	 *            the input structure from the external system
	 * @param extSystem
	 *            the external system
	 */
	public void createHeaderData(Values outData, Values inData, String extSystem) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createHeaderData");

		super.createHeaderData(outData, inData, extSystem);

		// The posting date BUDAT is the enter, change and status date.
		String date = S2MConvExit.getMAXDate(header.getString("BUDAT"));
		// The header PONUM comes from the first line's EBELN. An empty Line array would fail here
		// with ArrayIndexOutOfBoundsException.
		Values invoiceLine = invoiceLines[0];

		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
		struc.setCurrentData("ENTERDATE", date);
		struc.setCurrentData("CHANGEDATE", date);
		struc.setCurrentData("STATUSDATE", date);
		struc.setCurrentData("CURRENCYCODE", header.getString("TWAER"));
		struc.setCurrentData("PONUM", S2MConvExit.getPOIn(invoiceLine.getString("EBELN"), micutil, extSystem));
		struc.setCurrentData("EXCHANGERATE", header.getString("KURSF"));
		// INVOICENUM is the SAPSITEPREF control value followed directly by REFBN, with no
		// separator.
		struc.setCurrentData("INVOICENUM", micutil.getControl(extSystem, "SAPSITEPREF") + header.getString("REFBN"));
		struc.setCurrentData("VENDOR", S2MConvExit.removeLeadingZero(header.getString("LIFNR")));

		IfaceLog.returnProc(this, "createHeaderData");
	}

	/**
	 * Creates a INVOICELINE level for the invoicedata segment
	 * 
	 * @param outData
	 *            the output being sent to Maximo
	 * @param inData
	 *            the input structure from the external system
	 * @param invLine
	 *            the invoice line being processed
	 * @param InvoiceLineIndex
	 * 			  the line index number
	 * @param extSystem
	 * 			  the external system
	 * @throws RemoteException 
	 */
	public void createInvoiceLineData(Values outData, Values inData, Values invLine, int InvoiceLineIndex, String extSystem) throws ServiceException, MXException,
			RemoteException {
		IfaceLog.enterProc(this, "createInvoiceLineData");
		// Set InvoiceLines fields with data from the current invLine

		struc.setCurrentData("INVOICEQTY", invLine.getString("MENGE"));
		struc.setCurrentData("INVOICELINENUM", invLine.getString("REFBZ"));
		struc.setCurrentData("INVOICELINEPONUM", S2MConvExit.getPOIn(invLine.getString("EBELN"), micutil, extSystem));
		// The two fields are joined before removeLeadingZero is applied. For example, EBELP
		// "00010" and ZEKKN "01" become "0001001".
		struc.setCurrentData("POLINENUM", S2MConvExit.removeLeadingZero(invLine.getString("EBELP") + invLine.getString("ZEKKN")));
		// The format is company code, GJAHR, REFBN and REFBZ joined by dashes, so each invoice
		// line gets its own reference.
		struc.setCurrentData("EXTERNALREFID", micutil.getControl(extSystem, "SAPCOMPCD") + "-" + header.getString("GJAHR") + "-" + header.getString("REFBN") + "-"
				+ invLine.getString("REFBZ"));

		// Create the third level - InvoiceCost
		createNextLineData(struc.getCurrentData(), InvoiceLineIndex, "INVOICELINE", "INVOICECOST", 1);
		int InvoiceCostIndex = 0;
		struc.setMicData(struc.getLevelData("INVOICELINE", InvoiceLineIndex, "INVOICECOST")[InvoiceCostIndex]);
		createInvoiceCostData(outData, inData, invLine, extSystem);

		IfaceLog.returnProc(this, "createInvoiceLineData");
	}

	/**
	 * Creates a INVOICECOST level for the invoicedata segment
	 * @param outData
	 *            the output being sent to Maximo
	 * @param inData
	 *            the input structure from the external system
	 * @param invLine
	 *            the invoice line being processed
	 * @param extSystem
	 * 			  the external system
	 * @throws RemoteException
	 */
	public void createInvoiceCostData(Values outData, Values inData, Values invLine, String extSystem) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createInvoiceCost");
		struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(invLine.getString("AUFNR"), micutil, extSystem));
		struc.setCurrentData("LINECOST", S2MConvExit.moveNegativeSign(invLine.getString("DMBTR")));
		struc.setCurrentData("PRICEVAR", S2MConvExit.moveNegativeSign(invLine.getString("DMBTR")));

		IfaceLog.returnProc(this, "createInvoiceCost");
	}

}

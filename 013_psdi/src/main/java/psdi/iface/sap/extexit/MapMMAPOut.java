/*
 * Builds an outbound SAP invoice message from a MIC invoice structure: a ControlArea, and a
 * DataArea with a Header plus one Line per INVOICELINE record. buildDataArea builds the header
 * from the structure's current record, then moves the StructureData cursor onto each invoice line
 * in turn. buildInvoiceLine reads the line fields, then moves the cursor onto the line's first
 * INVOICECOST record for the line amount. Because every level is read through the same cursor, the
 * header must be built before any setMicData call.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapMMAPOut extends SAPData
{
	public Values convert(Values v, UserInfo info, String mo, MboRemote mbo, String extSystem)
		throws ServiceException, MXException, RemoteException
	{
        IfaceLog.enterProc(this,"convert");
		super.convert(v, info, mo, mbo);
		Values vo = new Values();
		StructureData data = new StructureData(v, true);
		vo.put("ControlArea", buildControlArea(data, extSystem));
		vo.put("DataArea", buildDataArea(data, extSystem));
        IfaceLog.returnProc(this,"convert");
		return vo;
	}

/* -------------------------------------------------------------------------
	Data area mapper
*/
	private Values buildDataArea(StructureData d, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"buildDataArea");
		Values da = new Values();
		// The header is built first because the loop below moves d's cursor away from the header
		// record.
		da.put("Header", buildHdr(d, extSystem));
		Values[] invoiceLines = d.getLevelData("INVOICELINE");
	
		// With no INVOICELINE level the DataArea holds only the Header.
		if(invoiceLines == null)
		{
			return da;
		}
	
		int lineCount = invoiceLines.length;
		Values[] lines = new Values[lineCount];
	
		for (int i = 0; i < lineCount; i++)
		{
			d.setMicData(invoiceLines[i]);
			lines[i] = buildInvoiceLine(d, extSystem, i);
		}
		da.put("Line", lines);
        IfaceLog.returnProc(this,"buildDataArea");
		return da;
	}//buildDataArea

	private Values buildHdr(StructureData d, String extSystem)
		throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"buildHdr");
		Values vo = new Values();
		String invoiceDate = M2SConvExit.getSAPDate(d.getCurrentData("INVOICEDATE"), "yyyyMMdd");

		vo.put("MIDENT", d.getCurrentData("UTRANSTYPE"));
		vo.put("MBLDAT", invoiceDate);
		vo.put("MBUKRS", companyCode);
		vo.put("MBUDAT", M2SConvExit.getSAPDate(d.getCurrentData("STATUSDATE"), "yyyyMMdd"));
		vo.put("MWAERS", d.getCurrentData("CURRENCYCODE"));
		// MWWERT reuses the invoice date instead of reading a separate field.
		vo.put("MWWERT", invoiceDate);
		vo.put("MKONTO", d.getCurrentData("VENDOR"));
		vo.put("MXBLNR", d.getCurrentData("INVOICENUM"));
		vo.put("MRECHN", d.getCurrentData("DOCUMENTTYPE"));
		// Tax and total are copied as they are, with no sign or number formatting.
		vo.put("MWMWST1", d.getCurrentData("TOTALTAX1"));
		vo.put("MWRBTR", d.getCurrentData("TOTALCOST"));
        IfaceLog.returnProc(this,"buildHdr");
		return vo;
	}//buildHdr

	private Values buildInvoiceLine(StructureData d, String extSystem, int lineNum)
	throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"buildInvoiceLine");
		Values vo = new Values();

		vo.put("MEBELN", M2SConvExit.getPOOut(d.getCurrentData("PONUM"),micutil,extSystem));
		vo.put("MEBELP", d.getCurrentData("POLINENUM"));
		// The quantity passes through moveMAXNegSign; the other line fields are copied unchanged.
		vo.put("MMENGE", M2SConvExit.moveMAXNegSign(d.getCurrentData("INVOICEQTY")));
		vo.put("MSGTXT", d.getCurrentData("DESCRIPTION"));
		vo.put("MMWSKZ1", d.getCurrentData("TAX1CODE"));
		vo.put("MBSTME", d.getCurrentData("INVOICEUNIT"));
	
		// Costs are fetched only after every line field is read, since setMicData below leaves the
		// cursor on the cost record.
		Values[] costs = d.getLevelData("INVOICELINE", lineNum, "INVOICECOST");
		if(costs == null)
		{
			return vo;
		}
		// Only the first cost record is read, so MWRBTX holds that record's LINECOST; a line with
		// no cost level gets no MWRBTX.
		for (int i = 0; i < 1; i++)
		{
			d.setMicData(costs[i]);
			vo.put("MWRBTX", d.getCurrentData("LINECOST"));
		}
		IfaceLog.returnProc(this,"buildInvoiceLine");
		return vo;
	}//buildInvoiceLine

}

/*
 * Maps one inbound SAP inventory message into the MIC structure for an inventory record. convert
 * takes DataArea and its Header out of the SAP Values and stores them in the dataArea and header
 * fields, throwing ServiceException if either is missing. It then builds the control area and
 * calls createHeaderData, which copies header fields into the current structure record and sets
 * the flag fields to constants. Along the way it converts unit-of-measure, material type, sign and
 * conversion-rate values through S2MConvExit. convert returns the structure that the superclass
 * assembled.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapInventoryIn extends SAPData
{
	private Values dataArea;
	/**
	 * Set by convert before createHeaderData runs; createHeaderData reads header directly, so
	 * calling it before convert would find it null.
	 */
	private Values header;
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
			throw new ServiceException("No Data Area found");
		}
		header = dataArea.getValues("Header");
		if(header == null)
		{
			throw new ServiceException("No inventory header found");
		}

		// The control area is built first, and createHeaderData relies on header having been
		// assigned above.
		createControlArea(micValues, sapValues, extSystem);
		createHeaderData(micValues, sapValues, extSystem);
		
        	IfaceLog.returnProc(this,"convert");
		return getData().getStructure();
	}//convert
	
	public void createHeaderData(Values micValues, Values sapValues, String extSystem)throws ServiceException, MXException, RemoteException
	{
        	IfaceLog.enterProc(this,"createHeaderData");

		super.createHeaderData(micValues, sapValues, extSystem);

		// The trimmed language code drives both unit conversions below, while USERDATA1 keeps the
		// untrimmed SPRAS value.
		String language = header.getString("SPRAS").trim();
		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
		struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(header.getString("MATNR")));
		struc.setCurrentData("DESCRIPTION", header.getString("MAKTX"));
		struc.setCurrentData("CATEGORY", S2MConvExit.translateMaterialType(header.getString("MTART")));
		struc.setCurrentData("USERDATA1", header.getString("SPRAS"));
		struc.setCurrentData("ISSUEUNIT", S2MConvExit.convUomByLanguage(header.getString("MEINS"),language));
		// getUOM receives the order unit BSTME together with the base unit MEINS and the language.
		struc.setCurrentData("ORDERUNIT", 
			S2MConvExit.getUOM(header.getString("BSTME"),header.getString("MEINS"),language));
		struc.setCurrentData("DELIVERYTIME", header.getString("PLIFZ"));
		struc.setCurrentData("MINLEVEL", header.getString("MINBE"));
		struc.setCurrentData("SSTOCK", header.getString("EISBE"));
		struc.setCurrentData("ORDERQTY", header.getString("BSTMI"));
		struc.setCurrentData("MAXLEVEL", header.getString("MABST"));
		struc.setCurrentData("LOCATION", header.getString("LGORT"));
		// Physical count and current balance are both taken from the same LABST value, each passed
		// through moveNegativeSign.
		struc.setCurrentData("PHYSCNT", S2MConvExit.moveNegativeSign(header.getString("LABST")));
		struc.setCurrentData("CURBAL", S2MConvExit.moveNegativeSign(header.getString("LABST")));
		struc.setCurrentData("BINNUM", header.getString("LGPBE"));
		struc.setCurrentData("STDCOST", header.getString("STPRS"));
		struc.setCurrentData("AVGCOST", header.getString("VERPR"));
		struc.setCurrentData("LASTCOST", header.getString("STPRV"));
		// The conversion factor is computed from the UMREZ1 and UMREN1 pair rather than read
		// directly.
		struc.setCurrentData("CONVERSION", S2MConvExit.calcConversionFactorRate(header.getString("UMREZ1"),header.getString("UMREN1")));
		struc.setCurrentData("IL10", header.getString("PSTAT"));
		// From here on the fields are constants and do not depend on the message content.
		struc.setCurrentData("CCF", "0");
		struc.setCurrentData("ROTATING", MicConstants.sNo);
		struc.setCurrentData("CAPITALIZED", MicConstants.sNo);
       		struc.setCurrentData("OUTSIDE", MicConstants.sNo);

		struc.setCurrentData("LOTTYPE", "NOLOT");
		
        	IfaceLog.returnProc(this,"createHeaderData");
	}//createHeaderData

}

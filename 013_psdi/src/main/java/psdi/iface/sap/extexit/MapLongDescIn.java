/*
 * Maps an inbound SAP long-description message into the MIC item structure. convert finds DataArea
 * and Header, throwing ServiceException if either is missing, and builds the control area.
 * createHeaderData then sets the item number, transaction type and language. It also joins the ten
 * text lines TDLINE0 through TDLINE9 into one LONGDESC value.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapLongDescIn extends SAPData
{
	private Values dataArea;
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
		// Stored for createHeaderData, which must run after this assignment.
		header = dataArea.getValues("Header");
		if(header == null)
		{
			throw new ServiceException("No ITEM Header found");
		}
		createControlArea(micValues, sapValues, extSystem);
		createHeaderData(micValues, sapValues, extSystem);
		
        	IfaceLog.returnProc(this,"convert");
		return getData().getStructure();
	}
	
	public void createHeaderData(Values micValues, Values sapValues, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
        	IfaceLog.enterProc(this,"createHeaderData");
		super.createHeaderData(micValues, sapValues, extSystem);
		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
		struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(header.getString("MATNR")));
		struc.setCurrentData("USERDATA1", header.getString("SPRAS"));
		// Each of the first nine lines is followed by one space and the tenth is appended as is,
		// so lines "A" to "J" give "A B C D E F G H I J" with no trailing space; empty lines still
		// add their separator, leaving runs of spaces.
		struc.setCurrentData("LONGDESC", new StringBuffer().append(header.getString("TDLINE0").concat(" ")).append(header.getString("TDLINE1").concat(" ")).append(header.getString("TDLINE2").concat(" ")).append(header.getString("TDLINE3").concat(" ")).append(header.getString("TDLINE4").concat(" ")).append(header.getString("TDLINE5").concat(" ")).append(header.getString("TDLINE6").concat(" ")).append(header.getString("TDLINE7").concat(" ")).append(header.getString("TDLINE8").concat(" ")).append(header.getString("TDLINE9")).toString());
       		IfaceLog.returnProc(this,"createHeaderData");
	}
}

/*
 * Maps an inbound SAP item message into the MIC item structure. convert locates DataArea and
 * Header, throwing ServiceException when either is absent, then builds the control area.
 * createHeaderData then copies the item number (through removeLeadingZero), description,
 * transaction type and language into the current record, and sets the lot type and five yes/no
 * flags to fixed values. convert returns the structure that the superclass assembled.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapItemsIn extends SAPData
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
		// The header field is kept for createHeaderData, which must therefore run after this
		// assignment.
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
	
	public void createHeaderData(Values micValues, Values sapValues, String extSystem)throws ServiceException, MXException, RemoteException
	{
		super.createHeaderData(micValues, sapValues, extSystem);
		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
		struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(header.getString("MATNR")));
		struc.setCurrentData("DESCRIPTION", header.getString("MAKTX"));
		struc.setCurrentData("USERDATA1", header.getString("SPRAS"));
		struc.setCurrentData("LOTTYPE", "NOLOT");
	
		// All five flags get sNo whatever the message contains.
		struc.setCurrentData("OUTSIDE", sNo);
		struc.setCurrentData("ROTATING", sNo);
		struc.setCurrentData("CAPITALIZED", sNo);
		struc.setCurrentData("SPAREPARTAUTOADD", sNo);
		struc.setCurrentData("INSPECTIONREQUIRED", sNo);
	}
}

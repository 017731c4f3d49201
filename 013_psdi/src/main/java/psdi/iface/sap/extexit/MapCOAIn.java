package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * This class maps an incoming interface document called
 * MapCOA into the appropriate
 * Maximo objects and attributes through the IData objects
 * that have been set up.
 */

public class MapCOAIn extends SAPData {
	/**
	 * Kept between convert and createHeaderData, so createHeaderData must run only after convert
	 * has set these fields. One instance handles one document at a time.
	 */
	private Values dataArea;
	private Values header;
	
	public Values convert(Values sapValues, Values micValues, UserInfo ui, String requestor) 
			throws ServiceException, MXException, RemoteException {
		
		IfaceLog.enterProc(this, "convert");
		// The superclass runs first to prepare the structure that the later calls fill.
		super.convert(sapValues, micValues, ui);
	
		//store the DataArea from the input
		dataArea = sapValues.getValues("DataArea");
		if (dataArea == null)
			throw new ServiceException("No Data Area found");

		header = dataArea.getValues("Header");
		if (header == null)
			throw new ServiceException("No Header found");

		//create the .caa and tags
		createControlArea(micValues, sapValues, requestor);

        //create the variable struc to set into
        createHeaderData(micValues, sapValues, requestor);

        IfaceLog.returnProc(this, "convert");
		return getData().getStructure();
	}

	public void createHeaderData(Values micValues, Values sapValues, String requestor)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createHeaderData");
		// call the superclass to fill .master data
		super.createHeaderData(micValues, sapValues, requestor);

		// The transaction type and the four GL component/text pairs are copied unchanged from the
		// header.
		struc.setCurrentData("UTRANSTYPE", header.getString("UTRANSTYPE"));

		struc.setCurrentData("GLCOMP01", header.getString("GLCOMP01"));

		struc.setCurrentData("COMPTEXT01", header.getString("COMPTEXT01"));

		struc.setCurrentData("GLCOMP02", header.getString("GLCOMP02"));

		struc.setCurrentData("COMPTEXT02", header.getString("COMPTEXT02"));

		struc.setCurrentData("GLCOMP03", header.getString("GLCOMP03"));

		struc.setCurrentData("COMPTEXT03", header.getString("COMPTEXT03"));

		struc.setCurrentData("GLCOMP04", header.getString("GLCOMP04"));

		struc.setCurrentData("COMPTEXT04", header.getString("COMPTEXT04"));

		IfaceLog.returnProc(this, "createHeaderData");
	}
}

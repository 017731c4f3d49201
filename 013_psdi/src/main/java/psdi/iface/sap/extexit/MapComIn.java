package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * This class maps an incoming interface document called
 * MapCOM into the appropriate
 * Maximo objects and attributes through the IData objects
 * that have been set up.
 */

public class MapComIn extends SAPData {
	/**
	 * Set by convert and read by createHeaderData. That call order is required, and one instance
	 * handles one document at a time.
	 */
	private Values dataArea;
	private Values masterCom;
	
	public Values convert(Values sapValues, Values micValues, UserInfo ui, String requestor) 
			throws ServiceException, MXException, RemoteException {
		
		IfaceLog.enterProc(this, "convert");
		super.convert(sapValues, micValues, ui);
	
		//store the DataArea from the input
		dataArea = sapValues.getValues("DataArea");
		if (dataArea == null)
			throw new ServiceException("No Data Area found");
		
		// The company data is read from the element named Header.
		masterCom = dataArea.getValues("Header");
		if (masterCom == null)
			throw new ServiceException("No company Header found");
		
		//create the .caa and tags
		createControlArea(micValues, sapValues, requestor);

        //create the variable struc to set into
        createHeaderData(micValues, sapValues, requestor);

        IfaceLog.returnProc(this, "convert");
		return getData().getStructure();
	}
	
	//create the .master headerlevel data
	public void createHeaderData(Values micValues, Values sapValues, String requestor)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createHeaderData");

		super.createHeaderData(micValues, sapValues, requestor);
		
		struc.setCurrentData("UTRANSTYPE", masterCom.getString("IDENT"));

		// Leading zeros are stripped from the vendor number before it is stored as COMPANY.
		struc.setCurrentData("COMPANY", S2MConvExit.removeLeadingZero(masterCom.getString("LIFNR")));

		struc.setCurrentData("NAME", masterCom.getString("NAME1"));

		struc.setCurrentData("ADDRESS2", masterCom.getString("ORT01"));

		struc.setCurrentData("ADDRESS4", masterCom.getString("PSTLZ"));

		struc.setCurrentData("ADDRESS3", masterCom.getString("REGIO"));

		struc.setCurrentData("ADDRESS1", masterCom.getString("STRAS"));

		struc.setCurrentData("PHONE", masterCom.getString("TELF1"));

		struc.setCurrentData("FAX", masterCom.getString("TELFX"));

		struc.setCurrentData("CURRENCYCODE", masterCom.getString("WAERS"));

		IfaceLog.returnProc(this, "createHeaderData");
	}
}

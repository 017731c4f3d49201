package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetUtil;
import psdi.iface.mic.StructureData;
import psdi.iface.migexits.IRData;
import psdi.iface.util.IfaceLog;
import psdi.util.MXException;

/**
 * Contains methods and variables used to map external data to MAXIMO data.
 * Supplements the IRData base class.
 * 
 */
public class SAPData extends IRData {

	/**
	 * an instance of the MicSetUtil class to access extended properties
	 */
	MicSetUtil micutil;
	/**
	 * the company code for the set
	 */
	String companyCode;
	/**
	 * a default Plant value
	 */
	String plant;
	/**
	 * the interface in progress
	 */
	String interfaceName;
	/**
	 * the default value of "No"
	 */
	static String sNo = MicConstants.sNo;
	/**
	 * the default value of "Yes"
	 */
	static String sYes = MicConstants.sYes;
	

	/**
	 * Builds the control area values for the message.
	 * @param	sData				the StructData being built in memory
	 * @param	setID				the set defined for this publication
	 * @return	Values				the control area values
	 * @exception	ServiceException	
	 * @exception	MXException			
	 * @exception	RemoteException	
	 */
	public Values buildControlArea(StructureData sData, String setID) 
		throws ServiceException, MXException, RemoteException
	{
		// Every entry and exit pair is logged with the method name, so the name passed here must
		// match the one at return.
		IfaceLog.enterProc(this, "buildControlArea");
		
		Values cVals = new Values();
		// A new MicSetUtil is built on every call and kept in the field, and the SAP properties
		// are reloaded for this setID each time.
		micutil = new MicSetUtil(getUserInfo());

		//load the SAP conversion properties
		SAPConvert.loadSupply(micutil.getControl(setID, "SAPPROP"));

		//company code and plant for the set
		companyCode = micutil.getControl(setID, "SAPCOMPCD");
		// companyCode and plant are kept on the instance, so later mapping sees the values of the
		// most recent set built here.
		plant = micutil.getControl(setID, "SAPPLANT");

		//use the field from the DataArea to set the TRANSTYPE of the XML document
		String transType = sData.getCurrentData("UTRANSTYPE");
		String destSys = sData.getControlArea().getString("DESTINATION");
		// interfaceName is kept on the instance for use after this method returns.
		this.interfaceName = sData.getControlArea().getString("INTERFACE");
		
		//set the transaction type value
		cVals.put("UTRANSTYPE", transType);

		//copy the remaining values from the control area
		cVals.put("SENDER", sData.getControlArea().getString("SENDER"));
		cVals.put("TRANSID", sData.getControlArea().getString("TRANSID"));
		cVals.put("TRANSORDER", sData.getControlArea().getString("TRANSORDER"));
		cVals.put("VERSION", sData.getControlArea().getString("VERSION"));
		//set the destination
		cVals.put("DESTINATION", destSys);

		IfaceLog.returnProc(this, "buildControlArea");
		return cVals;
	}

	/**
	 * Sets the transaction type from the service data header and then creates the control area.
	 * 
	 * @param	SCAVals			the Values object for the control area
	 * @param	serviceData		the data passed by the external application - used here to read the transaction type
	 * @param	setID			the mic set context for the converter
	 * @exception	ServiceException	
	 * @exception	MXException			
	 * @exception	RemoteException	
	 */
	public void createControlArea(Values SCAVals, Values serviceData, String setID) 
		throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "createControlArea");

		// As in buildControlArea, the SAP properties are reloaded for the current set before any
		// data is read.
		micutil = new MicSetUtil(getUserInfo());
		//load the SAP conversion properties
		SAPConvert.loadSupply(micutil.getControl(setID, "SAPPROP"));
		
		//take the transaction type from the DataArea header
		struc.setCurrentData("UTRANSTYPE", serviceData.getValues("DataArea").
									getValues("Header").getString("UTRANSTYPE"));

		// UTRANSTYPE must already be in struc before the base control area is built from it.
		super.createControlArea(SCAVals);
		
		IfaceLog.returnProc(this, "createControlArea");
	}
	
	/**
	 * Updates the HeaderData object elements to contain the source system id.
	 *	
	 * @param	SHDVals			the Values object for the header data
	 * @param	serviceData		the data passed by the external application - used here to read the transaction type
	 * @param	setID			the mic set context for the converter
	 * @exception	ServiceException	
	 * @exception	MXException			
	 * @exception	RemoteException	
	 */
	public void createHeaderData(Values SHDVals, Values serviceData, String setID) 
		throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "createHeaderData");
	
		// The base header is built first, so the system ids set below replace whatever values it
		// wrote.
		super.createHeaderData(SHDVals);

		// Override has to be on for the following setCurrentData calls to replace existing values,
		// and it is switched off again at the end.
		struc.setOverride(true);
		//set the source and owner system ids according to the transaction type
		if(serviceData.getValues("ControlArea").getString("UTRANSTYPE").equals("XSI") ||
			serviceData.getValues("ControlArea").getString("UTRANSTYPE").equals("XSIB"))
		{
			//inventory synchro
			struc.setCurrentData("INV_SOURCESYSID", setID);
			// A null UTRANSTYPE in the ControlArea makes the equals calls above throw
			// NullPointerException.
			struc.setCurrentData("INV_OWNERSYSID", setID);
			//balance synchro
			struc.setCurrentData("BAL_SOURCESYSID", setID);
			struc.setCurrentData("BAL_OWNERSYSID", setID);
			//location synchro
			struc.setCurrentData("LOC_SOURCESYSID", setID);
			struc.setCurrentData("LOC_OWNERSYSID", setID);
		}
		else if (serviceData.getValues("ControlArea").getString("UTRANSTYPE").equals("XII") ||
				serviceData.getValues("ControlArea").getString("UTRANSTYPE").equals("XLDI"))
		{
			struc.setCurrentData("ITEM_SOURCESYSID", setID);
			struc.setCurrentData("ITEM_OWNERSYSID", setID);
		}
		else
		{
			// Any transaction type other than XSI, XSIB, XII or XLDI uses the generic source and
			// owner ids.
			struc.setCurrentData("SOURCESYSID", setID);
			struc.setCurrentData("OWNERSYSID", setID);
		}
		struc.setCurrentData("SENDERSYSID", setID);
		// APISEQ is the current time in milliseconds as a decimal string. For example, 1.5 seconds
		// after the epoch gives "1500". Two headers built in the same millisecond get the same
		// value.
		struc.setCurrentData("APISEQ", new Long((new java.util.Date()).getTime()).toString());
		// This reads the clock a second time, so it can be a millisecond later than APISEQ.
		struc.setCurrentData("IMPORTTIMESTAMP", new java.util.Date());
		struc.setOverride(false);

		IfaceLog.returnProc(this, "createHeaderData");
	}

}

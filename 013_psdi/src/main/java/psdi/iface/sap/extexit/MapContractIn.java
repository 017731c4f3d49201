package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * This class maps an incoming contract interface document
 * into the appropriate
 * Maximo objects and attributes through the IData objects
 * that have been set up.
 */

public class MapContractIn extends SAPData {
	/**
	 * Set in convert and read by the create methods. They must run after these fields are set, and
	 * one instance handles one document at a time.
	 */
	private Values dataArea;
	private Values header;
	
	public Values convert(Values sapValues, Values micValues, UserInfo ui, String requestor) 
			throws ServiceException, MXException, RemoteException {
		
		IfaceLog.enterProc(this, "convert");
		super.convert(sapValues, micValues, ui);
	
		//store the DataArea from the input
		dataArea = sapValues.getValues("DataArea");
		if (dataArea == null)
			throw new ServiceException("No Data Area found");

		header = dataArea.getValues("Header");
		if (header == null)
			throw new ServiceException("No PO Header found");

		// The control area and header are built before any line, so lines attach to an existing
		// header.
		createControlArea(micValues, sapValues, requestor);

        //create the variable struc to set into
        createHeaderData(micValues, sapValues, requestor);

		//create line data nexted structure
		Values[] lines = dataArea.getValuesArray("Line");
		if (lines == null)
			return getData().getStructure();
		
			//get the total number of line
			int totalLines = lines.length;
			// TOTALLINES always equals the number of incoming Line entries.
			struc.setCurrentData("TOTALLINES", totalLines);

			//set the lines data into the struc
			createLineData(micValues, "POLINE", totalLines);
			// Each POLINE entry is selected before its fields are written, so index i of the input
			// matches index i of the structure.
			for (int i = 0; i < totalLines; i ++) {
				Values line = lines[i];
				
				//create the detail line for each
		        struc.setMicData(struc.getLevelData("POLINE")[i]);
		
				//create the next level of lines
				createPOLineData(micValues, sapValues, line, requestor, i);
		}

        IfaceLog.returnProc(this, "convert");
		return getData().getStructure();
	}

	//create the .master headerlevel data
	public void createHeaderData(Values micValues, Values sapValues, String requestor)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createHeaderData");
		// call the superclass to fill .master data
		super.createHeaderData(micValues, sapValues, requestor);

		struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));

		struc.setCurrentData("PONUM", S2MConvExit.getPOIn(header.getString("EBELN"), micutil, requestor));

		// Contracts always arrive with the external value of APPR as status, whatever the document
		// holds.
		struc.setCurrentData("STATUS", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("POSTATUS", "APPR"));

		struc.setCurrentData("VENDOR", S2MConvExit.removeLeadingZero(header.getString("LIFNR")));

		// PO type is the external value of the BLANK PO type
		struc.setCurrentData("POTYPE", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("POTYPE", "BLANK"));

		struc.setCurrentData("ORDERDATE", S2MConvExit.getMAXDate(header.getString("AEDAT_HD")));

		struc.setCurrentData("STARTDATE", S2MConvExit.getMAXDate(header.getString("KDATB")));

		struc.setCurrentData("ENDDATE", S2MConvExit.getMAXDate(header.getString("KDATE")));

		struc.setCurrentData("CURRENCYCODE", header.getString("WAERS"));

		// Moving the SAP negative sign of the exchange rate to match the MAXIMO number format
		struc.setCurrentData("EXCHANGERATE", S2MConvExit.moveNegativeSign(header.getString("WKURS")));

		IfaceLog.returnProc(this, "createHeaderData");
	}

	//create the next level of lines
	public void createPOLineData(Values micValues, Values sapValues, Values line, String requestor, int linePos)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createPOLineData");

		struc.setCurrentData("PRNUM", S2MConvExit.getPRIn(line.getString("BANFN"), micutil, requestor));

		struc.setCurrentData("PRLINENUM", S2MConvExit.removeLeadingZero(line.getString("BNFPO")));
		
		struc.setCurrentData("VENDELIVERYDATE", S2MConvExit.getMAXDate(line.getString("EINDT")));

		struc.setCurrentData("ORDERQTY", line.getString("MENGE"));

		struc.setCurrentData("ORDERUNIT", line.getString("MEINS"));

		// PO line number is the Item number concatenated with the account distribution number
		struc.setCurrentData("POLINENUM", S2MConvExit.removeLeadingZero(new StringBuffer().append(line.getString("EBELP"))
                                      		.append(line.getString("ZEKKN")).toString()));

		struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(line.getString("AUFNR"), micutil, requestor));

		struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(line.getString("MATNR")));

		struc.setCurrentData("STORELOC", line.getString("LGORT"));

		struc.setCurrentData("UNITCOST", line.getString("NETPR"));

		struc.setCurrentData("DESCRIPTION", line.getString("TXZ01"));

		struc.setCurrentData("PLIN4", S2MConvExit.getFlagGrNonValued(line.getString("WEPOS"), line.getString("WEUNB")));

		// PLIN4 and ISSUE always carry the same flag, derived from WEPOS and WEUNB.
		struc.setCurrentData("ISSUE", S2MConvExit.getFlagGrNonValued(line.getString("WEPOS"), line.getString("WEUNB")));

		struc.setCurrentData("USERDATA1", line.getString("LOEKZ"));

		struc.setCurrentData("PL3", line.getString("MATKL"));

		struc.setCurrentData("PL4", line.getString("EKGRP"));

		// If Goods Receipt Posting for Invoice Receipt Indicator in PO line is set to yes then set receiptrqd = Y
		String GRIR = line.getString("WEBRE");
		// Only "X" sets RECEIPTRQD; any other value, or none, leaves it untouched.
		if ("X".equals(GRIR)) 
			struc.setCurrentData("RECEIPTRQD", MicConstants.sYes);

		//set the next level from the struc
        createNextLineData(struc.getCurrentData(), linePos, "POLINE", "POCOST", 1);

        // Must equal the count of 1 passed to createNextLineData, which gives exactly one cost
        // line per PO line.
        int totalData = 1;
        for (int i = 0; i < totalData; i++) {
	        struc.setMicData(struc.getLevelData("POLINE", linePos ,"POCOST")[i]);
            
            //create destination level data
			createPOCostData(micValues, sapValues, line);
        }
		IfaceLog.returnProc(this, "createPOLineData");
	}
	
	//create the destination level data
	public void createPOCostData(Values micValues, Values sapValues, Values line)
			throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "createPOCostData");

		// Default value for each account distribution line is 100%
		struc.setCurrentData("PERCENTAGE", "100");

		IfaceLog.returnProc(this, "createPOCostData");
	}
}

package psdi.iface.sap.extexit;

import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Contains methods to process outbound integration messages to SAP
 */
public class SapOutExt extends SapExt
{
	
	private static Hashtable glComponents = null;
	

	/**
	 * Calls the super method to process out records
	 * 
	 * @param	irRemote	the publishing mic set
	 * @param 	vals	input values
	 * @param	ui		UserInfo
	 * @param	setID	the target system
	 * @exception	MXException			
	 * @exception	RemoteException	
	 */

	public Values[] setExtValueOut(MicSetRemote irRemote, Values vals, UserInfo ui, String setID)
		throws MXException, RemoteException
	{
		// Only delegates to SapExt, with no SAP-specific handling.
		return super.setExtValueOut(irRemote, vals, ui, setID);
	}


	/**
	 * Used to map or process the External Data.
	 * 
	 * @param vals  The external data to be processed 
	 * @return array holding the single processed Values object
	 * @throws MXException  base exception handler 
	 * @throws RemoteException  Description of the Exception 
	 */
	public Values[] mapExternalData(Values vals) throws MXException, RemoteException
	{
		IfaceLog.enterProc(this, "mapExternalData");
		
		//set the RECORDTYPE on the control area of the first message
		IDataCursor cursor = vals.getIData().getCursor();
		// Only the first top-level key is read. RECORDTYPE is set on that message's CONTROLAREA
		// only.
		cursor.first();
		String msgName = cursor.getKey();
		// The cursor is released before vals is read again.
		cursor.destroy();
		vals.getValues(msgName).getValues("CONTROLAREA").put("RECORDTYPE", "SAP");

		Values mdoVals = new Values();
		StructureData inData = new StructureData(vals, true);
		StructureData outData = new StructureData(mdoVals, false);
		
		//map and process the external data
		Values[] newVals = new Values[1];
		// The single result is wrapped in a one-element array to fit the return type.
		newVals[0] = this.processData(inData, outData, this.getExtSystem());

		IfaceLog.returnProc(this, "mapExternalData");
		return newVals;
	}

}

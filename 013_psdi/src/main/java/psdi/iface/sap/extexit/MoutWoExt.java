package psdi.iface.sap.extexit;

import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Performs SAP specific customization on data intended for SAP
 *
 */
public class MoutWoExt extends SapOutExt
{
	/**
	 * 	Delegates to the SAP base setExtValueOut
	 */
	public Values[] setExtValueOut(MicSetRemote micData, Values messageData, UserInfo userInfo, String extSystem) throws MXException, RemoteException
	{
		return super.setExtValueOut(micData, messageData, userInfo, extSystem);
	}
	
	/**
	 * SAP specific setDataOut
	 */
	public void setDataOut(StructureData currentData) throws MXException, RemoteException
	{

	}

	/**
	 * Maps and validates data for SAP interface requirements before the data is sent to SAP
	 */
	public Values[] mapExternalData(Values MessageValues) throws MXException, RemoteException
	{
		IfaceLog.enterProc( this, "mapExternalData" );
		
		//=================================================================================
		//  Convert the mesage values XML document into a structure that gives us access to 
		//  the control area, key area and transaction elements.
		
		Values messageValue = MessageValues.getValues("WORKORDER");
		// The root is fixed to WORKORDER. RECORDTYPE is set to SAP before sourceData is built from
		// these values.
		Values controlAreaValues = messageValue.getValues("CONTROLAREA");
		controlAreaValues.put("RECORDTYPE", "SAP");

		StructureData sourceData = new StructureData(MessageValues, true);
		StructureData destData = null;
		try
		{
			MapWoOut mapper = new MapWoOut();
			// A ServiceException raised while mapping is rethrown as an IfaceException.
			Values micValues = mapper.convert(MessageValues, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem());
			destData = new StructureData(micValues,false);
		}
		catch (com.wm.app.b2b.client.ServiceException serviceException)
		{
			throw new IfaceException(this, serviceException);
		}

		Values[] resultMap = new Values[1];
		// The result array always holds exactly one processed structure.
		resultMap[0] = super.processData(sourceData,destData,getExtSystem());
		
		IfaceLog.returnProc( this, "mapExternalData" );
		return resultMap;
	}
}

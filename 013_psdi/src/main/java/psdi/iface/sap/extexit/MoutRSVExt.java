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
 * Performs SAP customized data manipulation
 */
public class MoutRSVExt extends SapOutExt
{
	/**
	 * Delegates to the SAP base setExtValueOut
	 */
	public Values[] setExtValueOut(MicSetRemote micData, Values messageData, UserInfo userInfo, String extSystem) throws MXException, RemoteException
	{
		return super.setExtValueOut(micData, messageData, userInfo, extSystem);
	}

	/**
	 * SAP specific setDataOut processing
	 * Only MRSVS erecords that have a location against a storeroom item are supported
	 */
	public void setDataOut(StructureData currentData) throws MXException, RemoteException
	{
		// Records without a UTRANSTYPE pass through with no checks.
		if ( !currentData.isCurrentDataNull("UTRANSTYPE") )
		{
			if (currentData.getCurrentData("UTRANSTYPE").equals("MRSVI") || 
				currentData.getCurrentData("UTRANSTYPE").equals("MRSVD"))
			{
				//SKIP transaction if not a storeroom item
				if ( (currentData.isCurrentDataNull("LOCATION") ) ||
					 (!currentData.getCurrentData("CATEGORY").equals("STK") ) )
				{
						// A matching reservation is skipped when it has no location or its
						// category is not STK.
						throw new IfaceException("iface", "SKIP_TRANSACTION");
				}
			}
		}
	}

	/**
	 * Perfoms SAP specific processing such as validation and data format adjustments
	 */
	public Values[] mapExternalData(final Values MessageValues) throws MXException, RemoteException
	{
		IfaceLog.enterProc( this, "mapExternalData" );
		
		// The root must be INVRESERVE. RECORDTYPE takes the external system name here, whereas the
		// receipt and work order exits use the literal SAP.
		Values messageValue = MessageValues.getValues("INVRESERVE");
		Values controlAreaValues = messageValue.getValues("CONTROLAREA");
		controlAreaValues.put("RECORDTYPE", getExtSystem());

		StructureData sourceData = new StructureData(MessageValues, true);
		StructureData destData = null;
		try
		{
			//--- instantiate the SAP mapping class	
			MapRSVOut mapper = new MapRSVOut();
			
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

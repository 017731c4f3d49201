/*
 * Checks receipt records against their purchase order line, relabels them as positive or negative
 * receipts, and maps the outbound message. setDataOut skips records without a PONUM, then looks up
 * the PO line by PONUM and POLINENUM. For MATREC it checks conversion, receipt unit and unit cost
 * against that line. For SERVREC it requires a line conversion of 1 and copies the line's order
 * unit. It then rewrites UTRANSTYPE from the sign of LINECOST. mapExternalData tags the control
 * area, converts the message with MapRCVOut and hands both structures to the inherited
 * processData.
 */
package psdi.iface.sap.extexit;

import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Perfoms SAP specific processing for IFACEOUT for MATREC, SERVREC, and RCVNEG
 */
public class MoutRCVExt extends SapOutExt
{


	/**
	 * SAP specic setExtValueOut
	 */
	public Values[] setExtValueOut(MicSetRemote micData, Values messageData, UserInfo userInfo, String extSystem) throws MXException, RemoteException
	{
		return super.setExtValueOut(micData, messageData, userInfo, extSystem);
	}

	/**
	 * SAP specific setDataOut processing
	 */
	public void setDataOut(StructureData currentData) throws MXException, RemoteException
	{
		IfaceLog.enterProc( this, "setDataOut" );

		MboRemote poline = null;
		if ( currentData.isCurrentDataNull("PONUM") )
		{
			IfaceLog.writeLog( this, "Receipts without a PO reference will not be sent to SAP" );
			throw new IfaceException("iface", "SKIP_TRANSACTION");
		}

		// Only the first matching row is used. When no line matches, poline stays null, which
		// skips every MATREC and SERVREC check but not the relabelling at the end.
		MboSetRemote poLineSet = MXServer.getMXServer().getMboSet("POLINE", getUserInfo());
		SqlFormat sqf = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2");
		sqf.setObject(1, "POLINE", "PONUM", currentData.getCurrentData("PONUM"));
		sqf.setObject(2, "POLINE", "POLINENUM", currentData.getCurrentData("POLINENUM"));
		poLineSet.setWhere(sqf.format());
		poline = poLineSet.moveFirst();
		poLineSet.close();

		if (currentData.getCurrentData("UTRANSTYPE").equals("MATREC") )
		{
				if (poline != null)
				{
					// A spare-part line, or a receipt without ITEMNUM, must have a conversion of
					// exactly 1.0; for example, a conversion of 12 on such a receipt throws
					// invalidConversion.
					if ( (poline.getString("CATEGORY").equals("SP") || currentData.isCurrentDataNull("ITEMNUM")) &&
						currentData.getCurrentDataAsDouble("CONVERSION") != 1.0 )
					{
						throw new IfaceException("ifacesap","invalidConversion"); 
					}
					
					// An empty receipt unit passes only when the PO line also has no order unit.
					if ( currentData.isCurrentDataNull("RECEIVEDUNIT") &&
							!poline.isNull("ORDERUNIT") )
					{
						throw new IfaceException("ifacesap","invalidReceiptUnitMeasure"); 
					}
					if ( !currentData.isCurrentDataNull("RECEIVEDUNIT") &&
							!poline.getString("ORDERUNIT").equals(currentData.getCurrentData("RECEIVEDUNIT")) )
					{
						throw new IfaceException("ifacesap","invalidReceiptUnitMeasure"); 
					}
					// Reads the decimal scale of MATRECTRANS.CURRENCYUNITCOST so the expected unit
					// cost is rounded to that column's precision before comparing.
					MboSetRemote columnSet= MXServer.getMXServer().getMboSet("MAXSYSCOLUMNS", getUserInfo());
					SqlFormat columnSqf = new SqlFormat(getUserInfo(), "tbname = :1 and name = :2");
					columnSqf.setObject(1, "MAXSYSCOLUMNS", "TBNAME", "MATRECTRANS");
					columnSqf.setObject(2, "MAXSYSCOLUMNS", "NAME", "CURRENCYUNITCOST");
					columnSet.setWhere(columnSqf.format());
					MboRemote column = columnSet.moveFirst();
					columnSet.close();
					int  scale = column.getInt("SCALE");
					// For example, a unit cost of 10.00 with conversion 3 and scale 2 gives 3.33,
					// so a receipt cost of 3.333 fails the exact comparison below.
					double poUnitCost = MXFormat.stringToDouble(MXFormat.doubleToString(poline.getDouble("UNITCOST") / currentData.getCurrentDataAsDouble("CONVERSION"),scale));
					double transCost  = currentData.getCurrentDataAsDouble("CURRENCYUNITCOST");
					if (poUnitCost  != transCost)
					{
						throw new IfaceException("ifacesap","invalidReceiptUnitCost"); 
					}
				}
		}
		else if (currentData.getCurrentData("UTRANSTYPE").equals("SERVREC") )
		{
			if (poline != null)
			{
				// Service receipts are checked against the PO line's conversion, not the record's
				// own.
				if ( poline.getDouble("CONVERSION") != 1.0 )
				{
					throw new IfaceException("ifacesap","invalidServiceConversion");
				}
				else
				{
					// The receipt unit is forced to the order unit, so SAP receives the PO line's
					// unit.
					currentData.setCurrentData("RECEIVEDUNIT",poline.getString("ORDERUNIT"));
				}
			}
		}
		
		// This runs for every record, replacing MATREC or SERVREC, so the type checks above must
		// come first. A LINECOST of zero becomes RCVPOS.
		if ( currentData.getCurrentDataAsDouble("LINECOST") < 0.0 )
		{
			currentData.setCurrentData("UTRANSTYPE", "RCVNEG");
		}
		else
		{
			currentData.setCurrentData("UTRANSTYPE", "RCVPOS");
		}
		
		poLineSet.close();
		
		IfaceLog.returnProc( this, "setDataOut" );
	}
	
	/**
	 * SAP specific mapping and processing for SAP outbound
	 */
	public Values[] mapExternalData(final Values MessageValues) throws MXException, RemoteException
	{
		IfaceLog.enterProc( this, "mapExternalData" );
		
		//=================================================================================
		//  Convert the mesage values XML document into a structure that gives us access to 
		//  the control area, key area and transaction elements.
		//-- Initialize the result map
		final Values[] resultMap = new Values[1];
		
		// The record name is taken from the message's first key instead of a fixed name.
		IDataCursor idc = MessageValues.getIData().getCursor();
		idc.first();
		final String recordId = idc.getKey();
		idc.destroy();
		
		Values messageValue = MessageValues.getValues(recordId);
		Values controlAreaValues = messageValue.getValues("CONTROLAREA");
		controlAreaValues.put("RECORDTYPE", "SAP");

		StructureData sourceData = new StructureData(MessageValues, true);
		
		StructureData destData = null;
		try
		{
			//--- instantiate the SAP mapping class	
			MapRCVOut mapper = new MapRCVOut();
			Values micValues = mapper.convert(MessageValues, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem());
			destData = new StructureData(micValues,false);
		}
		catch (com.wm.app.b2b.client.ServiceException serviceException)
		{
			throw new IfaceException(this, serviceException);
		}

		// The processData result is the only element of the returned array.
		resultMap[0] = super.processData(sourceData,destData,getExtSystem());
		IfaceLog.returnProc( this, "mapExternalData" );
		return resultMap;
	}
}

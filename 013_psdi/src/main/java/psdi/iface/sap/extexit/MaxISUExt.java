package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Inbound exit for material-use transactions (MATUSETRANS) received from SAP.
 */
public class MaxISUExt extends SapInExt
{
	public MaxISUExt()
	{
	}

	/**
	 * <P>Consolidate materials movement(MATUSETRANS) import from SAP.
	 * 
	 *@param extSystem
	 *@param name
	 *@param sValues
	 *@param mxTrans
	 *@exception RemoteException
	 *@exception MXException
	 */
	public void setExtValueIn(String extSystem, String name, Values sValues, MXTransaction mxTrans) throws MXException, RemoteException 
	{
		// Adds nothing to the inherited field handling.
		super.setExtValueIn(extSystem, name, sValues, mxTrans);
	}

	/**
	 * <P>Completes bin and lot numbers, makes the costs absolute and skips
	 * transactions already imported or without REFWO.
	 * 
	 *@param sData
	 *@param mData
	 *@exception RemoteException
	 *@exception MXException
	 */
	public void setDataIn(StructureData sData, StructureData mData) throws MXException, RemoteException 
	{
		IfaceLog.enterProc(this, "setDataIn");
		
		// Abort if ItemNum is null
		if (mData.isCurrentDataNull("ITEMNUM"))
			throw new IfaceException("iface", "SKIP_TRANSACTION"); //$NON-NLS-1$	

		// Stor. Bin/Lot Number /////////////////////////////////////////
		if (!mData.isCurrentDataNull("STORELOC"))
		{
			// Only the first balance row for the item at STORELOC is used. If there is none,
			// BINNUM and LOTNUM stay as received.
			MboSetRemote invBal = MXServer.getMXServer().getMboSet("INVBALANCES", getUserInfo());
			SqlFormat sql = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
			sql.setObject(1, "INVBALANCES", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
			sql.setObject(2, "INVBALANCES", "LOCATION", mData.getCurrentData("STORELOC"));
			invBal.setWhere(sql.format());
			if (!invBal.isEmpty()) {
				invBal.moveFirst();
				mData.setCurrentData("BINNUM", invBal.getString("BINNUM"));
				mData.setCurrentData("LOTNUM", invBal.getString("LOTNUM"));
			}
			invBal.close();
		}

		// Valor absoluto de costes ////////////////////////////////////
		double absCost = Math.abs(mData.getCurrentDataAsDouble("ACTUALCOST"));
		// Costs are stored as magnitudes, so -12.5 arrives as 12.5. The sign from SAP is dropped
		// for all three cost fields.
		mData.setCurrentData("ACTUALCOST", absCost);
		absCost = Math.abs(mData.getCurrentDataAsDouble("LINECOST"));
		mData.setCurrentData("LINECOST", absCost);
		absCost = Math.abs(mData.getCurrentDataAsDouble("UNITCOST"));
		mData.setCurrentData("UNITCOST", absCost);
		
		/*
		 * Chequear que EXTERNALREFID no ha sido utilizado previamente en una 
		 * MATUSETRANS. Si se repite el valor abortamos.
		 */
		if (!mData.isCurrentDataNull("EXTERNALREFID")) 
		{
			// Any existing MATUSETRANS with the same EXTERNALREFID skips the message. When
			// EXTERNALREFID is null, neither this check nor the REFWO check runs.
			MboSetRemote msr = MXServer.getMXServer().getMboSet("MATUSETRANS", getUserInfo());	
			SqlFormat sqf = new SqlFormat(getUserInfo(), "externalrefid = :1");
			sqf.setObject(1, "MATUSETRANS", "EXTERNALREFID", mData.getCurrentData("EXTERNALREFID"));
			msr.setWhere(sqf.format());
			if (!msr.isEmpty()) {	
				msr.close();
				IfaceLog.writeLog(this, "Transaction already performed for this issue because EXTERNALREFID is matched");
				throw new IfaceException("iface", "SKIP_TRANSACTION"); //$NON-NLS-1$
			} else {

				/*
				 * Si no viene REFWO no permitimos la salida de material.
				 */
				if (mData.isCurrentDataNull("REFWO")) {
					// Reached only when EXTERNALREFID is new. Without REFWO the issue is skipped
					// rather than imported.
					msr.close();
					IfaceLog.writeLog(this, "Inventory Transaction not transferred to MAXIMO.");
					throw new IfaceException("iface", "SKIP_TRANSACTION"); //$NON-NLS-1$
				} else
					msr.close();
			}
			
		}
		
		IfaceLog.returnProc(this, "setDataIn");
	}

	/**
	 * <P>Converts the incoming message when it comes from the
	 * MATUSETRANS interface.
	 * 
	 *@param extSystem
	 *@param inData
	 *@param outData
	 *@param reqType
	 *@exception RemoteException
	 *@exception MXException
	 */
	public Values mapMaximoData(String extSystem, Values inData, Values outData, String reqType) throws MXException, RemoteException
	{
		IfaceLog.enterProc(this, "mapMaximoData");
		
		try {
			// Which type of SAP iDoc was coming into the function
			if (outData.getValues("MATUSETRANS").getValues("CONTROLAREA").getString("INTERFACE").equals("MATUSETRANS")) {
				// Only messages whose control area names the MATUSETRANS interface are converted.
				// Others return outData unchanged.
				outData = new MapISUIn().convert(inData, outData, getUserInfo(), extSystem);
			}
		} catch (ServiceException e) {
			// The integration server's ServiceException is rethrown as an IfaceException so
			// callers handle only MXException types.
			throw new IfaceException(this, e);
		}
		
		IfaceLog.returnProc(this, "mapMaximoData");
		return outData;
	}

}

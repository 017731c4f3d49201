/*
 * Imports SAP item and inventory messages into Maximo, adjusting the incoming structure before it
 * is applied. mapMaximoData picks a converter by the UTRANSTYPE in the message control area.
 * setDataIn then reads the same code, looks up the item and its inventory, and may rewrite the
 * code from an insert to an update; it also updates bin numbers, fills costs through setInvCost
 * and registers records with the MIC service. The batch code XSIB goes to checkSapBatchProcedure,
 * which writes costs and balances directly and then skips the transaction. Skipping and rejecting
 * are signalled by throwing IfaceException.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicServiceRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class MaxItmExt extends SapInExt
{
	MboSetRemote mboSet;

	public MaxItmExt()
	{
	}

	/**
	 * <P>Consolidate Item import from SAP.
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
		// Adds nothing to the superclass handling.
		super.setExtValueIn(extSystem, name, sValues, mxTrans);
	}

	/**
	 * Works on the current row of mData and may change UTRANSTYPE several times, so later checks
	 * read the code again rather than using uTransType. On a normal finish UTRANSTYPE is set to an
	 * empty string; the early returns leave it as received.
	 */
	public void setDataIn(StructureData sData, StructureData mData) throws MXException, RemoteException {
		IfaceLog.enterProc(this, "setDataIn");

		MboSetRemote inv = null;
		MboSetRemote mboSet = null;
		boolean exisLoc = true;
		
		// Importar solo los movimientos de nueva utilizacion
		if (mData.isCurrentDataNull("UTRANSTYPE"))
			return;			
		String uTransType = mData.getCurrentData("UTRANSTYPE");

		// Messages with any of these thirteen codes leave without any lookup or change.
		if (	uTransType.equals("XBI") || uTransType.equals("XBU") || uTransType.equals("XBD") ||
				uTransType.equals("XVI") || uTransType.equals("XVU") || uTransType.equals("XVD") || 
				uTransType.equals("XMI") ||	uTransType.equals("XMU") || uTransType.equals("XMD") || 
				uTransType.equals("XSP") || uTransType.equals("XSB") || uTransType.equals("XID") || 
				uTransType.equals("XSD") )  {
				return;
		}
		
		// The ITEM set is fetched by ITEMNUM. When the item is found, inv becomes the item's
		// INVENTORY relationship and the ITEM set joins mxTrans; otherwise inv stays null and
		// later steps that need it fall back or skip.
		mboSet = MXServer.getMXServer().getMboSet("ITEM", getUserInfo());
		SqlFormat sql = new SqlFormat(getUserInfo(), "itemnum = :1");
		sql.setObject(1, "ITEM", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
		mboSet.setWhere(sql.format());
		mboSet.reset();
		mboSet.moveFirst();
		if (!mboSet.isEmpty()) {
			inv = mboSet.getMbo().getMboSet("INVENTORY");
			mboSet.setMXTransaction(mxTrans);			
		} 
		
		// checkSapBatchProcedure ends with an exception whenever inv is not null, so an XSIB
		// message for a known item never reaches the steps below. For an unknown item it returns
		// and processing continues.
		if (uTransType.equals("XSIB")) {
			checkSapBatchProcedure(inv, mData);
		}

		// Si existe el item y llega como nuevo, cambiar tipo movmto a existente
		if (mData.getCurrentData("UTRANSTYPE").equals("XII")) {
			// An XII message for an item that already exists becomes XIU and is flagged with a
			// warning instead of being rejected.
			if (!mboSet.isEmpty()) {
				mData.setCurrentData("UTRANSTYPE", "XIU");
				mData.setCurrentData("IMPORTSTATUS", "WARNING");
				mData.setCurrentData("IMPORTMESSAGE", "UTRANSTPYE changed to XIU.");
			}
		}
		
		// Si existe el item en el Emplazamiento cambiar tipo movmto a utilizacion	
		if (mData.getCurrentData("UTRANSTYPE").equals("XSI")) {			
			// An item with no LOCATION whose category translates to the internal value NS gets the
			// storeroom from the SAPNSTKROOM control for this external system.
			if (	mData.isCurrentDataNull("LOCATION") && 
					MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY",mData.getCurrentData("CATEGORY")).equals("NS")) 
			{					
				mData.setCurrentData("LOCATION", micutil.getControl(getExtSystem(), "SAPNSTKROOM"));
			} 
			// Without a LOCATION the inventory lookup below matches the item at any location.
			if(mData.isCurrentDataNull("LOCATION")) exisLoc = false;
		
			String binnumWhere = "";
			if(mData.isCurrentDataNull("BINNUM")) {
				binnumWhere = " and binnum is null";
			} else {
				binnumWhere = " and binnum = '" + mData.getCurrentData("BINNUM")+"'";				
			}
			
			SqlFormat sqf = null;
			// inv is either the item's relationship set or, when the item was not found, a new
			// INVENTORY set; its where clause is replaced either way.
			if(inv  == null) inv = MXServer.getMXServer().getMboSet("INVENTORY", getUserInfo());
			if(exisLoc) {
				sqf = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
				sqf.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
				sqf.setObject(2, "INVENTORY", "LOCATION", mData.getCurrentData("LOCATION"));				
			} else {
				sqf = new SqlFormat(getUserInfo(), "itemnum = :1");
				sqf.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));				
			}
			inv.setWhere(sqf.format());
			inv.reset();

			// Any existing inventory row turns XSI into XSU, for example when the item is already
			// stocked in the given storeroom.
			if (!inv.isEmpty()) {
				mData.setCurrentData("UTRANSTYPE", "XSU");
				mData.setCurrentData("IMPORTSTATUS", "WARNING");
				mData.setCurrentData("IMPORTMESSAGE", "UTRANSTPYE changed to XSU.");
			}
		}
		
		// Actualizar BINNUM del inventario y de sus balances
		if (mData.getCurrentData("UTRANSTYPE").equals("XSU")) {	
			boolean exisLoc1 = true;
			if(mData.isCurrentDataNull("LOCATION")) exisLoc1 = false;
			SqlFormat sqf = null;
			// This set uses getNewUserInfo and is saved and committed on its own, so the bin
			// change is stored apart from mxTrans and before the rest of the message. setValue on
			// the set applies to its current row, the first one after moveFirst.
			MboSetRemote invSet = MXServer.getMXServer().getMboSet("INVENTORY", getNewUserInfo());
			if(exisLoc1) {
				sqf = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
				sqf.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
				sqf.setObject(2, "INVENTORY", "LOCATION", mData.getCurrentData("LOCATION"));
				
			} else {
				sqf = new SqlFormat(getUserInfo(), "itemnum = :1");
				sqf.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
				
			}
			invSet.setWhere(sqf.format());
			invSet.reset();
			invSet.moveFirst();
			if (!invSet.isEmpty()) {
				invSet.setValue("BINNUM", mData.getCurrentData("BINNUM"), 11L);
				invSet.getMXTransaction().put("APISEQ", true);
				invSet.save();
				invSet.commit();
				// The balance bin is only updated when LOCATION is known, because the balance
				// query needs both item and location.
				if(exisLoc1) {
					MboSetRemote mbosetBal = MXServer.getMXServer().getMboSet("INVBALANCES", getNewUserInfo());
					SqlFormat sql_ = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
					sql_.setObject(1, "INVBALANCES", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
					sql_.setObject(2, "INVBALANCES", "LOCATION", mData.getCurrentData("LOCATION"));
					mbosetBal.setWhere(sql_.format());
					mbosetBal.reset();
					mbosetBal.moveFirst();
					if (!mbosetBal.isEmpty()) {
						mbosetBal.setValue("BINNUM", mData.getCurrentData("BINNUM"), 11L);
						mbosetBal.getMXTransaction().put("APISEQ", true);
						mbosetBal.save();
						mbosetBal.commit();
					}					
				}
			}
		}
		if (mData.getCurrentData("UTRANSTYPE").equals("XII") || 			
			mData.getCurrentData("UTRANSTYPE").equals("XIU") ||
			mData.getCurrentData("UTRANSTYPE").equals("XSI") ||
			mData.getCurrentData("UTRANSTYPE").equals("XSU")) {
			// When USERDATA1 carries a language other than the SAPLANG control, the incoming
			// description is replaced by the one already on the item. If the item does not exist,
			// the message is rejected with invalidItem.
			String language = micutil.getControl(getExtSystem(), "SAPLANG");
			if (!mData.isCurrentDataNull("USERDATA1")) {
				if (!mData.getCurrentData("USERDATA1").equals(language)) {
					if (mboSet.isEmpty()) {
						mboSet.close();
						throw new IfaceException("ifacesap", "invalidItem"); //$NON-NLS-1$
					} else {
						mData.setCurrentData("DESCRIPTION", mboSet.getString("DESCRIPTION"));
					}
				}
			}
		}
		// For store inserts and updates the inventory costs are filled, IN1 and STOCKTYPE are
		// copied to the item, and the item record is handed to the MIC service.
		if (mData.getCurrentData("UTRANSTYPE").equals("XSI") || mData.getCurrentData("UTRANSTYPE").equals("XSU")) {
			if (inv != null)	setInvCost(inv, mData);
			if (!mData.isCurrentDataNull("IN1")) mboSet.setValue("IN1", mData.getCurrentData("IN1"));
			if (!mData.isCurrentDataNull("STOCKTYPE")) mboSet.setValue("STOCKTYPE", mData.getCurrentData("STOCKTYPE"));
			// With ITEMNUM A100 the key is ITEM, then the escape character, then A100.
			String micKey = "ITEM" + MicConstants.ESCAPECHAR + mData.getCurrentData("ITEMNUM");
			MicServiceRemote micr = (MicServiceRemote) MXServer.getMXServer().lookup("MIC");
			// moveFirst makes the first ITEM row current, so getMbo below returns that row.
			mboSet.moveFirst();
			if (mboSet.isEmpty()) {
				mboSet.close();
				throw new IfaceException("ifacesap", "invalidStoreInsert"); //$NON-NLS-1$
			} else {
				((MicService) micr).setMboIn(micKey, mboSet.getMbo());
			}
		}

		if (inv != null)
			inv.close();
		// This runs only on a normal finish; exceptions and early returns skip it.
		mData.setCurrentData("UTRANSTYPE", "");
		IfaceLog.returnProc(this, "setDataIn");
	}

	/**
	 * Overwrites LASTCOST, AVGCOST and STDCOST on every inventory row for the item, location and
	 * site, then CURBAL and PHYSCNT on every matching balance, writing 0 for any null incoming
	 * value. It returns normally only when inv is null. Otherwise it ends with invalidInvItem if
	 * no row matches, or with SKIP_TRANSACTION after the updates.
	 */
	public void checkSapBatchProcedure(MboSetRemote inv, StructureData mData) throws MXException, RemoteException {
		IfaceLog.enterProc(this, "checkSapBatchProcedure");
		// There is nothing for processing
		if (inv == null)
			return;

		SqlFormat sql = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2 and siteid = :3");
		sql.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
		sql.setObject(2, "INVENTORY", "LOCATION", mData.getCurrentData("LOCATION"));
		sql.setObject(3, "INVENTORY", "SITEID", mData.getCurrentData("SITEID"));

		inv.setWhere(sql.format());
		inv.reset();

		if (inv.isEmpty()) {
			inv.close();
			String[] parms = { "Item: " + mData.getCurrentData("ITEMNUM") };
			throw new IfaceException("ifacesap", "invalidInvItem", parms);
		}

		int i;
		// Each row's values are replaced outright, not added to.
		for (i = 0; i < inv.count(); i++) {
			MboRemote invmbo = inv.moveTo(i);

			if (mData.isCurrentDataNull("LASTCOST"))
				invmbo.setValue("LASTCOST", 0, NOACCESSCHECK);
			else
				invmbo.setValue("LASTCOST", mData.getCurrentDataAsDouble("LASTCOST"), NOACCESSCHECK);

			if (mData.isCurrentDataNull("AVGCOST"))
				invmbo.setValue("AVGCOST", 0, NOACCESSCHECK);
			else
				invmbo.setValue("AVGCOST", mData.getCurrentDataAsDouble("AVGCOST"), NOACCESSCHECK);

			if (mData.isCurrentDataNull("STDCOST"))
				invmbo.setValue("STDCOST", 0, NOACCESSCHECK);
			else
				invmbo.setValue("STDCOST", mData.getCurrentDataAsDouble("STDCOST"), NOACCESSCHECK);
		}
		
		// Update inventory balance
		MboSetRemote ivTransBalance = MXServer.getMXServer().getMboSet("INVBALANCES", getUserInfo());
		// The balance set is attached to mxTrans, so its changes belong to that transaction.
		ivTransBalance.setMXTransaction(mxTrans);	
		// Create where clause
		sql = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2 and siteid = :3");
		sql.setObject(1, "INVBALANCES", "ITEMNUM", mData.getCurrentData("ITEMNUM"));
		sql.setObject(2, "INVBALANCES", "LOCATION", mData.getCurrentData("LOCATION"));
		sql.setObject(3, "INVBALANCES", "SITEID", mData.getCurrentData("SITEID"));
		ivTransBalance.setWhere(sql.format());
		
		if (ivTransBalance.isEmpty()) {
			ivTransBalance.close();
			String[] parms = { "Item: " + mData.getCurrentData("ITEMNUM") }; //$NON-NLS-1$
			throw new IfaceException("ifacesap", "invalidInvItem", parms); //$NON-NLS-1$
		}
	
		for(i = 0; i < ivTransBalance.count(); i++)
		{
			MboRemote inb = ivTransBalance.moveTo(i);
			if (mData.isCurrentDataNull("CURBAL"))
				inb.setValue("CURBAL", 0, NOACCESSCHECK);
			else
				inb.setValue("CURBAL", mData.getCurrentDataAsDouble("CURBAL"), NOACCESSCHECK);
			
			if (mData.isCurrentDataNull("PHYSCNT"))
				inb.setValue("PHYSCNT", 0, NOACCESSCHECK);
			else
				inb.setValue("PHYSCNT", mData.getCurrentDataAsDouble("PHYSCNT"), NOACCESSCHECK);
		}
		
		// The exception is thrown even after successful updates, so the caller's remaining steps
		// are skipped for batch records.
		IfaceLog.returnProc(this, "checkSapBatchProcedure");
		// The batch record is not processed any further
		throw new IfaceException("iface", "SKIP_TRANSACTION");
	}

	/**
	 * Fills gaps among the three incoming costs before copying them, taking a cost from another
	 * only when that one is above zero. Example: AVGCOST null, STDCOST 12.5 and LASTCOST null give
	 * AVGCOST 12.5, keep STDCOST, and set LASTCOST to 12.5 from AVGCOST.
	 */
	public void setInvCost(MboSetRemote inv, StructureData mData) throws MXException, RemoteException {
		IfaceLog.enterProc(this, "setInvCost");

		if ((mData.isCurrentDataNull("AVGCOST") || mData.getCurrentDataAsDouble("AVGCOST") == 0)
				&& mData.getCurrentDataAsDouble("STDCOST") > 0)
			mData.setCurrentData("AVGCOST", mData.getCurrentDataAsDouble("STDCOST"));
		if ((mData.isCurrentDataNull("STDCOST") || mData.getCurrentDataAsDouble("STDCOST") == 0)
				&& mData.getCurrentDataAsDouble("AVGCOST") > 0)
			mData.setCurrentData("STDCOST", mData.getCurrentDataAsDouble("AVGCOST"));
		if (mData.isCurrentDataNull("LASTCOST") || mData.getCurrentDataAsDouble("LASTCOST") == 0) {
			if (mData.getCurrentDataAsDouble("AVGCOST") > 0)
				mData.setCurrentData("LASTCOST", mData.getCurrentDataAsDouble("AVGCOST"));
			else if (mData.getCurrentDataAsDouble("STDCOST") > 0)
				mData.setCurrentData("LASTCOST", mData.getCurrentDataAsDouble("STDCOST"));
		}

		// The query matches every location of the item. CONVERSION, ORDERUNIT and CATEGORY
		// therefore reach all its inventory rows, while the fields below only reach the row whose
		// LOCATION equals the incoming one.
		SqlFormat sql = new SqlFormat(getUserInfo(), "itemnum = :1");
		sql.setObject(1, "INVENTORY", "ITEMNUM", mData.getCurrentData("ITEMNUM"));

		inv.setWhere(sql.format());
		inv.reset();
		// With no inventory rows nothing is written to inventory, although the cost fields of
		// mData may already have been filled above.
		if (inv.isEmpty())
			return;
		for (int i = 0; i < inv.count(); i++) {
			MboRemote invmbo = inv.moveTo(i);			
			if (!mData.isCurrentDataNull("CONVERSION")) 
				invmbo.setValue("CONVERSION", mData.getCurrentDataAsDouble("CONVERSION"), NOACCESSCHECK);
			if (!mData.isCurrentDataNull("ORDERUNIT")) 
				invmbo.setValue("ORDERUNIT", mData.getCurrentData("ORDERUNIT"), NOACCESSCHECK);
			if (!mData.isCurrentDataNull("CATEGORY")) 
				invmbo.setValue("CATEGORY", mData.getCurrentData("CATEGORY"), NOACCESSCHECK);
			if (!mData.isCurrentDataNull("LOCATION") && mData.getCurrentData("LOCATION").equals(invmbo.getString("LOCATION"))) {
				if (!mData.isCurrentDataNull("LASTCOST")) invmbo.setValue("LASTCOST", mData.getCurrentDataAsDouble("LASTCOST"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("AVGCOST")) invmbo.setValue("AVGCOST", mData.getCurrentDataAsDouble("AVGCOST"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("STDCOST")) invmbo.setValue("STDCOST", mData.getCurrentDataAsDouble("STDCOST"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("IL10")) invmbo.setValue("IL10", mData.getCurrentData("IL10"), NOACCESSCHECK);
				// ABCTYPE, VENDOR and CATALOGCODE are set without NOACCESSCHECK, so the usual
				// field access rules apply to them.
				if (!mData.isCurrentDataNull("ABCTYPE")) invmbo.setValue("ABCTYPE", mData.getCurrentData("ABCTYPE"));
				if (!mData.isCurrentDataNull("DELIVERYTIME")) invmbo.setValue("DELIVERYTIME", mData.getCurrentData("DELIVERYTIME"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("MINLEVEL")) invmbo.setValue("MINLEVEL", mData.getCurrentDataAsDouble("MINLEVEL"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("SSTOCK")) invmbo.setValue("SSTOCK", mData.getCurrentDataAsDouble("SSTOCK"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("ORDERQTY")) invmbo.setValue("ORDERQTY", mData.getCurrentDataAsDouble("ORDERQTY"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("MAXLEVEL")) invmbo.setValue("MAXLEVEL", mData.getCurrentDataAsDouble("MAXLEVEL"), NOACCESSCHECK);
				if (!mData.isCurrentDataNull("VENDOR")) invmbo.setValue("VENDOR", mData.getCurrentData("VENDOR"));
				if (!mData.isCurrentDataNull("CATALOGCODE")) invmbo.setValue("CATALOGCODE", mData.getCurrentData("CATALOGCODE"));
			}
			// The MIC key is built from the incoming ITEMNUM and LOCATION. Only the row at that
			// LOCATION is registered, and nothing when LOCATION is null.
			if (!mData.isCurrentDataNull("LOCATION") && mData.getCurrentData("LOCATION").equals(invmbo.getString("LOCATION"))) {
				// With ITEMNUM A100 and LOCATION CENTRAL the key reads ITEMNUM, escape, A100,
				// LOCATION, escape, CENTRAL.
				String micKey = "ITEMNUM" + MicConstants.ESCAPECHAR + mData.getCurrentData("ITEMNUM") + "LOCATION"
						+ MicConstants.ESCAPECHAR + mData.getCurrentData("LOCATION");
				MicServiceRemote micr = (MicServiceRemote) MXServer.getMXServer().lookup("MIC");
				((MicService) micr).setMboIn(micKey, invmbo);
			}
		}

		IfaceLog.returnProc(this, "setInvCost");
	}

	/**
	 * Chooses the converter from the UTRANSTYPE in the input control area. XII goes to MapItemsIn,
	 * XSI and XSIB to MapInventoryIn, and XLDI to MapLongDescIn; any other code returns outData
	 * unchanged.
	 */
	public Values mapMaximoData(String extSystem, Values inData, Values outData, String reqType) throws MXException, RemoteException
	{
		IfaceLog.enterProc(this, "mapMaximoData");
					
		try {
			// Which type of SAP iDoc was coming into the function
			if (inData.getValues("ControlArea").getString("UTRANSTYPE").equals("XII")) {
				outData = new MapItemsIn().convert(inData, outData, getUserInfo(), extSystem);
			} else if(	inData.getValues("ControlArea").getString("UTRANSTYPE").equals("XSI") || 
					inData.getValues("ControlArea").getString("UTRANSTYPE").equals("XSIB")) {
					 outData = new MapInventoryIn().convert(inData, outData, getUserInfo(), extSystem);
			} else if(inData.getValues("ControlArea").getString("UTRANSTYPE").equals("XLDI")) {
				 outData = new MapLongDescIn().convert(inData, outData, getUserInfo(), extSystem);
			}
		} catch (ServiceException e) {
			// A ServiceException from a converter is wrapped in IfaceException, so it leaves
			// through the method's declared exceptions.
			throw new IfaceException(this, e);
		}
		
		IfaceLog.returnProc(this, "mapMaximoData");
		return outData;
	}

}

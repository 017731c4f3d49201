/*
 * Processes inbound AP invoice messages from an SAP link. mapMaximoData first picks a mapper by
 * the message's UTRANSTYPE. setDataIn then walks each INVOICELINE: it fixes the sign of the cost
 * and the quantity and looks up the matching PO line. From there it creates a receipt (PLIN4 set),
 * posts a price variance on an existing invoice line (XVAR), or marks the line as a service line
 * when there is no PO. setMicData makes one line the current data, and createReceipt reads that
 * same current line, so it only works inside the loop after setMicData. The SKIP_TRANSACTION
 * exceptions end processing of the whole message.
 */
package psdi.iface.sap.extexit;

import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.app.inventory.MatRecTransSetRemote;
import psdi.app.invoice.InvoiceLine;
import psdi.app.po.POServiceRemote;
import psdi.iface.mic.MicConstants;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Handles the customized logic for APIs.
 */
public class MaxAPExt extends SapInExt
{	
	/**
	 * Adds no logic of its own and passes straight to the superclass.
	 */
	public void setExtValueIn(String extSystem, String name, Values extValues, MXTransaction txn) throws MXException, RemoteException
    {  	 
    	super.setExtValueIn(extSystem, name, extValues, txn);
    }
    
     public void setDataIn(StructureData dataIn, StructureData dataOut) throws MXException, RemoteException
    {	
    	IfaceLog.enterProc(this,"setDataIn");
    	
    	// Header values are read before the loop, because setMicData later switches the current
    	// data to each line.
    	String invoiceNum = dataOut.getCurrentData("INVOICENUM");
    	String utranstype = dataOut.getCurrentData("UTRANSTYPE");
    	double exchangerate = 0;
    	String invoicelineconfirmponum = null;
    	String inv_siteid = dataOut.getCurrentData("OWNERSYSID");
    	// This rate is passed to createReceipt, which multiplies the invoice cost by it to get
    	// LINECOST and UNITCOST.
    	exchangerate = dataOut.getCurrentDataAsDouble("EXCHANGERATE");
   
  
    	Values[] vals = dataOut.getLevelData("INVOICELINE");
    	
    	// A message without invoice lines is returned as is.
    	if (vals == null)
    		return;
    	    	
    	for (int ctr = 0; ctr < vals.length; ctr++)
    	{
    		// Makes line ctr the current data, so the following getCurrentData calls read this
    		// line's fields.
    		dataOut.setMicData(vals[ctr]);
    		// Runs before the quantity is defaulted or made positive below, so it sees the
    		// original sign; for example, a quantity of -2 makes the cost negative.
    		setLinecostIn(dataOut, ctr, dataOut.getCurrentDataAsDouble("INVOICEQTY"));
    		invoicelineconfirmponum = dataOut.getCurrentData("INVOICELINEPONUM");

    		// Null or zero quantity becomes 1, so createReceipt never divides cost by zero for
    		// this line.
    		if(dataOut.isCurrentDataNull("INVOICEQTY")||dataOut.getCurrentDataAsDouble("INVOICEQTY")==0.0) {
    		    dataOut.setCurrentData("INVOICEQTY", 1);
    		}
    			
    		// The PO branch needs both a PO number and a PO line number; otherwise the line is
    		// treated as a service line.
    		if (invoicelineconfirmponum != null && !dataOut.isCurrentDataNull("POLINENUM"))
    		{
    			// Get the PO object for this invoiceline.
        		MboSetRemote polines = MXServer.getMXServer().getMboSet("POLINE",getUserInfo());
        		
        		SqlFormat sqf1 = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2");
            	sqf1.setObject(1, "POLINE", "PONUM", invoicelineconfirmponum);
                sqf1.setObject(2, "POLINE", "POLINENUM", dataOut.getCurrentData("POLINENUM"));
                polines.setWhere(sqf1.format());
                // reset runs the query with the new where clause, so isEmpty and moveFirst see the
                // matching PO line.
                polines.reset();
    			
    			if (!polines.isEmpty())
    			{
    				MboRemote poline = polines.moveFirst();
    				// The PO line's SERVICE flag decides, in createReceipt, whether service fields
    				// (QUANTITY) or material fields (ITEMNUM, RECEIPTQUANTITY) are set.
    				dataOut.setCurrentData("SERVICE",poline.getString("SERVICE"));

    		    	// For every type except XICMM a negative quantity becomes positive, for
    		    	// example -3 to 3; the cost set negative earlier stays negative.
    		    	if (!utranstype.equals("XICMM") && dataOut.getCurrentDataAsDouble("INVOICEQTY") < 0 )
        			dataOut.setCurrentData("INVOICEQTY",Math.abs(dataOut.getCurrentDataAsDouble("INVOICEQTY"))) ;
    				
    				if (poline.getString("PLIN4") != null && !poline.getString("PLIN4").equals(""))
    				{
    					// For non-valued items, check if utranstype is XVAR. If so, then don't process. Stop all processing.
    					if (utranstype.equals("XVAR"))
    					{
    						polines.close();
    						// The PO line set is closed first because the exception leaves the
    						// method before the close at the end of the loop.
    						throw new IfaceException("iface","SKIP_TRANSACTION");
    					}
    					
    					// If the externalrefid is filled in, then check to see if this transaction has already been processed
    					if (!dataOut.isCurrentDataNull("EXTERNALREFID"))
    					{
    						// The duplicate check covers both material and service receipts that
    						// carry the same EXTERNALREFID.
    						MboSetRemote mrt = MXServer.getMXServer().getMboSet("MATRECTRANS",getUserInfo());
    						
    						SqlFormat sqf = new SqlFormat(getUserInfo(), "externalrefid = :1");
    						sqf.setObject(1, "MATRECTRANS", "EXTERNALREFID", dataOut.getCurrentData("EXTERNALREFID"));
    						
    						MboSetRemote srt = MXServer.getMXServer().getMboSet("SERVRECTRANS",getUserInfo());
    						
    						SqlFormat sqf_sr = new SqlFormat(getUserInfo(), "externalrefid = :1");
    						sqf_sr.setObject(1, "SERVRECTRANS", "EXTERNALREFID", dataOut.getCurrentData("EXTERNALREFID"));
    						
    						mrt.setWhere(sqf.format());
    						srt.setWhere(sqf_sr.format());
    						
    						// A receipt is created only when neither set holds the id, so a resent
    						// message with an already used id only writes a log entry.
    						if (mrt.isEmpty() && srt.isEmpty())
    	    				{
    							IfaceLog.writeLog(this, "Non-valued GR for line# " + dataOut.getCurrentData("INVOICELINENUM") + " creating receipts now");
    							createReceipt(dataOut, poline, invoicelineconfirmponum, inv_siteid, exchangerate);
    	    				}
    	    				else
    	    					IfaceLog.writeLog(this, "Transaction already performed for this receipt because EXTERNALREFID is matched");

        					// Both sets are closed whether or not a receipt was made.
        					mrt.close();
        					srt.close();
    						
    					}
    					else
    					{
    						IfaceLog.writeLog(this, "Non-valued GR for line# " + dataOut.getCurrentData("INVOICELINENUM") + " creating receipts now");
    						
    						createReceipt(dataOut, poline, invoicelineconfirmponum, inv_siteid, exchangerate);
    					}
    				}
    				else if( utranstype.equals("XVAR")){
    					IfaceLog.writeLog(this, "Creating variance");
    					
    	    			// PRICEVAR is scaled by the rate of the INVOICE row that matches invoiceNum. Without
    	    			// that row there is no invoice line to post it on, and the message is refused.
    	    			double invcurrencyrate = 1;
    	    			String invnum = null;
    	    			
    	    			MboSetRemote invoices = MXServer.getMXServer().getMboSet("INVOICE",getUserInfo());
    	    			
                		SqlFormat sqf_inv = new SqlFormat(getUserInfo(), "invoicenum = :1");
                		sqf_inv.setObject(1, "INVOICE", "INVOICENUM", invoiceNum);
    	    			invoices.setWhere(sqf_inv.format());
    					invoices.reset(); 
    					
    	    	    	if (!invoices.isEmpty())
    	    	    	{
    	    	    		MboRemote invoice = invoices.moveFirst();
    	    	    		invcurrencyrate = invoice.getDouble("EXCHANGERATE");
    	    	    	}
    	    	    	else
    	    	    	{
    	    	    		invoices.close();
    	    	    		polines.close();
    	    	    		throw new IfaceException("ifacesap", "invalidInvoiceNum", new String[] {invoiceNum});
    	    	    	}
    	    	    	
    	    	    	// The variance is divided by the invoice's rate; for example, PRICEVAR 50
    	    	    	// with rate 2 gives 25.
    	    	    	double pricevar = getPriceVar(dataOut, ctr, invcurrencyrate);
    	    	    	
    					// Uses the INVOICELINE rows of the first invoice found, limited to this PO
    					// and PO line; the variance is then posted on the first of them,
    					// getMbo(0).
    					MboSetRemote iprset = invoices.moveFirst().getMboSet("INVOICELINE");

    					SqlFormat sqf_iprset = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2");
    					sqf_iprset.setObject(1, "INVOICELINE", "PONUM", invoicelineconfirmponum);
        				sqf_iprset.setObject(2, "INVOICELINE", "POLINENUM", dataOut.getCurrentData("POLINENUM"));
        				iprset.setWhere(sqf_iprset.format());
    					iprset.reset();    					
    					
    					((InvoiceLine)(iprset.getMbo(0))).createTransactionsAfterAppr(0.0,pricevar);    					
        				
        				iprset.setWhere("");
        				iprset.reset();
        				// mxTrans is the transaction held by the superclass; the APISEQ flag is
        				// put on it before saving, the same way createReceipt does.
        				iprset.setMXTransaction(mxTrans);
        				iprset.getMXTransaction().put("APISEQ", true);
            			iprset.save();
            				            				
            			// After the variance is saved, processing of the whole message stops.
            			throw new IfaceException("iface","SKIP_TRANSACTION");
            			
    				}
    			}
    	    	// Closes the PO line set on every path that does not throw.
    	    	polines.close();
    		}
    		else
    		{
    			// No po present at all.
    			dataOut.setCurrentData("SERVICE", MicConstants.sYes);
    		}
    		
    		// A null or negative cost on any line switches the header DOCUMENTTYPE to the external
    		// value of INVTYPE CREDIT; one such line is enough.
    		if(dataOut.isCurrentDataNull("INVOICELINECOST")||dataOut.getCurrentDataAsDouble("INVOICELINECOST")<0.0) {
    		    Values headVals = dataOut.getData().getValues("INVOICE").getValues("DATAAREA").getValues("HEADER");
    		    headVals.put("DOCUMENTTYPE", MXServer.getMXServer().getMaximoDD().getTranslator()
    		        .toExternalDefaultValue("INVTYPE", "CREDIT"));
    		}
    	}
    	IfaceLog.returnProc(this,"setDataIn");
    }
    
    /**
     * Reads LINECOST from the first INVOICECOST row of line ctr and forces it negative when qty is
     * negative. For example, 120 or -120 with qty -2 both become -120. A qty of zero or more
     * leaves the value as sent, so vals[0] must exist.
     */
    public void setLinecostIn(StructureData dataOut, int ctr, double qty) throws MXException, RemoteException
    {
    	 IfaceLog.enterProc(this,"setLinecostIn");
    	 
    	 Values[] vals = dataOut.getLevelData("INVOICELINE", ctr, "INVOICECOST");
    	 double linecost = 0;
    	 
    	 linecost = Double.parseDouble(vals[0].getString("LINECOST"));
    	 
    	 if (qty < 0)
    	 {
    		linecost = Math.abs(linecost) * -1;
    		vals[0].setValue("LINECOST", String.valueOf(linecost));
    	 }
    	 
    	 IfaceLog.returnProc(this,"setLinecostIn");
    }

    /**
     * Returns PRICEVAR from the first INVOICECOST row of line ctr divided by the given rate; the
     * structure data is not changed.
     */
    public double getPriceVar(StructureData dataOut, int ctr, double exchangerate) throws MXException, RemoteException
    {
    	 IfaceLog.enterProc(this,"getPriceVar");
    	 
    	 Values[] vals = dataOut.getLevelData("INVOICELINE", ctr, "INVOICECOST");
    	 double pricevar = 0;
    	 
    	 pricevar = Double.parseDouble(vals[0].getString("PRICEVAR"));
    	 
    	 pricevar = pricevar / exchangerate;
    	 
    	 IfaceLog.returnProc(this,"getPriceVar");
    	 
    	 return pricevar;
    }


    /**
     * Has the PO service create a receipt row for the PO line at the site, fills its fields from
     * the current line and the PO line, then saves and commits. dataOut must already be positioned
     * on the line, because POLINENUM, INVOICEQTY and EXTERNALREFID are read as current data.
     */
    public void createReceipt(StructureData dataOut, MboRemote poline, String ponum, String siteid, double exchangerate) throws MXException, RemoteException
    {
    	IfaceLog.enterProc(this,"createReceipt");
    	
    	MatRecTransSetRemote mrtSetRemote = null;
	    
	    MboRemote mrt = ((POServiceRemote)MXServer.getMXServer().lookup("PO")).
	                    createReceipt(getUserInfo(), mrtSetRemote, ponum, dataOut.getCurrentDataAsInt("POLINENUM"), siteid);
	    // The receipt's own set is the one that gets saved and committed.
	    MboSetRemote mboSet = mrt.getThisMboSet();
					  					  		
  		// Now handle service receipts
  		
        if (dataOut.getCurrentData("SERVICE").equals(MicConstants.sYes))
        {
      		mrt.setValue("DESCRIPTION", poline.getString("DESCRIPTION"), MboConstants.NOACCESSCHECK);
     
      		if (dataOut.isCurrentDataNull("INVOICEQTY"))
      			mrt.setValue("QUANTITY",1,MboConstants.NOACCESSCHECK);
      		else
      			mrt.setValue("QUANTITY", dataOut.getCurrentData("INVOICEQTY"), MboConstants.NOACCESSCHECK);
      	}
      	else
      	{
      		mrt.setValue("ITEMNUM", dataOut.getCurrentData("ITEMNUM"));
      		mrt.setValue("RECEIVEDUNIT", poline.getString("ORDERUNIT"),MboConstants.NOACCESSCHECK);
      		  		
      		if (dataOut.isCurrentDataNull("INVOICEQTY"))
      			mrt.setValue("RECEIPTQUANTITY",1,MboConstants.NOACCESSCHECK);
      		else
      			mrt.setValue("RECEIPTQUANTITY", dataOut.getCurrentData("INVOICEQTY"), MboConstants.NOACCESSCHECK);
      	}

      	// Costs are copied only when S2MConvExit's flag is on. For example, linecost 100, qty 4
      	// and rate 1.5 give LINECOST 150, UNITCOST 37.5, CURRENCYLINECOST 100 and CURRENCYUNITCOST
      	// 25.
      	if (S2MConvExit.getGRSetCost())
      	{
      		double qty = 0;
      		double linecost = 0;
      		
      		if (dataOut.isCurrentDataNull("INVOICEQTY"))
      			qty = 1;
      		else
      			qty = dataOut.getCurrentDataAsDouble("INVOICEQTY");
      		
      		linecost = dataOut.getCurrentDataAsDouble("INVOICELINECOST");
	        	
	        mrt.setValue("LINECOST", linecost * exchangerate, MboConstants.NOACCESSCHECK);	      	
      		mrt.setValue("UNITCOST", linecost * exchangerate / qty, MboConstants.NOACCESSCHECK);
      		mrt.setValue("CURRENCYLINECOST", linecost, MboConstants.NOACCESSCHECK);
      		mrt.setValue("CURRENCYUNITCOST", linecost / qty, MboConstants.NOACCESSCHECK);	      	
      	}
      	else
      	{
      		// Without copied costs the line is marked EXT_RCV_COST No.
      		dataOut.setCurrentData("EXT_RCV_COST", MicConstants.sNo);
      	}
      	
      	// The receipt goes to the PO line's store location.
      	mrt.setValue("LOCATION", poline.getString("STORELOC"), MboConstants.NOACCESSCHECK);
	    mrt.setValue("PONUM", ponum, MboConstants.NOACCESSCHECK);
	    mrt.setValue("POLINENUM", dataOut.getCurrentData("POLINENUM"), MboConstants.NOACCESSCHECK);
	    mrt.setValue("EXTERNALREFID", dataOut.getCurrentData("EXTERNALREFID"), MboConstants.NOACCESSCHECK);

		// The same site id is used for the owner, source and sender system ids.
		mrt.setValue("OWNERSYSID", siteid, MboConstants.NOACCESSCHECK);		
		mrt.setValue("SOURCESYSID", siteid, MboConstants.NOACCESSCHECK);		
		mrt.setValue("SENDERSYSID", siteid, MboConstants.NOACCESSCHECK);		
	    
      	// The set joins the shared transaction, tagged with APISEQ, like the variance save.
      	mboSet.setMXTransaction(mxTrans);
	    mboSet.getMXTransaction().put("APISEQ", true);

	    mboSet.save();
	    // Commits per line, so a receipt is stored before the following lines are handled.
	    mboSet.commit();
	    
	    IfaceLog.returnProc(this,"createReceipt");
    }
    /**
     * Converts only messages whose outbound control area names the INVOICE interface. XICMM, XIC
     * and XVAR each pick their own mapper, and any other type returns vOut unchanged.
     */
    public Values mapMaximoData(String extSystem, Values vIn, Values vOut, String reqType) throws MXException, RemoteException 
    {
    	IfaceLog.enterProc(this, "mapMaximoData");
    	
    	try
    	{
    		Values controlArea = vOut.getValues("INVOICE").getValues("CONTROLAREA");
    		if (controlArea.getString("INTERFACE").equals("INVOICE"))
    		{
    			// The incoming values use the key ControlArea, while the outbound values use
    			// CONTROLAREA.
    			String utranstype = vIn.getValues("ControlArea").getString("UTRANSTYPE");
    			
    			if (utranstype.equals("XICMM"))
    				vOut = new MapMMAPIn().convert(vIn, vOut, getUserInfo(), extSystem);
    			else if (utranstype.equals("XIC"))
    				vOut = new MapFIAPIn().convert(vIn, vOut, getUserInfo(), extSystem);
    			else if (utranstype.equals("XVAR"))
    				vOut = new MapVarAPIn().convert(vIn, vOut, getUserInfo(), extSystem);
    		}
    	}
    	catch (Exception e)
    	{
    		// Every exception, including those from the mappers, is rethrown wrapped in an
    		// IfaceException.
    		throw new IfaceException(this,e);
    	}
    
    	IfaceLog.returnProc(this, "mapMaximoData");
    	return vOut;
    }
}

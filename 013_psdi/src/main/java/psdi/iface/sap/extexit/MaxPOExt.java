/*
 * Inbound SAP purchase-order exit that prunes and completes PO lines before the data moves on, and
 * picks the converter for incoming SAP data. setDataIn walks each POLINE level of extVals. It
 * drops lines flagged S or L unless the matching Maximo line has been received, and fills in unit
 * cost, service, item, GL debit account and issue flags on the lines it keeps. For XPOB it also
 * sums a header total. The kept lines then replace the POLINE data in the shared data value.
 * mapMaximoData converts only when the control area interface is PO, using MapPOIn for XPOI and
 * MapContractIn for XPOB.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

//inbound SAP exit for purchase orders; filters and completes the po lines
//before they are handed to Maximo
public class MaxPOExt extends SapInExt {
	
    public MaxPOExt(){
    }
    
    //used to set an overall data value based on parameters.
    public void setExtValueIn(String extSys, String extName, Values extValue, MXTransaction txn)
                                                throws MXException, RemoteException{
        super.setExtValueIn(extSys, extName, extValue, txn);
    }

    /**
     * Reads PONUM and UTRANSTYPE from the current (header) level before the loop moves the current
     * level to each line in turn; after the loop, extVals is left positioned on the last line.
     */
    public void setDataIn(StructureData dataObj, StructureData extVals)
                                                throws MXException, RemoteException {
            int mboCount = 0;
            double totaldollar = 0.0;
            boolean dropLine = true;
            String ponum = extVals.getCurrentData("PONUM");
            String utranstype = extVals.getCurrentData("UTRANSTYPE");
            
            //DI transactions are skipped
            if (utranstype.equals("DI")) {
                // Throwing SKIP_TRANSACTION ends processing of the whole message before any line
                // is touched.
                throw new IfaceException("iface","SKIP_TRANSACTION");               
            }
            // Collects the lines to keep, in their incoming order; it becomes the new POLINE
            // array.
            Vector pvArray = new Vector();
            Values dataValue = extVals.getData();
            Values[] vArray = extVals.getLevelData("POLINE");
            for(int i = 0; vArray != null && i < vArray.length; i++){
                // Makes this line the current level, so the getCurrentData and setCurrentData
                // calls below read and write its fields.
                extVals.setMicData(vArray[i]);
                // Only lines whose USERDATA1 is S or L can be dropped; every other line is kept.
                if (!extVals.isCurrentDataNull("USERDATA1") && (extVals.getCurrentData("USERDATA1").equals("S") || extVals.getCurrentData("USERDATA1").equals("L") ) ){
                    //drop the line unless it has already been received
                    dropLine = true;
                    // A new POLINE set is opened for each flagged line and closed at 66 once the
                    // received quantity is known.
                    MboSetRemote polineSet = MXServer.getMXServer().getMboSet("POLINE",getUserInfo());
                    SqlFormat sqlf = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2");
                    sqlf.setObject(1,"POLINE", "PONUM", ponum);
                    sqlf.setObject(2,"POLINE", "POLINENUM", extVals.getCurrentData("POLINENUM"));
                    polineSet.setWhere(sqlf.format());
                    polineSet.reset();
                    MboRemote polineMbo = polineSet.moveFirst();
                    if (polineMbo != null){
                        // A line is kept only if it exists in Maximo with RECEIVEDQTY above zero,
                        // e.g. 2 keeps it. A null or 0 quantity, or no matching line at all,
                        // leaves dropLine true.
                        if (!polineMbo.isNull("RECEIVEDQTY") && polineMbo.getDouble("RECEIVEDQTY") > 0 ){
                            dropLine = false;
                        } 
                    }
                    polineSet.close();
                    if (dropLine) {
                        // Nulling the entry is what excludes the line at the check below.
                        vArray[i] = null;
                    }
                }
                if (vArray[i] != null){
                    pvArray.add(vArray[i]);
                    
                    // Derives a unit cost when the incoming one is missing or zero.
                    if (extVals.isCurrentDataNull("UNITCOST") || extVals.getCurrentDataAsDouble("UNITCOST") == 0.0){ 
                        //account for those cases that both unit cost and line cost are zero
                        if (extVals.isCurrentDataNull("LINECOST"))   {                   
                            extVals.setCurrentData("UNITCOST", "0");
                        } //if LINECOST is null
                        else if (extVals.isCurrentDataNull("ORDERQTY"))   {                   
                            extVals.setCurrentData("UNITCOST", extVals.getCurrentDataAsDouble("LINECOST"));
                        } //if ORDERQTY is null
                        else {
                            // For example, LINECOST 150 and ORDERQTY 3 give UNITCOST 50.
                            extVals.setCurrentData("UNITCOST", extVals.getCurrentDataAsDouble("LINECOST") 
                            / extVals.getCurrentDataAsDouble("ORDERQTY"));
                        } //if both LINECOST and ORDERQTY exist
                    }     //if UNITCOST is zero, null                    
                    if (!extVals.isCurrentDataNull("STORELOC")&& !extVals.isCurrentDataNull("REFWO"))  {  
                        // A line charged to a work order gets an empty store location.
                        extVals.setCurrentData("STORELOC", "");                                                
                    }   //clear the storeloc if workorder exists
                    
                    // Stays true when the line has no PR reference, so the work-order lookup below
                    // still runs.
                    boolean gotPr = true;
                    if (!extVals.isCurrentDataNull("PRNUM")  && !extVals.isCurrentDataNull("PRLINENUM"))  {
                        MboSetRemote prlineSet = MXServer.getMXServer().getMboSet("PRLINE",getUserInfo());
                        SqlFormat sqlfi = new SqlFormat(getUserInfo(), "prnum = :1 and prlinenum = :2");
                        sqlfi.setObject(1,"PRLINE", "PRNUM", extVals.getCurrentData("PRNUM"));
                        sqlfi.setObject(2,"PRLINE", "PRLINENUM", extVals.getCurrentData("PRLINENUM"));
                        prlineSet.setWhere(sqlfi.format());
                        MboRemote prlineMbo = prlineSet.moveFirst();
                        if (prlineMbo != null){
                            gotPr = true;
                            // The PR line's SERVICE and ITEMNUM overwrite whatever the SAP line
                            // carried.
                            extVals.setCurrentData("SERVICE", prlineMbo.getString("SERVICE"));
                            extVals.setCurrentData("ITEMNUM", prlineMbo.getString("ITEMNUM"));
                        } else {
                            // A PR reference that matches no PR line skips the work-order lookup,
                            // so GLDEBITACCT is not taken from the work order.
                            gotPr = false;
                        }
                        prlineSet.close();   
                    }
                        
                    if (gotPr && !extVals.isCurrentDataNull("REFWO"))  {
                        //look up the workorder and populate the glaccount
                        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER",getUserInfo());
                        SqlFormat sqlf = new SqlFormat(getUserInfo(), "wonum = :1");
                        sqlf.setObject(1,"WORKORDER", "WONUM", extVals.getCurrentData("REFWO"));
                        woSet.setWhere(sqlf.format());
                        if (!woSet.isEmpty())  {
                            MboRemote woMbo = woSet.moveFirst();
                            // The work order's GLACCOUNT replaces the line's GL debit account.
                            extVals.setCurrentData("GLDEBITACCT", woMbo.getString("GLACCOUNT"));
                        } else  {
                            //work order is invalid
                            String messageToRet[] = new String[1];
                            messageToRet[0] = extVals.getCurrentData("REFWO");
                            woSet.close();
                            // An unknown work order aborts the whole PO, passing the work order
                            // number as the message parameter; the set is closed first because the
                            // throw bypasses the close below.
                            throw new IfaceException("ifacesap", "invalidPOWorkorder", messageToRet);
                        }
                        woSet.close();               
                    }   //is not null
                
                    //no pr but a work order: set issue to yes
                    if (extVals.isCurrentDataNull("PRNUM") && !extVals.isCurrentDataNull("REFWO"))  {
                        // This test looks only at PRNUM, so a line with PRNUM but no PRLINENUM is
                        // not set to issue.
                        extVals.setCurrentData("ISSUE", MicConstants.sYes);
                    }
                    if (utranstype.equals("XPOB")) {
                        if (extVals.isCurrentDataNull("ORDERQTY") || extVals.getCurrentData("ORDERQTY").equals("") || extVals.getCurrentDataAsDouble("ORDERQTY") == 0.0){ 
                            // A missing, empty or zero quantity counts the unit cost once. For
                            // example, unit cost 10 with quantity 4 adds 40, and with a blank
                            // quantity adds 10.
                            totaldollar = totaldollar + extVals.getCurrentDataAsDouble("UNITCOST");
                        } else {
                            totaldollar = totaldollar + extVals.getCurrentDataAsDouble("UNITCOST") * extVals.getCurrentDataAsDouble("ORDERQTY");
                        }
                    }                    
                }   //vArray[i] != null
            }       //i = 0; i < vArray.length; i++                 
            Values[] polineArray = null;
            polineArray = (Values[]) pvArray.toArray(new Values[0]); 
            
            //all lines have been removed: strip out the polines and set the txn to xpos
            if (polineArray.length == 0)  {
                // With every line dropped, the header is switched to XPOS. Its STATUS becomes the
                // external value that the translator gives for POSTATUS WAPPR.
                dataValue.getValues("PO").getValues("DATAAREA").getValues("HEADER").setValue("UTRANSTYPE","XPOS");
                dataValue.getValues("PO").getValues("DATAAREA").getValues("HEADER").setValue("STATUS",MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("POSTATUS", "WAPPR"));
                // The POLINE entry is removed entirely rather than left as an empty array.
                dataValue.getValues("PO").getValues("DATAAREA").remove("POLINE");
            }
            else {
                dataValue.getValues("PO").getValues("DATAAREA").put("POLINE", polineArray);
            }  
            
            if (utranstype.equals("XPOB")) {
                // Written with Double.toString, e.g. 40.0 becomes "40.0". It is 0.0 when no lines
                // were kept.
                dataValue.getValues("PO").getValues("DATAAREA").getValues("HEADER").setValue("TOTALCOST",Double.toString(totaldollar));
            }
    }

    
	/**
	 * For any interface other than PO, or an unrecognised transaction type, dataValues is returned
	 * unconverted.
	 */
	public Values mapMaximoData(String extSysName, Values sapValues, Values dataValues, String reqType)
												throws MXException, RemoteException {
        IfaceLog.enterProc(this,"mapMaximoData");
        try {
            if(dataValues.getValues("PO").getValues("CONTROLAREA").getString("INTERFACE").equals("PO")){
                    if (sapValues.getValues("ControlArea").getString("UTRANSTYPE").equals("XPOI")){
                        MapPOIn newPO = new MapPOIn();
                        dataValues = newPO.convert(sapValues, dataValues, getUserInfo(), extSysName);
                    } //Xpoi
                    else if (sapValues.getValues("ControlArea").getString("UTRANSTYPE").equals("XPOB")){
                        MapContractIn newContract = new MapContractIn();
                        dataValues = newContract.convert(sapValues, dataValues, getUserInfo(), extSysName);
                    } 
                    else{
                        // Only logged; the unconverted dataValues is still returned.
                        IfaceLog.writeLog(this,"Invalid Utranstype on external record");
                    }
                }  //clause to filter out other changes on the po.            
        } catch (ServiceException se) {
            
            throw new IfaceException(this,se);
        }
        // Reached only on normal completion; a thrown exception skips the returnProc log.
        IfaceLog.returnProc(this,"mapMaximoData");
		return dataValues;
	}
    
  
}

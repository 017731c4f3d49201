package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Vector;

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

//outbound SAP exit for invoices (MM or FI, chosen by the SAPAPTYPE control)
public class MoutAPExt extends SapOutExt {
  //used to set an overall data value based on parameters.
    public Values[] setExtValueOut(MicSetRemote micSet, Values extValue, UserInfo userInfo, String extSystem)
                                                throws MXException, RemoteException{
            return super.setExtValueOut(micSet, extValue, userInfo, extSystem);
    }
                                
    public MoutAPExt(){
        
    }
    
    /**
     * Sets UTRANSTYPE to MICMM or MICFI from SAPAPTYPE. A null control means MM, and any other
     * value throws. For FI it also sets MAPTAX on each invoice line. Rejects an invoice that
     * references more than six distinct PONUM values.
     */
    public void setDataOut(StructureData stUpdate) throws MXException, RemoteException{
		String ponum;
        
        String inclusive1 = stUpdate.getCurrentData("INCLUSIVE1");

        //determine if mm or fi by looking at sap control field SAPAPTYPE
        //value of MM or FI, default is MM.
        String sapAPData = micutil.getControl(getExtSystem(), "SAPAPTYPE");
        if (sapAPData != null) {
                if (sapAPData.equals("MM")) {
                    stUpdate.setCurrentData("UTRANSTYPE" , "MICMM");
                }
                else if (sapAPData.equals("FI")) {
                    stUpdate.setCurrentData("UTRANSTYPE" , "MICFI");               
                }
                else {
                    throw new IfaceException("ifacesap","invalidSAPAPControl");
                }
        }
        else {
            //default MM
            stUpdate.setCurrentData("UTRANSTYPE" , "MICMM");
        }

/*****************************************************************************
 *  Walk the invoice lines and their cost level data                         *
 *****************************************************************************/
        Values invoiceLines[] = null;
        //  Get all the INVOICELINEs
        invoiceLines = stUpdate.getLevelData("INVOICELINE");
        //  Vector to hold the distinct PO numbers
        Vector vctPO = new Vector();
        //  Iterate over the INVOICELINEs
        for(int lineIndex=0;lineIndex<invoiceLines.length;lineIndex++){
			stUpdate.setMicData(invoiceLines[lineIndex]);
            // Comparing from the literal keeps a null SAPAPTYPE, which means MM, out of this
            // branch.
            if ("FI".equals(sapAPData)) {
                //determine if tax code and tax amount need to be mapped
                MboSetRemote taxtypeSet = MXServer.getMXServer().getMboSet("TAXTYPE",getUserInfo());
                SqlFormat sqlf = new SqlFormat("typecode = :1");
                // The same TAXTYPE row, typecode "1", is read for every line.
                sqlf.setObject(1,"TAXTYPE", "TYPECODE", "1");
                taxtypeSet.setWhere(sqlf.format());
                MboRemote taxType = taxtypeSet.moveFirst();
                taxtypeSet.close();
                String taxcalc = taxType.getString("ADDTAXINDCR");
                String mmIssue = stUpdate.getCurrentData("ISSUE");
                // MAPTAX is Yes for ADDTAXINDCR 2, or 1 on an issued line, with INCLUSIVE1 No. It
                // is also Yes for 0, or 1 on an unissued line, with INCLUSIVE1 Yes. Every other
                // combination gives No.
                if ((taxcalc.equals("2") || (taxcalc.equals("1") && mmIssue.equals(MicConstants.sYes))) && inclusive1.equals(MicConstants.sNo))  {
                    stUpdate.setCurrentData("MAPTAX", MicConstants.sYes);
                }
                else if ((taxcalc.equals("0") || (taxcalc.equals("1") && mmIssue.equals(MicConstants.sNo))) && inclusive1.equals(MicConstants.sYes))  {
                    stUpdate.setCurrentData("MAPTAX", MicConstants.sYes); 
                }
                else  {
                    stUpdate.setCurrentData("MAPTAX", MicConstants.sNo);                            
                }                
            }
                 
            ponum = stUpdate.getCurrentData("PONUM");
            // Collects distinct PO numbers only; a null PONUM also counts as one distinct value.
            if (!vctPO.contains(ponum)) {
                  vctPO.addElement(ponum);
            }
            Values levelValues[] = stUpdate.getLevelData("INVOICELINE", lineIndex, "INVOICECOST");
			for(int costIndex = 0; costIndex < levelValues.length; costIndex++){
					stUpdate.setMicData(levelValues[costIndex]);
            }
       }
        //  An invoice may reference at most six distinct POs
        if (vctPO.size() > 6) {
            throw new IfaceException("ifacesap","invalidNumberPOs");                         
        }
    }
    
   /*
    * Mark the invoice as a SAP record, convert it with the MM or FI map
    * and return the processed data as a single element array
	*/
 
    public Values[] mapExternalData(Values extValues) throws MXException, RemoteException{
        IfaceLog.enterProc(this,"mapExternalData");
        // RECORDTYPE is set before the event copy and the conversion, so both carry it.
        extValues.getValues("INVOICE").getValues("CONTROLAREA").put("RECORDTYPE" , "SAP");
        //get the events
        StructureData evtValues = new StructureData(extValues, true);
        
        String sapAPData = micutil.getControl(getExtSystem(), "SAPAPTYPE");
        
        StructureData micStruct;
        try {
                    //convert the data and move it into a structure to be manipulated.
                if (sapAPData == null || sapAPData.equals("MM")) {
                    MapMMAPOut mapAPMM = new MapMMAPOut();
                    micStruct = new StructureData(mapAPMM.convert(extValues, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem()), false);
                }
                else if (sapAPData.equals("FI")) {
                    MapFIAPOut mapAPFI = new MapFIAPOut();
                    micStruct = new StructureData(mapAPFI.convert(extValues, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem()), false);
                }                        
                else {
                    throw new IfaceException("ifacesap","invalidSAPAPControl");
                }
        } catch (ServiceException se) {
            throw new IfaceException(this,se);
        }
         
        
        Values[] result = new Values[1];
        // processData gets both the event data built before conversion and the converted
        // structure. Its result is returned as a one-element array.
        result[0] = super.processData( evtValues, micStruct, getExtSystem() );
        IfaceLog.returnProc(this,"mapExternalData");
        return result;
    }
    
}

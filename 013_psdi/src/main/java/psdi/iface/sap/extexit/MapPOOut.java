package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * convert maximo data to sap data to be send to outbound processor
 *
 */
public class MapPOOut extends SAPData
{
  /**
   * Builds the outbound SAP PO document from the structure: a ControlArea, and a DataArea holding
   * a Header and, when POLINE entries exist, a Line array.
   */
  public Values convert (Values values, UserInfo modifier, String mappingFile, MboRemote mbo, String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "convert");
    super.convert(values, modifier, mappingFile, mbo);

    Values result = new Values();
    StructureData po = new StructureData(values, true);
    // The control area is built first because buildDataArea moves the structure's current record
    // onto each POLINE and leaves it on the last one.
    result.put("ControlArea", buildControlArea(po, eaipartner));
    result.put("DataArea", buildDataArea(po, eaipartner));
    
    IfaceLog.returnProc(this, "convert");
    return result;
  }

 /**
  * build a Data Area BOD
  */
  private Values buildDataArea (StructureData data, String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    
    IfaceLog.enterProc(this, "buildDataArea");
    Values vDataArea = new Values();
    
    // The header is built before the line loop, while the current record is still the PO itself.
    vDataArea.put("Header", buildHdr(data, eaipartner));
      
    Values polines[] = data.getLevelData("POLINE");
    
    // With no POLINE level the data area carries only the header, and no Line key is written.
    if (polines == null)
    	return vDataArea;
    
    //set how many poline(s) to be added to the BOD
    int iCounter = polines.length;
    Values vBODPOLines[] = new Values[iCounter];
    
    //for each poline put the current data on data.currentdata in order to mapping
    for (int i = 0; i < iCounter; i++)
    {
      // buildPOLine reads everything through getCurrentData, so the current record must point at
      // this line first.
      data.setMicData(polines[i]);
      vBODPOLines[i] = buildPOLine(data, eaipartner);
    }
    vDataArea.put ( "Line", vBODPOLines );
    
    IfaceLog.returnProc(this, "buildDataArea");
    return vDataArea;
  }
  
  /**
   * build a Header BOD
   */
  private Values buildHdr (StructureData data,
                           String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "buildHdr");

    // Document type and purchase organization come from the partner's control values, and the
    // status is translated back to its internal value; the other fields are copied or
    // date-formatted.
    Values vZOSS_INORDER_CREATE_BLK_HDR = new Values();
		
    //sap required date
    String sapreqdate = M2SConvExit.getSAPDate(data.getCurrentData( "REQUIREDDATE"), "yyyyMMdd");
	
    //PO message transaction Type
    vZOSS_INORDER_CREATE_BLK_HDR.put("MIDENT", data.getCurrentData( "UTRANSTYPE"));

    //PO Purchasing Document Type
    vZOSS_INORDER_CREATE_BLK_HDR.put("MBSART", micutil.getControl(eaipartner,"SAPPOTYPE"));
    
    //PO PurchaseOrderID
    vZOSS_INORDER_CREATE_BLK_HDR.put("MBSTNR", M2SConvExit.getPOOut(
                                                data.getCurrentData( "PONUM"), micutil, eaipartner));
    
    //PO Order Date
    vZOSS_INORDER_CREATE_BLK_HDR.put("MBEDAT", M2SConvExit.getSAPDate(data.getCurrentData( "ORDERDATE"), "yyyyMMdd"));
		
    //PO Delivery Date
    vZOSS_INORDER_CREATE_BLK_HDR.put("MEEIND", M2SConvExit.getSAPDate(data.getCurrentData( "REQUIREDDATE"), "yyyyMMdd"));
		
    //PO Vendor
    vZOSS_INORDER_CREATE_BLK_HDR.put("MLIFNR", data.getCurrentData( "VENDOR"));

    //PO Status
    vZOSS_INORDER_CREATE_BLK_HDR.put("MSTATUS", 
      MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString( 
                                                             "POSTATUS", data.getCurrentData( "STATUS")));
	
    //PO Plant Id Segment
    vZOSS_INORDER_CREATE_BLK_HDR.put("MWERKS", plant);
						  
    //PO Currency
    vZOSS_INORDER_CREATE_BLK_HDR.put("MWAERS", data.getCurrentData( "CURRENCYCODE"));
  	
    
    //PO Purchase Organization
    vZOSS_INORDER_CREATE_BLK_HDR.put("MEKORG", micutil.getControl(eaipartner, "SAPPURCHORG"));
    
    IfaceLog.returnProc(this, "buildHdr");
    return vZOSS_INORDER_CREATE_BLK_HDR;
  }
  
  /**
   * build a POLine(s) BOD
   */
  private Values buildPOLine (StructureData data, String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "buildPOLine");

    // Every line gets the same plant from the inherited plant field; all other values come from
    // the current POLINE record.
    Values vZOSS_INORDER_CREATE_BLK = new Values();
		
    // The ten reads below, MTEXT1 to MTEXT10, need at least ten entries in the array formatLines
    // returns, or an ArrayIndexOutOfBoundsException follows.
    String[] tlines = M2SConvExit.formatLines(data.getCurrentData("POLINELONGDESC"), 72, 10);
		
    //GL cost type from the PO Line debit account
    vZOSS_INORDER_CREATE_BLK.put("MKNTTP", M2SConvExit.getGLComp( 
                                            data.getCurrentData( "GLDEBITACCT"), "SAPGLCOSTTYPE", micutil, eaipartner));

    //PO Line Material Unit of Measure
    vZOSS_INORDER_CREATE_BLK.put("MMEINS", data.getCurrentData( "ORDERUNIT"));

    //PO Line Short Description
    vZOSS_INORDER_CREATE_BLK.put("MTXZ01", data.getCurrentData( "DESCRIPTION"));

    //PO Line Material Group PRMATGRP
    vZOSS_INORDER_CREATE_BLK.put("MMATKL", data.getCurrentData( "PL3"));
		
    //PO Line Purchasing Group
    vZOSS_INORDER_CREATE_BLK.put("MEKGRP", data.getCurrentData( "PL4"));

    //PO Line Plant
    vZOSS_INORDER_CREATE_BLK.put("MWERKS", plant);
	
    //PO Line Quantity
    vZOSS_INORDER_CREATE_BLK.put("MMENGE",M2SConvExit.formatToSAP(data.getCurrentData( "ORDERQTY"),"#.###;#.###-"));

    //PO Line Net Price
    vZOSS_INORDER_CREATE_BLK.put("MNETPR", data.getCurrentData( "UNITCOST"));


    //PO Line Debit GL Account Component
    vZOSS_INORDER_CREATE_BLK.put("MKOSTL", M2SConvExit.getGLComp( 
                                            data.getCurrentData( "GLDEBITACCT"), "SAPGLCOSTOBJ", micutil, eaipartner));
    // MKOSTL, MANLN1 and MPSPNR all receive the same SAPGLCOSTOBJ component of the debit account;
    // MSAKTO takes the SAPGLORDERTYPE component instead.
    vZOSS_INORDER_CREATE_BLK.put("MANLN1", M2SConvExit.getGLComp( 
                                            data.getCurrentData( "GLDEBITACCT"), "SAPGLCOSTOBJ", micutil, eaipartner));
    vZOSS_INORDER_CREATE_BLK.put("MPSPNR", M2SConvExit.getGLComp( 
                                            data.getCurrentData( "GLDEBITACCT"), "SAPGLCOSTOBJ", micutil, eaipartner));
    vZOSS_INORDER_CREATE_BLK.put("MSAKTO", M2SConvExit.getGLComp( 
                                            data.getCurrentData( "GLDEBITACCT"), 
                                            "SAPGLORDERTYPE", micutil, eaipartner));



    vZOSS_INORDER_CREATE_BLK.put("MTEXT1", tlines[0]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT2", tlines[1]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT3", tlines[2]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT4", tlines[3]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT5", tlines[4]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT6", tlines[5]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT7", tlines[6]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT8", tlines[7]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT9", tlines[8]);
    vZOSS_INORDER_CREATE_BLK.put("MTEXT10", tlines[9]);

    //PO Line Requestor
    vZOSS_INORDER_CREATE_BLK.put("MWEMPF", data.getCurrentData( "POLREQUESTEDBY"));
		
    //PO Line Item number
    vZOSS_INORDER_CREATE_BLK.put("MBSTPO", data.getCurrentData( "POLINENUM"));
    
    //PO Line Goods Receipt Required
    if (data.getCurrentData( "RECEIPTREQD").equals(sYes) ){
      // Both goods-receipt flags are set only when RECEIPTREQD equals sYes; otherwise neither key
      // is present in the line.
      vZOSS_INORDER_CREATE_BLK.put("MWEPOS", "X");
      vZOSS_INORDER_CREATE_BLK.put("MWEBRE", "X");
    }
		
    IfaceLog.returnProc(this, "buildPOLine");
    return vZOSS_INORDER_CREATE_BLK;
  }


}

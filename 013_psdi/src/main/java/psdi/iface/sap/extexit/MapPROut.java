package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Builds the outbound SAP requisition document: a ControlArea, then a DataArea holding a Header
 * and, when PRLINE entries exist, a Line array.
 */
public class MapPROut extends SAPData
{
  public Values convert (
    Values values,
    UserInfo modifier,
    String mappingFile,
    MboRemote mbo,
    String eaipartner )
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "convert");
    super.convert(values, modifier, mappingFile, mbo);

    Values result = new Values();
    StructureData pr = new StructureData(values, true);
    // The control area goes first because buildDataArea moves the current record onto each PRLINE
    // and leaves it on the last one.
    result.put("ControlArea", buildControlArea(pr,eaipartner));
    result.put("DataArea", buildDataArea(pr,eaipartner));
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
    
    // Built before the line loop, while the current record is still the requisition itself.
    vDataArea.put("Header", buildHdr(data,eaipartner));
      
    Values prlines[] = data.getLevelData("PRLINE");
    
    // With no PRLINE level only the header is sent, and no Line key is added.
    if (prlines == null)
    	return vDataArea;
    
    //set how many prline(s) to be added to the BOD
    int iCounter = prlines.length;
    Values vBODPRLines[] = new Values[iCounter];
    
    //for each prline put the current data on data.currentdata in order to mapping
    for (int i = 0; i < iCounter; i++)
    {
      // buildPRLine reads through getCurrentData, so the current record must be set to this line
      // first.
      data.setMicData(prlines[i]);
      vBODPRLines[i] = buildPRLine(data,eaipartner);
    }
    
    vDataArea.put ( "Line", vBODPRLines );
    IfaceLog.returnProc(this, "buildDataArea");
    return vDataArea;
  }
  
 /**
  * build a Header BOD
  */
  private Values buildHdr (StructureData data, String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "buildHdr");

    Values  vZOSS_INREQ_CREATE_BLK_HDR = new Values();
		
    //PR message transaction Type
    vZOSS_INREQ_CREATE_BLK_HDR.put("MIDENT", data.getCurrentData( "UTRANSTYPE"));
		
    //PR ID
    vZOSS_INREQ_CREATE_BLK_HDR.put("MBANFN", M2SConvExit.getPROut( 
                                               data.getCurrentData( "PRNUM"), micutil, eaipartner));

    //PR Purchase Requisition Type
    vZOSS_INREQ_CREATE_BLK_HDR.put("MBSART", micutil.getControl(eaipartner,"SAPPRTYPE"));
  
    IfaceLog.returnProc(this, "buildHdr");
    return vZOSS_INREQ_CREATE_BLK_HDR;
    
  }
  
  /**
   * build a prline BOD
   */
  private Values buildPRLine (StructureData data, String eaipartner)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "buildPRLine");

    // Unlike the PO line, the account type comes from USERDATA1, and a required receipt sets only
    // MWEPOS, never MWEBRE.
    Values vZOSS_INREQ_CREATE_BLK = new Values();
		
    // The ten reads of tlines below need at least ten entries in the array formatLines returns, or
    // an ArrayIndexOutOfBoundsException follows.
    String[] tlines = M2SConvExit.formatLines(data.getCurrentData("PRLINELONGDESC"), 72, 10);

    // The full GL debit account feeds the work order lookup and all three cost
    // object fields.
    String glDebitAcct = data.getCurrentData( "GLDEBITACCT");
    
    //PR Line Requested Delivery Date
    String reqDeliveryDate = data.getCurrentData( "REQDELIVERYDATE");
    
    //PR Line Item number
    vZOSS_INREQ_CREATE_BLK.put("MBNFPO", data.getCurrentData( "PRLINENUM"));
    
    //PR Line Material ID
    vZOSS_INREQ_CREATE_BLK.put("MMATNR", data.getCurrentData( "ITEMNUM"));
    
    //PR Line Short Description
    vZOSS_INREQ_CREATE_BLK.put("MTXZ01", data.getCurrentData( "PRLDESCRIPTION"));
    
    //PR GL Account type
    vZOSS_INREQ_CREATE_BLK.put("MKNTTP", data.getCurrentData( "USERDATA1"));

    //PR Line Material Unit of Measure
    vZOSS_INREQ_CREATE_BLK.put("MMEINS", data.getCurrentData( "ORDERUNIT"));
	
    //PR Line Material Group
    vZOSS_INREQ_CREATE_BLK.put("MMATKL", data.getCurrentData( "RL3"));
		
    //PR Line Plant id 
    vZOSS_INREQ_CREATE_BLK.put("MWERKS", plant);
    
    //PR Line Storage location id
    vZOSS_INREQ_CREATE_BLK.put("MLGORT", data.getCurrentData( "STORELOC"));

    //PR Line Purchasing Group id 
    vZOSS_INREQ_CREATE_BLK.put("MEKGRP", data.getCurrentData( "RL4"));

  	//PR Line Quantity
    vZOSS_INREQ_CREATE_BLK.put("MMENGE", M2SConvExit.formatToSAP(data.getCurrentData( "ORDERQTY"), "#.###;#.###-"));
    
    //PR Line estimated delivery date
    vZOSS_INREQ_CREATE_BLK.put("MEEIND", M2SConvExit.getSAPDate(reqDeliveryDate, "yyyyMMdd"));

    
    //PR Line refwo (OrderId)
    vZOSS_INREQ_CREATE_BLK.put("MAUFNR", M2SConvExit.getWonumOut(
                                          data.getCurrentData( "REFWO"), glDebitAcct, micutil, eaipartner));
    
    //PR Line Unit Cost
    vZOSS_INREQ_CREATE_BLK.put("MPREIS", data.getCurrentData( "UNITCOST"));
    
    //PR Line GL Account Component
    vZOSS_INREQ_CREATE_BLK.put("MKOSTL", M2SConvExit.getGLComp(glDebitAcct, "SAPGLCOSTOBJ", micutil, eaipartner));
    // MKOSTL, MANLN1 and MPSPNR all receive the same SAPGLCOSTOBJ component.
    vZOSS_INREQ_CREATE_BLK.put("MANLN1", M2SConvExit.getGLComp(glDebitAcct, "SAPGLCOSTOBJ", micutil, eaipartner));
    vZOSS_INREQ_CREATE_BLK.put("MPSPNR", M2SConvExit.getGLComp(glDebitAcct, "SAPGLCOSTOBJ", micutil, eaipartner));
    // Unlike the PO line, this account is a fixed per-partner control value, not a component of
    // the debit account.
    vZOSS_INREQ_CREATE_BLK.put("MSAKTO", micutil.getControl(eaipartner,"SAPPRGLACCT"));
   
    
    //PR Line Supplier PartyID
    vZOSS_INREQ_CREATE_BLK.put("MLIFNR", data.getCurrentData( "VENDOR"));
    
    vZOSS_INREQ_CREATE_BLK.put("MTEXT1", tlines[0]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT2", tlines[1]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT3", tlines[2]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT4", tlines[3]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT5", tlines[4]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT6", tlines[5]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT7", tlines[6]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT8", tlines[7]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT9", tlines[8]);
    vZOSS_INREQ_CREATE_BLK.put("MTEXT10", tlines[9]);
    
    //PR Line Requestor
    vZOSS_INREQ_CREATE_BLK.put("MAFNAM", data.getCurrentData( "PRLREQUESTEDBY"));

    //PR Line Currency
    vZOSS_INREQ_CREATE_BLK.put("MWAERS", data.getCurrentData( "CURRENCYCODE"));
		
    //PR Line Goods Receipt Required
    if (data.getCurrentData( "RECEIPTREQD").equals(sYes))
      vZOSS_INREQ_CREATE_BLK.put("MWEPOS", "X");
		
    IfaceLog.returnProc(this, "buildPRLine");
    return vZOSS_INREQ_CREATE_BLK;
  }
}

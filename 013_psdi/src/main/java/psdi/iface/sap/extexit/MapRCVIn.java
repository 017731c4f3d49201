/*
 * Turns an inbound SAP receipt document into structure data holding a single header record.
 * `convert` checks the DataArea and Header, keeps them in fields, builds the control area, and
 * then calls `createHeaderData`, which reads the stored header. No Line entries are processed;
 * every receipt value comes from the Header segment.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapRCVIn extends SAPData
{ 
  private Values dataArea;
  /**
   * Shared between `convert` and `createHeaderData`, so `convert` must run first.
   */
  private Values header;
  
  /**
   * convert an incoming receipt document
   *
   * @param sapValues - Values to the incoming document
   *
   * @return Values containing the structure data
   *
   */
  public Values convert(Values sapValues, Values micValues, UserInfo modifier, String sender)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "convert");
    super.convert(sapValues, micValues, modifier);
    
    //get the Data Area from the document
    dataArea = sapValues.getValues("DataArea");
    if (dataArea == null)
      throw new ServiceException("No Data Area found");
    
    //get the header data from the Data Area
    header = dataArea.getValues("Header");
    // An absent Header aborts the conversion before any structure data is written.
    if (header == null)
      throw new ServiceException("No ITEM Header found");
      
    //build control area
    createControlArea(micValues, sapValues, sender);
    
    //process header
    createHeaderData(micValues, sapValues, sender);
    
    IfaceLog.returnProc(this, "convert");
    return getData().getStructure();
  }
  
  /**
   * create receipt header
   *
   * @param micValues - input Values
   *
   * @return none
   */
  public void createHeaderData(Values micValues, Values sapValues, String sender)
  throws
    ServiceException,
    MXException,
    RemoteException 
  {
    IfaceLog.enterProc(this, "createHeaderData");
    super.createHeaderData(micValues, sapValues, sender);    
            
    struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
    // Joins three header values with hyphens, so "A", "B" and "C" become "A-B-C". Java string
    // concatenation writes an absent value as "null".
    struc.setCurrentData("EXTERNALREFID", 
                (header.getString("MBLNR")+"-"+
                header.getString("MJAHR")+"-"+
                header.getString("ZEILE")));
    struc.setCurrentData("TRANSDATE", S2MConvExit.getMAXDate(header.getString("BUDAT")));
    struc.setCurrentData("USERDATA1", header.getString("BWART"));
    struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(header.getString("MATNR")));
    struc.setCurrentData("TOSTORELOC", header.getString("LGORT"));
    struc.setCurrentData("QUANTITY", header.getString("ERFMG"));
    struc.setCurrentData("RECEIVEDUNIT", header.getString("ERFME"));
    struc.setCurrentData("LINECOST", header.getString("DMBTR"));
    struc.setCurrentData("PONUM",  S2MConvExit.getPOIn(header.getString("EBELN"),  micutil, sender));
    // EBELP and ZEKKN are concatenated before the helper is applied, the same way as the inbound
    // PO line mapping.
    struc.setCurrentData("POLINENUM",   
                S2MConvExit.removeLeadingZero(header.getString("EBELP") +
                                               header.getString("ZEKKN")));
    struc.setCurrentData("ACTUALDATE", S2MConvExit.getMAXDate(header.getString("BLDAT")));
    struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(header.getString("AUFNR"), micutil, sender));
    // The plant value is copied unchanged, with no conversion helper.
    struc.setCurrentData("WERKS", header.getString("WERKS"));

        
    IfaceLog.returnProc(this, "createHeaderData");
  }
}

package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * create inbound PurchaseRequisition
 *
 */
public class MapPRIn extends SAPData
{
  /**
   * Assigned in convert before createHeaderData runs, which reads header.
   */
  private Values dataArea;
  private Values header;
	
  /**
   * Convert incoming document
   *
   * @param sapValues - Values to the incoming document
   *
   * @return Values containing IFML document 
   *
   */
  public Values convert(Values sapValues, Values micValues, UserInfo modifier, String sender)
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    // Only the control area and the header are mapped; any Line entries in the data area are not
    // read.
    IfaceLog.enterProc(this, "convert");
    super.convert(sapValues, micValues, modifier);
    
    //get the Data Area from the document
    dataArea = sapValues.getValues("DataArea");
    if (dataArea == null)
      throw new ServiceException("No Data Area found");
    
    //get the header data from the Data Area
    header = dataArea.getValues("Header");
    if (header == null)
      throw new ServiceException("No PR Header found");
      
    //build control area
    createControlArea(micValues, sapValues, sender);
    
    //process header
    createHeaderData(micValues, sapValues, sender);
    
    IfaceLog.returnProc(this, "convert");
    return getData().getStructure();
  }
  
  /**
   * create PR header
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
    struc.setCurrentData("PRNUM",   S2MConvExit.getPRIn(header.getString("BANFN"), micutil, sender));
    struc.setCurrentData("STATUSDATE",   S2MConvExit.getMAXDate((header.getString("SDATE"))));
    // Unlike the PO mapping, the status is taken from the document's STATUS and passed through the
    // PRSTATUS translator.
    struc.setCurrentData("STATUS", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("PRSTATUS", header.getString("STATUS")));
    
        
    IfaceLog.returnProc(this, "createHeaderData");
  }
}

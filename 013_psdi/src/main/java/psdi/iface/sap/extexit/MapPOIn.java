/*
 * Turns an inbound SAP purchase order document into structure data. It works on a tree of `Values`
 * holding a DataArea, a Header and optional Line entries. `convert` checks the DataArea and Header
 * and keeps both in fields, then builds the control area and the header. Next it creates one
 * POLINE entry per Line and fills each in turn. Each line also gets one POCOST child. The methods
 * share `struc` and its current MIC data pointer, so every `setCurrentData` call writes into
 * whichever entry was selected last; the order in which entries are selected and written matters.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MapPOIn extends SAPData
{ 
  /**
   * Set on every `convert` call, so each call replaces the previous document's DataArea.
   */
  private Values dataArea;
  /**
   * Read by `createHeaderData` without a null check, so calling it before `convert` has stored a
   * header throws a NullPointerException.
   */
  private Values header;
  
  /**
   * convert an incoming PO document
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
    // A missing DataArea or Header stops the conversion before the control area or any structure
    // data is written.
    if (dataArea == null)
      throw new ServiceException("No Data Area found");
    
    //get the header data from the Data Area
    header = dataArea.getValues("Header");
    if (header == null)
      throw new ServiceException("No PO Header found");
      
    //build control area
    createControlArea(micValues, sapValues, sender);
    
    //process header
    createHeaderData(micValues, sapValues, sender);
    
    //get all Lines
    Values lines[] = dataArea.getValuesArray("Line");
    // A document with no Line entries returns the header-only structure, and TOTALLINES is never
    // set.
    if (lines == null)
      return getData().getStructure();
    
    // With three Line entries, TOTALLINES becomes 3, `createLineData` is asked for 3 POLINE
    // entries, and the loop runs for indexes 0 to 2.
    int linecount = lines.length;
    //now set the totallines count
    struc.setCurrentData("TOTALLINES", linecount);
    createLineData(micValues, "POLINE", linecount);
            
    //process each Line
    for (int i = 0; i < linecount; i++)
    {
      Values line = lines[i];
      // Pairs `lines[i]` with POLINE entry `i` by index, so the line fields written next land in
      // that entry and not in the header.
      struc.setMicData(struc.getLevelData("POLINE")[i]);
      createPOLineData(micValues, sapValues, line, sender, i);
    }
    
    IfaceLog.returnProc(this, "convert");
    return getData().getStructure();
  }
  
  /**
   * create PO Header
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
            
    // Values are copied from the SAP header segment names. Some pass through `S2MConvExit` helpers
    // and others are copied unchanged.
    struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
    struc.setCurrentData("PONUM",  S2MConvExit.getPOIn(header.getString("EBELN"),  micutil, sender));
    struc.setCurrentData("VENDOR", S2MConvExit.removeLeadingZero((header.getString("LIFNR"))));
    struc.setCurrentData("CHANGEDATE",     S2MConvExit.getMAXDate((header.getString("BEDAT"))));
    struc.setCurrentData("CURRENCYCODE",   header.getString("WAERS"));
    struc.setCurrentData("EXCHANGERATE",   S2MConvExit.moveNegativeSign(header.getString("WKURS")));
    // POTYPE and STATUS do not come from the document. The fixed internal values STD and APPR are
    // translated to their external default values.
    struc.setCurrentData("POTYPE", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("POTYPE", "STD"));
    struc.setCurrentData("STATUS", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("POSTATUS", "APPR"));
        
    IfaceLog.returnProc(this, "createHeaderData");
  }
  
  /**
   * create PO line data
   *
   * @param micValues - input Values
   *
   * @return none
   */
  public void createPOLineData(Values micValues, Values sapValues, Values line, String sender, int position) 
  throws
    ServiceException,
    MXException,
    RemoteException 
  {
    IfaceLog.enterProc(this, "createPOLineData");
    struc.setCurrentData("PRNUM", S2MConvExit.getPRIn(line.getString("BANFN"), micutil, sender));
    struc.setCurrentData("PRLINENUM", S2MConvExit.removeLeadingZero(line.getString("BNFPO")));
    struc.setCurrentData("VENDELIVERYDATE",   S2MConvExit.getMAXDate(line.getString("EINDT")));
    struc.setCurrentData("ORDERQTY",          line.getString("MENGE"));
    struc.setCurrentData("ORDERUNIT",         line.getString("MEINS"));
    // EBELP and ZEKKN are joined before the helper call. For example, "00010" and "01" become
    // "0001001", and that joined string is what gets passed in.
    struc.setCurrentData("POLINENUM",   
        S2MConvExit.removeLeadingZero(line.getString("EBELP") +
                                       line.getString("ZEKKN")));    
    struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(line.getString("AUFNR"), micutil, sender));
    struc.setCurrentData("ITEMNUM", S2MConvExit.removeLeadingZero(line.getString("MATNR")));
    struc.setCurrentData("STORELOC",          line.getString("LGORT"));
    struc.setCurrentData("UNITCOST",          line.getString("NETPR"));
    struc.setCurrentData("DESCRIPTION",       line.getString("TXZ01"));
    struc.setCurrentData("USERDATA1",         line.getString("LOEKZ"));
    struc.setCurrentData("PLIN4",             S2MConvExit.getFlagGrNonValued(line.getString("WEPOS"),line.getString("WEUNB")));
    struc.setCurrentData("PL3",               line.getString("MATKL"));
    struc.setCurrentData("PL4",               line.getString("EKGRP"));
        
    //in order to put the data line by line
    createNextLineData(struc.getCurrentData(), position, "POLINE", "POCOST", 1);
    struc.setMicData(struc.getLevelData("POLINE", position , "POCOST")[0]);
        
    createPOCostData(micValues, sapValues, line); 
                     
    IfaceLog.returnProc(this, "createPOLineData");
  }
  
  /**
   * create PO Cost data
   *
   * @param micValues - input Values
   *
   * @return none
   */
  public void createPOCostData (Values micValues, Values sapValues, Values line) 
  throws
    ServiceException,
    MXException,
    RemoteException
  {
    IfaceLog.enterProc(this, "createPOCostData");
      
    // The single cost entry carries PERCENTAGE "100", so the line's whole cost goes to it.
    struc.setCurrentData("PERCENTAGE", "100");
        
    IfaceLog.returnProc(this, "createPOCostData");
  }    
}

package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.app.invoice.InvoiceLineRemote;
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

/**
 * Outbound exit for GL journal messages. It drops some invoice journal records and stamps every
 * record it lets through with UTRANSTYPE MICGL.
 */
public class MoutGLExt extends SapOutExt
{ // MoutGLExt

  public Values[] setExtValueOut(MicSetRemote outgoingSetID, Values envData, UserInfo userInfo, String extSystemKey) throws MXException, RemoteException {
    return super.setExtValueOut(outgoingSetID, envData, userInfo, extSystemKey);
  }

  public void setDataOut(StructureData data) throws MXException, RemoteException {
    // Query out additional tax types....
    // SQL: WHERE TYPECODE = '1' AND (ADDTAXINDCR = '0' or ADDTAXINDCR = '1')
    MboSetRemote taxSet = MXServer.getMXServer().getMboSet("TAXTYPE", getUserInfo());
    SqlFormat sqlf = new SqlFormat("typecode = :1 and (addtaxindcr = :2 or addtaxindcr = :3)");
    sqlf.setObject(1, "TAXTYPE", "TYPECODE", "1");
    sqlf.setObject(2, "TAXTYPE", "ADDTAXINDCR", "0");
    sqlf.setObject(3, "TAXTYPE", "ADDTAXINDCR", "1");
    taxSet.setWhere(sqlf.format());
    // Only the first matching tax type is used. taxType is null when no tax type matches, and the
    // tax-line test below then skips the record.
    MboRemote taxType = taxSet.moveFirst();
    taxSet.close();

    // Get name of external message
    String interfaceName = getInterfaceName(data);

    // For invoice journals: skip total lines, and skip tax lines
    // that are inclusive, have no additional tax, or are debit tax for an issue
    if ((micutil.getControl(getExtSystem(), "APOUT").equals(MicConstants.sYes))
     && (interfaceName.equals("INVOICETRANS_GL")))
    {
      // Get internal value of the transaction type
      String transType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INVCXTYP", data.getCurrentData("TRANSTYPE"));
      // Each skip is an IfaceException with key SKIP_TRANSACTION, so nothing after it runs,
      // including the UTRANSTYPE stamp.
      if (transType.equals("TOTAL"))
      {
        // Skip total lines for invoice journals
        IfaceLog.writeLog(this, "Skipping total for Invoice Journal.");
        throw new IfaceException("iface", "SKIP_TRANSACTION");
      }
      // startsWith matches every internal transaction type that begins with TAX, not one exact
      // value.
      if (transType.startsWith("TAX"))
      {
        // Only the first invoice line of the event record and that line's first invoice are
        // examined.
        InvoiceLineRemote invoiceLine = (InvoiceLineRemote)getEventMbo().getMboSet("INVOICELINE").getMbo(0);
        MboRemote invoice = invoiceLine.getMboSet("INVOICE").getMbo(0);

        // Any INCLUSIVE1 value other than the "no" constant counts as inclusive, blank included.
        // The inclusive test runs before the null test on taxType.
        if (!invoice.getString("INCLUSIVE1").equals(MicConstants.sNo) || taxType == null)
        {
          // If inclusive tax or there are no additional taxes....
          // SKIP the transaction
          IfaceLog.writeLog(this, "Skipping tax Invoice Journal.");
          throw new IfaceException("iface", "SKIP_TRANSACTION");
        }
        if (taxType.getString("ADDTAXINDCR").equals("1") && invoiceLine.getIssue())
        {
          // Skip debit tax for an issue
          IfaceLog.writeLog(this, "Skipping tax Invoice Journal.");
          throw new IfaceException("iface", "SKIP_TRANSACTION");
        }
      }
    }

    // Reached only when no skip was thrown.
    data.setCurrentData("UTRANSTYPE", "MICGL");

  } // setDataOut

  // Return the external message name (or the top level tag name)
  public String getInterfaceName(StructureData data) throws MXException, RemoteException
  {
    // The first key of the top-level record is the root tag, for example INVOICETRANS_GL. The
    // cursor is destroyed before returning.
    IDataCursor c = data.getData().getIData().getCursor();
    c.first();
    String interfaceName = c.getKey();
    c.destroy();
    return interfaceName; 
  }



  public Values[] mapExternalData(Values messageData) throws MXException, RemoteException
  { // mapExternalData - MoutGLExt

    IfaceLog.enterProc(this, "mapExternalData");

    // Set the recordType to SAP
    {
      // The root tag is found the same way as in getInterfaceName, so any GL message name works
      // here.
      IDataCursor c = messageData.getIData().getCursor();
      c.first();
      String rootName = c.getKey();
      c.destroy();

      Values message = messageData.getValues(rootName);
      message.getValues("CONTROLAREA").put("RECORDTYPE", "SAP");
    }

    // lpsIn is built after RECORDTYPE is set, so the input structure already carries "SAP".
    StructureData lpsIn = new StructureData(messageData, true);
    StructureData lpsOut;

    try
    { // try
      // Map data for operationIn to 
      // operationOut
      MapGLOut mapclass = new MapGLOut();
  
      Values outMap = mapclass.convert(messageData, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem());
  
      lpsOut = new StructureData(outMap, false);
    } // try
    catch (ServiceException ex)
    { // ServiceException
      // Mapping failures are rethrown as IfaceException.
      throw new IfaceException(this, ex);
    } // ServiceException

    Values vexits[] = new Values[1];
    vexits[0] = super.processData(lpsIn, lpsOut, getExtSystem());

    IfaceLog.returnProc(this, "mapExternalData");
    return vexits;
  } // mapExternalData - MoutGLExt

} // MoutGLExt

package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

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
import psdi.util.MXFormat;

/**
 * Outbound exit for purchase orders. It checks the header date and each line, and fills CATEGORY,
 * USERDATA1 and ITEMNUM on each line.
 */
public class MoutPOExt extends SapOutExt
{ // MoutPOExt

  public Values[] setExtValueOut(MicSetRemote outgoingSetID, Values envData, UserInfo userInfo, String extSystemKey) throws MXException, RemoteException {
    return super.setExtValueOut(outgoingSetID, envData, userInfo, extSystemKey);
  }

  public void setDataOut(StructureData data) throws MXException, RemoteException {

    // produce error when required date is before the CALSTART date
    Date propInitCalDate = MXFormat.stringToDate(micutil.getControl(getExtSystem(), "CALSTART"));

    Date reqDate;
    if (data.isCurrentDataNull("REQUIREDDATE"))
    { // null, use system date
      // A missing REQUIREDDATE is taken as now, so it fails only when CALSTART lies in the future.
      reqDate = new Date();
    } // null, system date
    else
    { // not null
      reqDate = data.getCurrentDataAsDate("REQUIREDDATE");
    } // not null

    if (reqDate.before(propInitCalDate))
    { // exception
      throw new IfaceException("ifacesap", "invalidRequiredDate", new String[]
      {
        micutil.getControl(getExtSystem(), "CALSTART")
      });
    } // exception

    // Get the purchase line items
    Values polineItems[] = data.getLevelData("POLINE");
    // A PO with no POLINE level passes after only the header date check.
    if (polineItems == null)
    { // return
      return;
    } // return

    MboRemote mbo = null;
    // One inventory set is reused for every line and closed before every throw and at the end.
    MboSetRemote invSet = MXServer.getMXServer().getMboSet("INVENTORY", getUserInfo());

    for (int i = 0; i < polineItems.length; i++)
    { // for i
      // After this call, getCurrentData reads fields of this line.
      data.setMicData(polineItems[i]);
      mbo = null;

      if (!data.isCurrentDataNull("ITEMNUM"))
      { // not null
        // look up the item in inventory
        SqlFormat sqlf = new SqlFormat(getUserInfo(), "itemnum = :1");
        sqlf.setObject(1, "INVENTORY", "ITEMNUM", data.getCurrentData("ITEMNUM"));
        invSet.setWhere(sqlf.format());
        // A line with no ITEMNUM has no inventory row (mbo is reset per line).
        mbo = invSet.moveFirst();
      } // not null

      // Null, zero and negative quantities are all rejected.
      if (data.isCurrentDataNull("ORDERQTY") || data.getCurrentDataAsDouble("ORDERQTY") <= 0)
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidOrderQty");
      } // throw exception

      if (data.isCurrentDataNull("ORDERUNIT"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidOrderUnit", new String[] {"PO: " + data.getCurrentData("PONUM")});
      } // throw exception

      // Either PL3 or STORELOC is enough to pass.
      if (data.isCurrentDataNull("PL3") && data.isCurrentDataNull("STORELOC"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidMatGroup");
      } // throw exception

      if (data.isCurrentDataNull("PL4"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidPurchGroup");
      } // throw exception

      // if category is blank, get it from inventory
      if (data.isCurrentDataNull("CATEGORY"))
      { // category
        // With no inventory row, SERVICE "yes" gives the external default for SRV and anything
        // else gives the default for SP.
        if (mbo == null)
        { // null
          // or use non-inventory
          if (data.getCurrentData("SERVICE").equals(MicConstants.sYes))
          { // check service
            data.setCurrentData("CATEGORY", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("CATEGORY", "SRV"));
          } // check service
          else
          { // check service
            data.setCurrentData("CATEGORY", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("CATEGORY", "SP"));
          } // check service
        } // null
        else
        { // not null
          // The inventory CATEGORY is copied as stored, without translation.
          data.setCurrentData("CATEGORY", mbo.getString("CATEGORY"));
        } // not null
      } // category

      // USERDATA1: F when a work order is referenced, cost type of the GL debit
      // account when no storeroom is given, otherwise blank

      if (!data.isCurrentDataNull("REFWO"))
      { // set flag to issue to WO for all POs with refwo
        // REFWO takes precedence over STORELOC.
        data.setCurrentData("USERDATA1", "F");
      } // set flag to issue to WO for all POs with refwo
      else if (data.isCurrentDataNull("STORELOC"))
      { // set cost center flag    
        // With no storeroom and no GL debit account, USERDATA1 keeps its incoming value.
        if (!data.isCurrentDataNull("GLDEBITACCT"))
        {
          data.setCurrentData("USERDATA1", M2SConvExit.getGLComp(data.getCurrentData("GLDEBITACCT"), "SAPGLCOSTTYPE", micutil, getExtSystem()));
        }
      } // set cost center flag    
      else
      { // flag to blank for normal
        data.setCurrentDataNull("USERDATA1");
      } // flag to blank for normal

      // This runs after the category is defaulted, so a defaulted SP or SRV line always loses
      // ITEMNUM.
      if (MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("SP")
       || MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("SPEC")
       || MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("SRV"))
      {
        data.setCurrentDataNull("ITEMNUM");
      }
    } // for i

    invSet.close();

  } // setDataOut

  public Values[] mapExternalData(Values messageData) throws MXException, RemoteException
  { // mapExternalData - MoutPOExt

    IfaceLog.enterProc(this, "mapExternalData");

    // Replace the recordType
    {
      Values message = messageData.getValues("PO");
      // RECORDTYPE is fixed to "SAP" under the root tag PO.
      message.getValues("CONTROLAREA").put("RECORDTYPE", "SAP");
    }

    StructureData lpsIn = new StructureData(messageData, true);
    StructureData lpsOut;

    try
    { // try
      // Map data for operationIn to 
      // operationOut
      MapPOOut mapclass = new MapPOOut();
      Values outMap = mapclass.convert(messageData, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem());
      lpsOut = new StructureData(outMap, false);
    } // try
    catch (ServiceException ex)
    { // ServiceException
      throw new IfaceException(this, ex);
    } // ServiceException

    Values vexits[] = new Values[1];
    vexits[0] = super.processData(lpsIn, lpsOut, getExtSystem());

    IfaceLog.returnProc(this, "mapExternalData");
    return vexits;

  } // mapExternalData - MoutPOExt

} // MoutPOExt

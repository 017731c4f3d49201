package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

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
 * Outbound exit for material usage transactions. It rejects zero quantities and items whose
 * storeroom IL10 lacks E or B.
 */
public class MoutISUExt extends SapOutExt
{ // MoutISUExt

  public Values[] setExtValueOut(MicSetRemote outgoingSetID, Values envData, UserInfo userInfo, String extSystemKey) throws MXException, RemoteException {
    return super.setExtValueOut(outgoingSetID, envData, userInfo, extSystemKey);
  }

  public void setDataOut(StructureData data) throws MXException, RemoteException {

    // Only a null or an exact zero quantity is rejected. Negative quantities pass.
    if (data.isCurrentDataNull("QUANTITY") ||
       (data.getCurrentDataAsDouble("QUANTITY") == 0.0))
    { // throw exception
      throw new IfaceException("ifacesap", "invalidOrderQty");
    } // throw exception

    // The item's IL10 at the storeroom must contain E or B

    MboSetRemote invSet = MXServer.getMXServer().getMboSet("INVENTORY", getUserInfo());
    SqlFormat sqlf = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
    sqlf.setObject(1, "INVENTORY", "ITEMNUM", data.getCurrentData("ITEMNUM"));
    sqlf.setObject(2, "INVENTORY", "LOCATION", data.getCurrentData("STORELOC"));
    invSet.setWhere(sqlf.format());
    // The item is looked up at the given storeroom, and only the first matching row is checked.
    // An item without a row there fails like an IL10 without E or B.
    MboRemote mbo = invSet.moveFirst();
    boolean pass = false;
    String exType = mbo == null ? "" : mbo.getString("IL10");
    // The lastIndexOf calls only test whether E or B occurs anywhere in IL10. For example "XB"
    // passes and "C" fails.
    if (exType.lastIndexOf("E") != -1) {
      pass = true;
    }
    else if (exType.lastIndexOf("B") != -1) {
      pass = true;
    }
    else {
      pass = false;
    }
    if (!pass)
    { // throw exception
      // The set is closed on both the reject path and the pass path.
      invSet.close();
      throw new IfaceException("ifacesap", "invalidPurchAcct", new String[] {data.getCurrentData("ITEMNUM")});
    } // throw exception
    invSet.close();

  } // setDataOut


  public Values[] mapExternalData(Values messageData) throws MXException, RemoteException
  { // mapExternalData - MoutISUExt

    IfaceLog.enterProc(this, "mapExternalData");

    // Replace the recordType
    {
      Values message = messageData.getValues("MATUSETRANS");
      // Here RECORDTYPE is the external system name, where the GL, PO and PR exits write "SAP".
      // The root tag MATUSETRANS is fixed.
      message.getValues("CONTROLAREA").put("RECORDTYPE", getExtSystem());
    }

    StructureData lpsIn = new StructureData(messageData, true);
    StructureData lpsOut;

    try
    { // try
      // Map data for operationIn to 
      // operationOut
      MapISUOut mapclass = new MapISUOut();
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
  } // mapExternalData - MoutISUExt

} // MoutISUExt

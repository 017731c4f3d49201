package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.MicUtil;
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
 * Outbound exit for purchase requisitions. It skips MPRU transactions, checks each line, and
 * adjusts CATEGORY, USERDATA1, STORELOC, quantity, unit and ITEMNUM.
 */
public class MoutPRExt extends SapOutExt
{ // MoutPRExt

  public Values[] setExtValueOut(MicSetRemote outgoingSetID, Values envData, UserInfo userInfo, String extSystemKey) throws MXException, RemoteException {
    return super.setExtValueOut(outgoingSetID, envData, userInfo, extSystemKey);
  }

  public void setDataOut(StructureData data) throws MXException, RemoteException {

    // PRNUM is read from the header before the cursor moves to the lines. It is used in the order
    // unit message.
    String prNum = data.getCurrentData("PRNUM");
  
    // PRs with transaction type MPRU are not sent
  
    if ((!data.isCurrentDataNull("UTRANSTYPE"))
     && (data.getCurrentData("UTRANSTYPE").equals("MPRU")))
    {
      throw new IfaceException("iface", "SKIP_TRANSACTION");
    }

    Date propInitCalDate = MXFormat.stringToDate(micutil.getControl(getExtSystem(), "CALSTART"));

    // Get the purchase requisition line items
    Values prlineItems[] = data.getLevelData("PRLINE");
    if (prlineItems == null)
    { // return
      return;
    } // return

    MboRemote mbo = null;
    MboSetRemote invSet = MXServer.getMXServer().getMboSet("INVENTORY", getUserInfo());

    for (int i = 0; i < prlineItems.length; i++)
    { // for i
      data.setMicData(prlineItems[i]);
      mbo = null;

      Date reqdelDate;
      if (data.isCurrentDataNull("REQDELIVERYDATE"))
      { // null, use system date
        reqdelDate = new Date();
        // A missing REQDELIVERYDATE is set to now and written back in the JMIG string form, so the
        // filled date is sent too.
        data.setCurrentData("REQDELIVERYDATE", getDate(reqdelDate));
      } // null, system date
      else
      { // not null
        reqdelDate = data.getCurrentDataAsDate("REQDELIVERYDATE");
      } // not null

      // The date is checked per line, and the message carries both CALSTART and the PRLINENUM.
      if (reqdelDate.before(propInitCalDate))
      { // exception
    	String lineItem = data.getCurrentData("PRLINENUM");	  
    	throw new IfaceException("ifacesap", "invalidRequiredDate", new String[]{micutil.getControl(getExtSystem(), "CALSTART"),lineItem}) ;
      } // exception

      // With no storeroom, the item is looked up by ITEMNUM alone and the first row at any
      // location is used. With a storeroom, both item and location are used.
      if (data.isCurrentDataNull("STORELOC"))
      {
        if (!data.isCurrentDataNull("ITEMNUM"))
        {
          SqlFormat sqlf = new SqlFormat(getUserInfo(), "itemnum = :1");
          sqlf.setObject(1, "INVENTORY", "ITEMNUM", data.getCurrentData("ITEMNUM"));
          invSet.setWhere(sqlf.format());
          // A line that matches no lookup has no inventory row (mbo is reset per line).
          mbo = invSet.moveFirst();
        }
      }
      else
      { // not null
        SqlFormat sqlf = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
        sqlf.setObject(1, "INVENTORY", "ITEMNUM", data.getCurrentData("ITEMNUM"));
        sqlf.setObject(2, "INVENTORY", "LOCATION", data.getCurrentData("STORELOC"));
        invSet.setWhere(sqlf.format());
        mbo = invSet.moveFirst();
      } // not null

      if (data.isCurrentDataNull("ORDERQTY") || data.getCurrentDataAsDouble("ORDERQTY") <= 0)
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidOrderQty");
      } // throw exception

      if (data.isCurrentDataNull("ORDERUNIT"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidOrderUnit", new String[] {"PR: " + prNum});
      } // throw exception

      // Unlike the PO exit, RL3 is required even when STORELOC is given.
      if (data.isCurrentDataNull("RL3"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidMatGroup");
      } // throw exception

      if (data.isCurrentDataNull("RL4"))
      { // throw exception
        invSet.close();
        throw new IfaceException("ifacesap", "invalidPurchGroup");
      } // throw exception

      if (data.isCurrentDataNull("CATEGORY"))
      { // category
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
          // The inventory CATEGORY is converted to its external default here, where the PO exit
          // copies it as stored.
          data.setCurrentData("CATEGORY", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("CATEGORY", mbo.getString("CATEGORY")));
        } // not null
      } // category

      // STK and NS items need an IL10 containing E or B
      if ((MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("STK"))
        || (MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("NS")))
      {
        // The E/B test uses the inventory row currently held in mbo; a line without one fails.
        if (mbo == null || !checkForInventory(data, mbo))
        {
          invSet.close();
          throw new IfaceException("ifacesap", "invalidPurchAcct", new String[] {data.getCurrentData("ITEMNUM")});
        }
      }

      // USERDATA1: F when a work order is referenced, cost type of the GL debit
      // account when no storeroom is given or the item is NS, otherwise blank

      if (!data.isCurrentDataNull("REFWO"))
      { // set flag to issue to WO for all PRs with refwo
        data.setCurrentData("USERDATA1", "F");
      } // set flag to issue to WO for all PRs with refwo
      else if (data.isCurrentDataNull("STORELOC") || MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("NS"))
      { // set cost center flag    
        if (!data.isCurrentDataNull("GLDEBITACCT"))
        {
          data.setCurrentData("USERDATA1", M2SConvExit.getGLComp(data.getCurrentData("GLDEBITACCT"), "SAPGLCOSTTYPE", micutil, getExtSystem()));
        }
        // STORELOC is cleared even when no GL debit account is present, so no storeroom is sent.
        data.setCurrentDataNull("STORELOC");
      } // set cost center flag    
      else
      { // flag to blank for normal
        data.setCurrentDataNull("USERDATA1");
      } // flag to blank for normal
    
      if (MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("CATEGORY", data.getCurrentData("CATEGORY")).equals("STK"))
      { // if qty in PO unit, must convert qty and unit
        if (!data.isCurrentDataNull("CONVERSION"))
        {
          // The quantity is converted into the issue unit. For example, ORDERQTY 2 with CONVERSION
          // 12 gives 24. It has already been checked to be above zero.
          data.setCurrentData("ORDERQTY", data.getCurrentDataAsDouble("ORDERQTY") * data.getCurrentDataAsDouble("CONVERSION"));
        }

        if (mbo != null)
        {
          // The unit is replaced together with the quantity so that the two agree. It stays
          // unchanged when there is no inventory row.
          data.setCurrentData("ORDERUNIT", mbo.getString("ISSUEUNIT"));
        }
      } // if qty in PO unit, must convert qty and unit
    
      // This runs after the category is defaulted, so defaulted SP and SRV lines always lose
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

  /**
   * Returns true when IL10 contains E or B anywhere. For example "EB" and "B" pass and "" fails.
   */
  public boolean checkForInventory(StructureData data, MboRemote mbo) throws MXException, RemoteException
  {
    boolean pass = false;
    String exType = mbo.getString("IL10");
    if (exType.lastIndexOf("E") != -1) {
      pass = true;
    }
    else if (exType.lastIndexOf("B") != -1) {
      pass = true;
    }
    else {
      pass = false;
    }
    return pass;
  }

  public static String getDate(Date date) throws MXException, RemoteException
  { 
    String value = null;
    try
    {
      value = MicUtil.dateToJmigString(date);
    }
    catch(Exception e)
    {
      // Any formatting failure is reported as invalidDate, and the cause is dropped.
      throw new IfaceException("ifacesap", "invalidDate");
    }

    return value;
  }


  public Values[] mapExternalData(Values messageData) throws MXException, RemoteException
  { // mapExternalData - MoutPRExt

    IfaceLog.enterProc(this, "mapExternalData");

    // Replace the recordType
    {
      Values message = messageData.getValues("PR");
      // RECORDTYPE is fixed to "SAP" under the root tag PR.
      message.getValues("CONTROLAREA").put("RECORDTYPE", "SAP");
    }

    StructureData lpsIn = new StructureData(messageData, true);
    StructureData lpsOut;

    try
    { // try
      // Map data for operationIn to 
      // operationOut
      MapPROut mapclass = new MapPROut();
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
  } // mapExternalData - MoutPRExt


} // MoutPRExt

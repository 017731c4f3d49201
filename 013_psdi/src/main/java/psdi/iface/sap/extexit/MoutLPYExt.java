/*
 * Checks and converts outbound labor transaction records for the external system. setDataOut
 * rejects a record whose REGULARHRS is null. mapExternalData stamps the record type under
 * LABTRANS, converts the message with MapLPYOut, and hands the original and mapped structures to
 * processData. setExtValueOut only delegates to the superclass.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MoutLPYExt extends SapOutExt
{ // MoutLPYExt

  public Values[] setExtValueOut(MicSetRemote outgoingSetID, Values envData, UserInfo userInfo, String extSystemKey) throws MXException, RemoteException {
    return super.setExtValueOut(outgoingSetID, envData, userInfo, extSystemKey);
  }

  public void setDataOut(StructureData data) throws MXException, RemoteException {

    // Only a null value fails here, so a record with zero regular hours still passes.
    if (data.isCurrentDataNull("REGULARHRS"))
    {
      throw new IfaceException("ifacesap", "actualHours");
    }
  } // setDataOut


  public Values[] mapExternalData(Values messageData) throws MXException, RemoteException
  { // mapExternalData - MoutLPYExt

    IfaceLog.enterProc(this, "mapExternalData");

    // Replace the recordType
    {
      // RECORDTYPE becomes the external system name, and it is set before lpsIn is built and
      // before the conversion reads the same messageData.
      Values message = messageData.getValues("LABTRANS");
      message.getValues("CONTROLAREA").put("RECORDTYPE", getExtSystem());
    }

    StructureData lpsIn = new StructureData(messageData, true);
    StructureData lpsOut;

    try
    { // try
      // Map data for operationIn to 
      // operationOut
      MapLPYOut mapclass = new MapLPYOut();
      Values outMap = mapclass.convert(messageData, getUserInfo(), MicConstants.sYes, getEventMbo(), getExtSystem());
      lpsOut = new StructureData(outMap, false);
    } // try
    catch (ServiceException ex)
    { // ServiceException
      // The conversion's ServiceException is rethrown as IfaceException to fit the method's
      // declared exceptions.
      throw new IfaceException(this, ex);
    } // ServiceException

    // The single result from processData is returned as a one-element array.
    Values vexits[] = new Values[1];
    vexits[0] = super.processData(lpsIn, lpsOut, getExtSystem());

    IfaceLog.returnProc(this, "mapExternalData");
    return vexits;

  } // mapExternalData - MoutLPYExt

} // MoutLPYExt

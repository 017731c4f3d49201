/*
 * Handles inbound SAP company messages before they are applied. When the message's UTRANSTYPE is
 * XCD, setDataIn deletes every company whose OWNERSYSID matches the message, then throws
 * SKIP_TRANSACTION so the message itself is not applied; any other transaction type has UTRANSTYPE
 * set to null and continues. mapMaximoData hands company data to MapComIn for conversion when the
 * control area names the COMPANIES interface.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class MaxComExt extends SapInExt {
    public MaxComExt()
        {
        }

    public void setExtValueIn(String externalsystemid, String apptouse, Values returnValues, MXTransaction mxTransNew)
        throws MXException, RemoteException
    {
        super.setExtValueIn(externalsystemid,apptouse, returnValues, mxTransNew);
    }


public void setDataIn(StructureData filterData, StructureData data)
    throws MXException, RemoteException{
        // A null UTRANSTYPE returns at once and leaves the data untouched.
        if (data.isCurrentDataNull("UTRANSTYPE"))
            return;
    if (data.getCurrentData("UTRANSTYPE").equals("XCD"))
    {
      MboSetRemote companySet = MXServer.getMXServer().getMboSet(
          "COMPANIES", getUserInfo());
      MboRemote cmpr;
      SqlFormat sql = new SqlFormat(getUserInfo(),
                                    "ownersysid = :1");
      sql.setObject(1, "COMPANIES", "OWNERSYSID",
                    data.getCurrentData("OWNERSYSID"));
      companySet.setMXTransaction(mxTrans);
      companySet.setWhere(sql.format());
      for (int i = 0, limit = companySet.count(); i < limit; i++)
      {
        cmpr = companySet.moveTo(i);
        // APISEQ gets the current time in milliseconds, as a string, before each delete.
        cmpr.setValue("APISEQ", new Long(new Date().getTime()).toString());
        // A failed delete is only logged, so the remaining companies are still processed.
        try
        {
          cmpr.delete();
        } catch (MXException mxe)
        {
          IfaceLog.writeLog(this, "Cannot delete company: " +
                            cmpr.getString("COMPANY") +
                            " an open transaction exits");
        }
      }
      // Thrown after the loop, so the deletions are done before the message is skipped.
      throw new IfaceException("iface",
                               "SKIP_TRANSACTION");
    } else
    {
      data.setCurrentDataNull("UTRANSTYPE");
    }

}

    public Values mapMaximoData(String extSystem, Values messageValuesIn,
                                Values maximoData,
                                String requestType) throws MXException,
            RemoteException
    {
        try
        {
            Values companies=maximoData.getValues("COMPANIES");
            Values controlArea=companies.getValues("CONTROLAREA");

            // Any other INTERFACE value returns maximoData unconverted; a ServiceException from
            // the conversion is rethrown as an IfaceException.
            if (controlArea.getString("INTERFACE").
                equals("COMPANIES"))
            {
                MapComIn com = new MapComIn();
                maximoData = com.convert(messageValuesIn, maximoData, getUserInfo(),
                                         extSystem);
            }
        } catch (ServiceException se)
        {
            throw new IfaceException(this,se);
        }
        return maximoData;
    }

}

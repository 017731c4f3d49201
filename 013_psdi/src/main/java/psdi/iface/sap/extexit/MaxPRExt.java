/*
 * Inbound SAP requisition exit that keeps the SapInExt behaviour for incoming values and converts
 * SAP data with MapPRIn.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

//inbound SAP exit for purchase requisitions
public class MaxPRExt extends SapInExt {
	
    //used to set an overall data value based on parameters.
    public void setExtValueIn(String extSys, String extName, Values extValue, MXTransaction txn)
                                                throws MXException, RemoteException{
        super.setExtValueIn(extSys, extName, extValue, txn);
                                                }

    public MaxPRExt(){
    }
    
    
      
	public Values mapMaximoData(String extSysName, Values sapValues, Values dataValues,String reqType)
												throws MXException, RemoteException {
        IfaceLog.enterProc(this,"mapMaximoData");
         try {
            MapPRIn newPR = new MapPRIn();
            // Unlike the PO and receipt exits, there is no control-area check, so every message is
            // converted.
            dataValues = newPR.convert(sapValues, dataValues, getUserInfo(), extSysName);
            
        } catch (ServiceException se) {
            
            // A ServiceException from the converter is rethrown as an IfaceException, and the
            // returnProc log below is then skipped.
            throw new IfaceException(this,se);
        }
        IfaceLog.returnProc(this,"mapMaximoData");
		return dataValues;
	}
}

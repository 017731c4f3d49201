/*
 * Inbound SAP goods-receipt exit that validates a receipt against its Maximo PO and completes it
 * before it is passed on. setDataIn rejects receipts whose PO is unknown. For known POs it sets
 * cost fields, issue flags and item number, bin, lot and date, and it skips receipts whose
 * EXTERNALREFID already appears in material or service receipt transactions. mapMaximoData
 * converts with MapRCVIn only when the MATRECTRANS control area names the MATRECTRANS interface.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

//inbound SAP exit for goods receipts
public class MaxRCVExt extends SapInExt {
	
    //used to set an overall data value based on parameters.
    public void setExtValueIn(String extSys, String extName, Values extValue, MXTransaction txn)
                                                throws MXException, RemoteException{
        super.setExtValueIn(extSys, extName, extValue, txn);
                                                }
    
    public MaxRCVExt(){
    }
    
    public void setDataIn(StructureData dataObj, StructureData extVals)
                                                throws MXException, RemoteException {
	  
      IfaceLog.enterProc(this,"setDataIn");
      String ponum = extVals.getCurrentData("PONUM");
      MboSetRemote poSet = MXServer.getMXServer().getMboSet("PO",getUserInfo());
      SqlFormat sqlf = new SqlFormat(getUserInfo(), "ponum = :1");
      sqlf.setObject(1,"PO", "PONUM", ponum);
      poSet.setWhere(sqlf.format());
      // A null result means no PO matches, which leads to the invalidPONum branch at the end.
      MboRemote poMbo = poSet.moveFirst();
      if (poMbo != null)  {
          // The S2MConvExit setting decides whether receipt costs are converted here.
          if (S2MConvExit.getGRSetCost())  {
              double dExch = poMbo.getDouble("EXCHANGERATE");
              double dQty  = extVals.getCurrentDataAsDouble("QUANTITY");
              double dCost = extVals.getCurrentDataAsDouble("LINECOST");
              // Both costs are divided by the PO exchange rate. For example, LINECOST 200,
              // EXCHANGERATE 2 and QUANTITY 4 give CURRENCYLINECOST 100 and CURRENCYUNITCOST 25.
              extVals.setCurrentData("CURRENCYLINECOST",dCost / dExch);
              extVals.setCurrentData("CURRENCYUNITCOST",((dCost / dExch) / dQty));
              extVals.setCurrentData("EXT_RCV_COST",MicConstants.sYes);
          }
          else {
              // With the setting off, the currency costs are left as received and only the flag is
              // set.
              extVals.setCurrentData("EXT_RCV_COST",MicConstants.sNo);
          }
          
          //no item but a work order: issue the receipt and clear the store location
          if (extVals.isCurrentDataNull("ITEMNUM") && !extVals.isCurrentDataNull("REFWO")) {
              // This test uses the incoming ITEMNUM, since the PO line's item is copied only
              // afterwards.
              extVals.setCurrentData("ISSUE", MicConstants.sYes);           
              extVals.setCurrentData("TOSTORELOC", "");
          }
          
          //look up the po line to get its item number
          MboSetRemote polineSet = poMbo.getMboSet("POLINE");
          SqlFormat sqlf2 = new SqlFormat(getUserInfo(), "polinenum = :1");
          sqlf2.setObject(1,"POLINE", "POLINENUM", extVals.getCurrentData("POLINENUM"));
          polineSet.setWhere(sqlf2.format());
          if (polineSet.isEmpty())  {
              //po line doesn't match
              extVals.setCurrentData("PONUM","");
              IfaceLog.writeLog(this, "Error in retrieving store location for special items");     
          }
          else {
              MboRemote polineMbo = polineSet.moveFirst();
              // The PO line's item number replaces the one on the receipt.
              extVals.setCurrentData("ITEMNUM",polineMbo.getString("ITEMNUM"));
          }  
          polineSet.close();
          
          poSet.close();

          //if there is a storeloc and item, get the binnum and lotnum
          if (!extVals.isCurrentDataNull("ITEMNUM") && !extVals.isCurrentDataNull("TOSTORELOC"))  {
              //retrieve bin and lot information from inventory table
              MboSetRemote invSet = MXServer.getMXServer().getMboSet("INVBALANCES",getUserInfo());  
              // When the item is stocked in several bins at the location, only the first balance
              // row's bin and lot are used.
              SqlFormat sqlf3 = new SqlFormat(getUserInfo(), "itemnum = :1 and location = :2");
              sqlf3.setObject(1,"INVENTORY", "ITEMNUM", extVals.getCurrentData("ITEMNUM"));
              sqlf3.setObject(2,"INVENTORY", "LOCATION", extVals.getCurrentData("TOSTORELOC"));
              invSet.setWhere(sqlf3.format());
              if (!invSet.isEmpty())  {
                  MboRemote invMbo = invSet.moveFirst();
                  extVals.setCurrentData("TOBIN", invMbo.getString("BINNUM"));
                  extVals.setCurrentData("TOLOT", invMbo.getString("LOTNUM"));
              }
              invSet.close();                   
          }  //exit if item and storeloc
              
          //set a date if the date not entered
          if (extVals.isCurrentDataNull("ACTUALDATE"))  {
              //go to the server clock and get the date, formatted the mic way.
              extVals.setCurrentData("ACTUALDATE", new Long(MXServer.getMXServer().getDate().getTime()).toString());
          }
          
          //check for externalrefid already here
          if (!extVals.isCurrentDataNull("EXTERNALREFID")) {
              // Both material and service receipt transactions are searched, because either kind
              // may already hold this EXTERNALREFID.
              MboSetRemote mtrSet = MXServer.getMXServer().getMboSet("MATRECTRANS",getUserInfo());
              MboSetRemote strSet = MXServer.getMXServer().getMboSet("SERVRECTRANS",getUserInfo());  
              SqlFormat mtrSQL = new SqlFormat(getUserInfo(), "externalrefid = :1");
              SqlFormat strSQL = new SqlFormat(getUserInfo(), "externalrefid = :1");
              mtrSQL.setObject(1,"MATRECTRANS", "EXTERNALREFID", extVals.getCurrentData("EXTERNALREFID"));
              strSQL.setObject(1,"SERVRECTRANS", "EXTERNALREFID", extVals.getCurrentData("EXTERNALREFID"));
                mtrSet.setWhere(mtrSQL.format());
                strSet.setWhere(strSQL.format());
                // A match in either set skips the receipt. Both sets are closed before the throw,
                // since the throw bypasses the closes below.
                if (!mtrSet.isEmpty() || !strSet.isEmpty())  {
                    mtrSet.close();
                    strSet.close();
                    IfaceLog.writeLog(this, "Transaction already performed for this receipt because EXTERNALREFID is matched");
                    throw new IfaceException("iface","SKIP_TRANSACTION");                    
                }
                //close these sets
                mtrSet.close();
                strSet.close();
            }           
      }
      //skip item since po is invalid
      else {
          poSet.close();
          // An unknown PO aborts the receipt with invalidPONum after its set is closed.
          throw new IfaceException("ifacesap","invalidPONum");
      }  
	  // Reached only on normal completion; thrown exceptions skip this log.
	  IfaceLog.returnProc(this,"setDataIn");
    }

    
	public Values mapMaximoData(String extSysName, Values sapValues, Values dataValues,String reqType)
												throws MXException, RemoteException {
		IfaceLog.enterProc(this,"mapMaximoData");
         try {
            // Other interfaces on the receipt pass through unconverted.
            if(dataValues.getValues("MATRECTRANS").getValues("CONTROLAREA").getString("INTERFACE").equals("MATRECTRANS")){
                MapRCVIn newRCV = new MapRCVIn();
                dataValues = newRCV.convert(sapValues, dataValues, getUserInfo(), extSysName);
            }  //clause to filter out other changes on the receipt.            
        } catch (ServiceException se) {
            // Converter failures surface as an IfaceException, which skips the returnProc log.
            throw new IfaceException(this,se);
        }
        IfaceLog.returnProc(this,"mapMaximoData");
		return dataValues;
	}
    
}

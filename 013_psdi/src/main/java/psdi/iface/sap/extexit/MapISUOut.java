package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Title:        ISUOUT
 * Description:  Map MXControl to API for ISU
 *
 */  
    public class MapISUOut extends SAPData
    {

/** <code>convert</code> converts the MXControl incoming data into SAP FI
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureIn, UserInfo,sysId,mbo,domain
	 * @return Values object converted into FI APIs of SAP
	 * @throws MXException,ServiceException,RemoteException
	 */

   public Values convert(Values sInValues, UserInfo ui, String sysid, MboRemote mbo, String domain) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this,"convert");

        // Call the parent class to setup up other globals
        super.convert(sInValues, ui, sysid, mbo);

        Values odbOut = new Values();


        StructureData mstruc = new StructureData(sInValues, true);

        // Call the routine to create the control area for the outgoing values
        odbOut.put("ControlArea", buildControlArea(mstruc,domain));

        odbOut.put("DataArea", buildDataArea(mstruc,domain));

        IfaceLog.returnProc(this,"convert");

        return odbOut;
    }

    /**
	 * <code>buildDataArea</code> converts the MXControl incoming data into SAP data
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureData, component
	 * @throws MXException,ServiceException,RemoteException
	 */

    private Values buildDataArea(StructureData mstruc, String sysid) throws ServiceException, MXException, RemoteException
    {
        Values outDataArea = new Values();

        // Create the header values for the data area
        outDataArea.put("Header", buildHdr(mstruc,sysid));

        return outDataArea;
    }

      /**
	 * <code>buildHdr</code> converts the MXControl incoming data into SAP header data.
	 * @param  StructureData, component
	 * @return Values object with header data converted into FI api of SAP
	 * @throws MXException,ServiceException,RemoteException
	 */

     private Values buildHdr(StructureData mstruc, String sysid) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this,"buildHdr");

        Values outHdr = new Values();

		// Get the transaction quantity
        String quantity = mstruc.getCurrentData("QUANTITY");
		// The sign of dQuantity and whether REFWO is null choose MBWART below. Without a work
		// order, positive gives 201 and negative 202; with one, 261 and 262.
		double dQuantity = mstruc.getCurrentDataAsDouble("QUANTITY");

        String stransType = mstruc.getCurrentData("UTRANSTYPE");
        outHdr.put("MIDENT", stransType);

        String transDate = mstruc.getCurrentData("TRANSDATE");

        String sapDate = M2SConvExit.getSAPDate(transDate, "yyyyMMdd");
        outHdr.put("MBLDAT", sapDate);

        String actualDate = mstruc.getCurrentData("ACTUALDATE");

        sapDate = M2SConvExit.getSAPDate(actualDate, "yyyyMMdd");
        outHdr.put("MBUDAT", sapDate);

        // The plant comes from the parent object, not from the structure.
        outHdr.put("MWERKS", plant);

        String storeLoc = mstruc.getCurrentData("STORELOC");
        outHdr.put("MLGORT", storeLoc);

		// Get the movement type; a zero quantity sets none
        String movementType = null;

		// Dealing with a transaction without a work order
		if(mstruc.isCurrentDataNull("REFWO"))
		{
			// Dealing with a negative quantity
			if(dQuantity < 0)
			{
				{movementType = "202";}
			}

			// Dealing with a positive quantity
			if(dQuantity > 0)
			{
				{movementType = "201";}
			}
		}
		else
		{
			// Dealing with a negative quantity
			if(dQuantity < 0)
			{
				{movementType = "262";}
			}

			// Dealing with a positive quantity
			if(dQuantity > 0)
			{
				{movementType = "261";}
			}
                }

       
        // A zero quantity leaves movementType null, so MBWART is omitted rather than sent empty.
        if (movementType != null)
            outHdr.put("MBWART", movementType);

        String glDebitContent = mstruc.getCurrentData("GLDEBITACCT");

        // Only the debit account's cost object is sent; the credit account is not read.
        String objnumGL = M2SConvExit.getGLComp(glDebitContent,"SAPGLCOSTOBJ",micutil,sysid);

        outHdr.put("MKOSTL", objnumGL);



        String itemnumber = mstruc.getCurrentData("ITEMNUM");
        outHdr.put("MMATNR", itemnumber);

		// The quantity string is sent as stored, sign included, even though the sign already chose
		// the movement type.
		outHdr.put("MERFMG", quantity);

        IfaceLog.returnProc(this,"buildHdr");

        return outHdr;
    }


}

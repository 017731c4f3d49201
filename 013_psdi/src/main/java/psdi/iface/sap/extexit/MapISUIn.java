package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.util.IfaceLog;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Title:        ISU
 * Description:  ISU IN
 *
 */

public class MapISUIn extends SAPData
{
	private Values dataArea;
	private Values header;


    /**
	 * <code>convert</code> converts the incoming SAP data into MXControl
	 * Control and Data.
	 * @param  input Values, Values struc, UserInfo,sysId
	 * @return Values object with the Maximo structure
	 * @throws MXException,ServiceException,RemoteException
	 */
    public Values convert(Values input, Values response, UserInfo userInfo,String sysid) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this,"convert");

        // Call the parent class
        super.convert(input, response, userInfo);

        // Get the DataArea from the request
        dataArea = input.getValues("DataArea");
        // These checks raise ServiceException with plain text rather than an IfaceException
        // message key.
        if (dataArea == null)
            throw new ServiceException("No Data Area found");

        // Get the header from the Dataarea
        header = dataArea.getValues("Header");
        if (header == null)
            throw new ServiceException("No ITEM Header found");

        // Create the XML Control data
        createControlArea(response, input,sysid);

        // Create the header data
        createHeaderData(response, input, sysid);

        return this.getData().getStructure();
    }


    /**
	 * <code>createHeaderData</code> sets the iRequest Header data to the corresponding 
	 * Maximo fields to be used by Mapic.
	 * @param  response Values, request values, sysId
	 * @throws ServiceException,MXException,RemoteException
	 */
    public void createHeaderData(Values response, Values request,String sysid) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this,"createHeaderData");

        super.createHeaderData(response);

        // Set the XML Header values
        struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
        // EXTERNALREFID has the form MBLNR-MJAHR-ZEILE.
        struc.setCurrentData("EXTERNALREFID", header.getString("MBLNR")+"-"+header.getString("MJAHR")+"-"+header.getString("ZEILE"));
        // TRANSDATE is taken from BUDAT, while ACTUALDATE below is taken from BLDAT.
        struc.setCurrentData("TRANSDATE", S2MConvExit.getMAXDate(header.getString("BUDAT")));
        struc.setCurrentData("USERDATA1",header.getString("BWART"));

        struc.setCurrentData("ITEMNUM",S2MConvExit.removeLeadingZero(header.getString("MATNR")));
        struc.setCurrentData("STORELOC",header.getString("LGORT"));
        // QUANTITY is taken from MENGE, but the unit cost below is derived from ERFMG.
        struc.setCurrentData("QUANTITY",header.getString("MENGE"));
        struc.setCurrentData("RECEIVEDUNIT",header.getString("ERFME"));

        struc.setCurrentData("LINECOST",header.getString("DMBTR"));

        // Unit cost and actual cost receive the same value computed from DMBTR and ERFMG.
        struc.setCurrentData("UNITCOST",S2MConvExit.calcConversionFactorRate(header.getString("DMBTR"),header.getString("ERFMG")));
        struc.setCurrentData("ACTUALCOST",S2MConvExit.calcConversionFactorRate(header.getString("DMBTR"),header.getString("ERFMG")));

        struc.setCurrentData("ISSUETO",header.getString("WEMPF"));
       


        struc.setCurrentData("REQUESTNUM", header.getString("SGTXT"));

		String date = header.getString("BLDAT");

        date = S2MConvExit.getMAXDate(date);
			
		struc.setCurrentData("ACTUALDATE", date);

		struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(header.getString("AUFNR"), micutil, sysid));

		struc.setCurrentData("CHANGEBY", header.getString("SENDER"));

		struc.setCurrentData("ENTERBY", header.getString("SENDER"));

		// The factor is fixed at 1; RECEIVEDUNIT is passed through with no conversion lookup.
		struc.setCurrentData("CONVERSION","1");



		// The one system id becomes the source, owner and sender.
		struc.setCurrentData("SOURCESYSID", sysid);
		struc.setCurrentData("OWNERSYSID", sysid);
		struc.setCurrentData("SENDERSYSID", sysid);

		// The sequence is the current time in milliseconds; 1000 ms after the epoch gives "1000".
		// Two messages in the same millisecond get the same value.
		struc.setCurrentData("APISEQ", new Long(new Date().getTime()).toString());

		struc.setCurrentData("IMPORTTIMESTAMP", new Date());

        IfaceLog.returnProc(this,"createHeaderData");
    }


}

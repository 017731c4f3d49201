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
 * Title:        MapGLOut
 * Description:  Map a GLCredit & MapGLDebit to an api xml to send out to SAP
 *
 */
public class MapGLOut extends SAPData
{

	/**
	 * <code>convert</code> converts the MXControl incoming data into SAP data
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureIn, UserInfo,sysId,mbo,domain
	 * @return Values object converted into FI APIs of SAP
	 * @throws MXException,ServiceException,RemoteException
	 */
	public Values convert(Values StructureIn, UserInfo userInfo, String sysId, MboRemote mbo, String domain) throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "convert");

		// Call the parent class for control area
		super.convert(StructureIn,userInfo,sysId, mbo);

		Values apiData = new Values();

		StructureData mstruc = new StructureData(StructureIn, true);

		apiData.put("ControlArea", buildControlArea(mstruc,domain));

		apiData.put("DataArea", buildDataArea(mstruc , domain));



		IfaceLog.returnProc(this, "convert");

		return apiData;
	}

	/**
	 * <code>buildDataArea</code> converts the MXControl incoming data into SAP data
	 * Control and Data. These will be formated into a control and data area to used by SAP.
	 * @param  StructureData, component
	 * @return Values object converted into FI APIs of SAP
	 */
	private Values buildDataArea(StructureData mstruc, String sysid) throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "buildDataArea");

		Values dataArea = new Values();

		//Create the Header Data
		dataArea.put("Header", buildHdr(mstruc,sysid));

		IfaceLog.returnProc(this, "BuildDataArea");

		return dataArea;
	}


	/**
	 * <code>buildHdr</code>converts the  data into SAP FI header data to be send out.
	 * @param  StructureData
	 * @return Values object with header data converted into FI api of SAP
	 */
	private Values buildHdr(StructureData mstruc, String sysid) throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "buildHdr");

		Values header = new Values();

        // Each GL account is split into two components named by the SAPGLCOSTOBJ and
        // SAPGLORDERTYPE controls. The debit parts fill the unsuffixed fields and the credit parts
        // fill the fields ending in 1.
        String oblgaComp = M2SConvExit.getGLComp(mstruc.getCurrentData("GLDEBITACCT"),"SAPGLCOSTOBJ",micutil,sysid);
        String acctComp = M2SConvExit.getGLComp(mstruc.getCurrentData("GLDEBITACCT"),"SAPGLORDERTYPE",micutil,sysid);

        String oblgaComp1 = M2SConvExit.getGLComp(mstruc.getCurrentData("GLCREDITACCT"),"SAPGLCOSTOBJ",micutil,sysid);
        String acctComp1 = M2SConvExit.getGLComp(mstruc.getCurrentData("GLCREDITACCT"),"SAPGLORDERTYPE",micutil,sysid);

		String invoiceamt;
		// Receipt transactions carry their amount in LOADEDCOST and all others in LINECOST. The
		// one amount is sent as both MWRBTR and MWRBTR1.
		if(super.interfaceName.equals("SERVRECTRANS") || super.interfaceName.equals("MATRECTRANS"))
			invoiceamt = mstruc.getCurrentData("LOADEDCOST");
		else
			invoiceamt = mstruc.getCurrentData("LINECOST");

		String transtype = mstruc.getCurrentData("UTRANSTYPE");
		header.put("MIDENT", transtype);

		header.put("MBUKRS", companyCode);

		// MBLDAT comes from TRANSDATE and MBUDAT from STATUSDATE, both formatted as yyyyMMdd.
		String transDate = M2SConvExit.getSAPDate(mstruc.getCurrentData("TRANSDATE"),"yyyyMMdd");
		header.put("MBLDAT", transDate);

		String statusDate = M2SConvExit.getSAPDate(mstruc.getCurrentData("STATUSDATE"),"yyyyMMdd");
		header.put("MBUDAT", statusDate);

		String currencycode = mstruc.getCurrentData("CURRENCYCODE");
		header.put("MWAERS", currencycode);

		header.put("MNEWKO", acctComp);

		header.put("MWRBTR", invoiceamt);

		header.put("MKOSTL", oblgaComp);

		String vendor = mstruc.getCurrentData("VENDOR");
		header.put("MLIFNR", vendor);

		header.put("MWRBTR1", invoiceamt);

		header.put("MKOSTL1", oblgaComp1);

		header.put("MNEWKO1", acctComp1);

		// The tax code is fixed; no tax field of the structure is read.
		header.put("MMWSKZ","V0");

		IfaceLog.returnProc(this, "buildHdr");

		return header;
	}


}

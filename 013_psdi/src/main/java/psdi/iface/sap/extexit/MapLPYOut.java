/*
 * Builds an outbound SAP message from one MIC structure record: a ControlArea plus a DataArea that
 * holds a single Header and no line items. convert wraps the incoming Values in a StructureData
 * and hands it to buildControlArea and buildDataArea. buildHdr reads the transaction type, two
 * dates, the GL credit account, regular hours and the work order with the debit account from the
 * current record. It converts each of these into SAP field format through M2SConvExit.
 */
package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MapLPYOut extends SAPData
{

	public Values convert(	Values v, 
				UserInfo info, 
				String mo, 
				MboRemote mbo, 
				String extSystem)
	throws ServiceException, MXException, RemoteException
	{
        	IfaceLog.enterProc(this,"convert");

		// companyCode and micutil, used in buildHdr, are not assigned in this class.
		super.convert(v, info, mo, mbo);
		Values vo = new Values();

		// Both areas are built from this one wrapper, and extSystem is passed through to the GL and work
		// order lookups.
		StructureData data = new StructureData(v, true);

		vo.put("ControlArea", buildControlArea(data, extSystem));
		vo.put("DataArea", buildDataArea(data, extSystem));
        	IfaceLog.returnProc(this,"convert");
		return vo;
	}

/* -------------------------------------------------------------------------
	Data area mapper
*/
	private Values buildDataArea(StructureData d, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"buildDataArea");
		Values da = new Values();
		da.put("Header", buildHdr(d, extSystem));
       		IfaceLog.returnProc(this,"buildDataArea");
		return da;
	}
	private Values buildHdr(StructureData d, String extSystem)
	throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this,"buildHdr");
		Values vo = new Values();
		vo.put("MIDENT", d.getCurrentData("UTRANSTYPE"));		
		vo.put("MBUKRS", companyCode);
		// MBLDAT comes from TRANSDATE and MBUDAT from ENTERDATE, both rendered with the pattern
		// yyyyMMdd.
		vo.put("MBLDAT", M2SConvExit.getSAPDate(d.getCurrentData("TRANSDATE"), "yyyyMMdd"));		
		vo.put("MBUDAT", M2SConvExit.getSAPDate(d.getCurrentData("ENTERDATE"), "yyyyMMdd"));		
		// The same GL credit account is read twice, once for the SAPGLCOSTOBJ component and once
		// for the SAPGLORDERTYPE component.
		vo.put("MSKOST", M2SConvExit.getGLComp(d.getCurrentData("GLCREDITACCT"),"SAPGLCOSTOBJ",micutil,extSystem));
		vo.put("MLSTAR", M2SConvExit.getGLComp(d.getCurrentData("GLCREDITACCT"),"SAPGLORDERTYPE",micutil,extSystem));
		// In DecimalFormat notation this pattern allows up to three decimals and writes negatives
		// with a trailing minus, so -2.5 would appear as 2.5- and 2.5 as 2.5.
		vo.put("MLVBSU", M2SConvExit.formatToSAP(d.getCurrentData("REGULARHRS"),"#.###;#.###-"));
		// The SAP order number is derived from REFWO, with GLDEBITACCT passed as a second input.
		vo.put("MEAUFN", M2SConvExit.getWonumOut(d.getCurrentData("REFWO"),d.getCurrentData("GLDEBITACCT"),micutil,extSystem));
		IfaceLog.returnProc(this,"buildHdr");
		return vo;
	}

}

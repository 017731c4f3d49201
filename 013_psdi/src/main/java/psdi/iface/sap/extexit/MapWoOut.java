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
 * This class maps outbound work order messages to an SAP IDOC.
 * 
 */
public class MapWoOut extends SAPData {

	/**
	 * Converts a Maximo work order message to a SAP IDOC Data Area Values Object.
	 * The iflib methods in the compute phase of the pipeline have previously
	 * converted the Maximo message data to Values object.
	 * 
	 * 
	 * @param inData the Maximo work order data as a values object
	 * @param userinfo the userinfo object for the user
	 * @param msgId the message id
	 * @param message the message object
	 * @param segmentName the name of the segment that contains the data - for string tokenizer
	 * @return Values object containing mapped work order data
	 * 
	 * @throws java.rmi.RemoteException
	 * @throws ServiceException
	 * @throws MXException
	 */
	public Values convert(Values inData, UserInfo userinfo, String msgId, MboRemote message, String segmentName) throws ServiceException, MXException,
			RemoteException {

		IfaceLog.enterProc(this, "convert");
		super.convert(inData, userinfo, msgId, message);

		Values outData = new Values(); // Final Values object to use.
		StructureData requestData = new StructureData(inData, true);

		// The base control area is used without changes.
		outData.put("ControlArea", super.buildControlArea(requestData, segmentName));
		outData.put("DataArea", buildDataArea(requestData, segmentName));

		IfaceLog.returnProc(this, "convert");

		return outData;
	}

	/**
	 * Maps the <DataArea> data.
	 * 
	 * 
	 * 
	 * @returns a values object having key = 'Header' and the header data as the value
	 */
	private Values buildDataArea(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {

		IfaceLog.enterProc(this, "buildDataArea");

		Values outData = new Values();
		outData.put("Header", buildHdr(struc, segmentName));

		IfaceLog.returnProc(this, "buildDataArea");

		return outData;
	}

	/**
	 * Maps the work order header data.
	 * 
	 * 
	 * 
	 * @returns Values containing the work order header data.
	 */
	private Values buildHdr(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "buildHdr");

		Values workOrder = new Values();

		// Truncate the long wo description field into multiple 72 char columns
		String wOLongDesc = struc.getCurrentData("WOLONGDESC");
		// The long description is split into at most ten 72-character pieces for MTEXT1 to
		// MTEXT10. The code reads lines[0] through lines[9], so the returned array needs at least
		// ten entries.
		String[] lines = M2SConvExit.formatLines(wOLongDesc, 72, 10);

		// The GL account is read once. It feeds the order number and every GL component lookup
		// below.
		String glAccount = struc.getCurrentData("GLACCOUNT");
		
		workOrder.put("MIDENT", struc.getCurrentData("UTRANSTYPE"));
		workOrder.put("MAUFNR", M2SConvExit.getWonumOut(struc.getCurrentData("WONUM"), glAccount, micutil, segmentName));
		workOrder.put("MKTEXT", struc.getCurrentData("DESCRIPTION"));
		// Order type, cost object and cost type each come from the GL component named by that
		// control. The SAPGLCOSTOBJ value is sent in MKOSTL, MANLN1, MINOR and MEMPGE.
		workOrder.put("MAUART", M2SConvExit.getGLComp(glAccount, "SAPGLORDERTYPE", micutil, segmentName));
		// The status is translated through SAPConvert.getSupply using the STATUS list.
		workOrder.put("MASTNR", SAPConvert.getSupply(struc.getCurrentData("STATUS"), "STATUS"));
		workOrder.put("MKOSTL", M2SConvExit.getGLComp(glAccount, "SAPGLCOSTOBJ", micutil, segmentName));
		workOrder.put("MANLN1", M2SConvExit.getGLComp(glAccount, "SAPGLCOSTOBJ", micutil, segmentName));
		workOrder.put("MINOR", M2SConvExit.getGLComp(glAccount, "SAPGLCOSTOBJ", micutil, segmentName));
		// Company code and plant come from inherited fields, not from the message.
		workOrder.put("MBUKRS", this.companyCode);
		workOrder.put("MWERKS", this.plant);
		workOrder.put("MTEXT1", lines[0]);
		workOrder.put("MTEXT2", lines[1]);
		workOrder.put("MTEXT3", lines[2]);
		workOrder.put("MTEXT4", lines[3]);
		workOrder.put("MTEXT5", lines[4]);
		workOrder.put("MTEXT6", lines[5]);
		workOrder.put("MTEXT7", lines[6]);
		workOrder.put("MTEXT8", lines[7]);
		workOrder.put("MTEXT9", lines[8]);
		workOrder.put("MTEXT10", lines[9]);
		workOrder.put("MFLAG", M2SConvExit.getGLComp(glAccount, "SAPGLCOSTTYPE", micutil, segmentName));
		workOrder.put("MEMPGE", M2SConvExit.getGLComp(glAccount, "SAPGLCOSTOBJ", micutil, segmentName));

		IfaceLog.returnProc(this, "buildHdr");

		return workOrder;
	}
}

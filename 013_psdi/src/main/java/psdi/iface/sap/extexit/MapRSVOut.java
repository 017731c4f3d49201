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
 * This class maps outbound reservation messages to an SAP IDOC.
 * 
 */
public class MapRSVOut extends SAPData {

	/**
	 * Converts a Maximo RSV message to a SAP IDOC Data Area Values Object.
	 * The iflib methods in the compute phase of the pipeline have previously
	 * converted the Maximo message data to Values object.
	 * 
	 * 
	 * @param inData the Maximo reservation data as a values object
	 * @param userinfo the userinfo object for the user
	 * @param msgId the message id
	 * @param message the message object
	 * @param segmentName the name of the segment that contains the data - for string tokenizer
	 * @return Values object containing mapped reservation data
	 * 
	 * @throws java.rmi.RemoteException
	 * @throws ServiceException
	 * @throws MXException
	 */
	public Values convert(Values inData, UserInfo userinfo, String msgId, MboRemote message, String segmentName) throws ServiceException, MXException, RemoteException {

		IfaceLog.enterProc(this, "convert");
		// This must run before the build steps, because buildHdr reads the inherited plant and
		// micutil fields.
		super.convert(inData, userinfo, msgId, message);

		Values outData = new Values(); // Final Values object to use.
		StructureData requestData = new StructureData(inData, true);

		// The base control area is used as is. Unlike the receipt mapping, UTRANSTYPE is not
		// overridden here.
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
	 * @returns Values containing the <DataArea> data.
	 */
	private Values buildDataArea(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {

		IfaceLog.enterProc(this, "buildDataArea");

		Values dataArea = new Values();
		dataArea.put("Header", buildHdr(struc, segmentName));

		IfaceLog.returnProc(this, "buildDataArea");

		return dataArea;
	}

	/**
	 * Maps the reservation header data.
	 * 
	 * 
	 * 
	 * @returns Values containing the reservation header data.
	 */
	private Values buildHdr(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "buildHdr");

		Values resv = new Values();

		// MIDENT carries the incoming UTRANSTYPE unchanged.
		resv.put("MIDENT", struc.getCurrentData("UTRANSTYPE"));
		resv.put("MRSDAT", M2SConvExit.getSAPDate(struc.getCurrentData("REQUIREDDATE"), "yyyyMMdd"));
		// Movement type 261 and MXWAOK "X" are constants. Every reservation is sent with them,
		// whatever the input.
		resv.put("MBWART", "261");
		resv.put("MWERKS", plant);

		// The order number depends on both WONUM and GLACCOUNT, so changing the GL account can
		// change MAUFNR.
		String wonum = M2SConvExit.getWonumOut(struc.getCurrentData("WONUM"), struc.getCurrentData("GLACCOUNT"), micutil, segmentName);
		resv.put("MAUFNR", wonum);

		resv.put("MMATNR", struc.getCurrentData("ITEMNUM"));
		// In DecimalFormat pattern terms this allows at most three decimals and puts the minus
		// sign after the number. For example, -2.5 is sent as "2.5-".
		resv.put("MERFMG", M2SConvExit.formatToSAP(struc.getCurrentData("RESERVEDQTY"), "#.###;#.###-"));
		resv.put("MLGORT", struc.getCurrentData("LOCATION"));
		resv.put("MXWAOK", "X");

		// The request number is carried in the MSGTEXT field.
		resv.put("MSGTEXT", struc.getCurrentData("REQUESTNUM"));

		IfaceLog.returnProc(this, "buildHdr");

		return resv;
	}
}

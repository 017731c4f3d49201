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
 * This class maps a outbound purchase receipt messages to an SAP IDOC.
 * 
 */
public class MapRCVOut extends SAPData {

	/**
	 * Holds the control area built by the most recent buildControlArea call. Each call replaces
	 * it.
	 */
	Values controlArea;
	/**
	 * Converts a Maximo RCV message to a SAP IDOC Data Area Values Object.
	 * The iflib methods in the compute phase of the pipeline have previously
	 * converted the Maximo message data to Values object.
	 * 
	 * 
	 * @param inData the Maximo receipt data as a values object
	 * @param userinfo the userinfo object for the user
	 * @param msgId the message id
	 * @param message the message object
	 * @param segmentName the name of the segment that contains the data - for string tokenizer
	 * @return Values object containing mapped receipt data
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

		outData.put("ControlArea", buildControlArea(requestData, segmentName));
		outData.put("DataArea", buildDataArea(requestData, segmentName));

		IfaceLog.returnProc(this, "convert");

		return outData;
	}

	/**
	 * Maps the <ControlArea> data.
	 * 
	 * 
	 * 
	 * @returns Values containing the <ControlArea> data.
	 */
	public Values buildControlArea(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {

		IfaceLog.enterProc(this, "buildControlArea");

		// The base control area is built first. UTRANSTYPE is then overwritten with MRCV so it
		// matches the MIDENT value sent in the header.
		controlArea = super.buildControlArea(struc, segmentName);
		controlArea.put("UTRANSTYPE", "MRCV");

		IfaceLog.returnProc(this, "buildControlArea");

		return controlArea;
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
	 * Maps the receipt header data.
	 * 
	 * 
	 * 
	 * @returns Values containing the receipt header data.
	 */
	private Values buildHdr(StructureData struc, String segmentName) throws ServiceException, MXException, RemoteException {
		IfaceLog.enterProc(this, "buildHdr");

		Values recvDoc = new Values();

		recvDoc.put("MIDENT", "MRCV");
		recvDoc.put("MWERKS", plant);
		// Both dates are sent as eight digits: year, month, then day. MBLDAT comes from TRANSDATE
		// and MBUDAT comes from ACTUALDATE.
		recvDoc.put("MBLDAT", M2SConvExit.getSAPDate(struc.getCurrentData("TRANSDATE"), "yyyyMMdd"));
		recvDoc.put("MBUDAT", M2SConvExit.getSAPDate(struc.getCurrentData("ACTUALDATE"), "yyyyMMdd"));
		// The PO number goes through getPOOut with the segment name before it is sent. The PO line
		// number is passed through unchanged.
		recvDoc.put("MEBELN", M2SConvExit.getPOOut(struc.getCurrentData("PONUM"), micutil, segmentName));
		recvDoc.put("MEBELP", struc.getCurrentData("POLINENUM"));
		recvDoc.put("MLGORT", struc.getCurrentData("TOSTORELOC"));
		// RCVPOS maps to movement type 101 and RCVNEG maps to 102. Any other UTRANSTYPE leaves
		// MBWART out of the header entirely.
		if(struc.getCurrentData("UTRANSTYPE").equals("RCVPOS"))
			recvDoc.put("MBWART", "101");
		else if(struc.getCurrentData("UTRANSTYPE").equals("RCVNEG"))
			recvDoc.put("MBWART", "102");

		// detail
		recvDoc.put("MERFMG", M2SConvExit.formatToSAP(struc.getCurrentData("QUANTITY"), "#.###;#.###-"));
		recvDoc.put("MERFME", struc.getCurrentData("RECEIVEDUNIT"));

		IfaceLog.returnProc(this, "buildHdr");

		return recvDoc;
	}

}

// Stand-in for the asset-management server's base of inbound message mappers: convert puts a structure
// (StructureData, field struc) on the message skeleton {ROOT: {CONTROLAREA: {INTERFACE, ...}}} that the
// server passes, with a DATAAREA whose HEADER is the current record; the create* methods add its parts.
// Outbound mappers read the message themselves: their convert keeps only the user.
package psdi.iface.migexits;

import com.wm.util.Values;
import java.rmi.RemoteException;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class IRData {

	protected StructureData struc;
	private UserInfo userInfo;

	public void convert(Values in, Values skeleton, UserInfo userInfo) throws MXException, RemoteException {
		this.userInfo = userInfo;
		Values root = (Values) skeleton.valueAt(0);
		if (root.getValues("DATAAREA") == null) {
			root.put("DATAAREA", new Values());
		}
		if (root.getValues("DATAAREA").getValues("HEADER") == null) {
			root.getValues("DATAAREA").put("HEADER", new Values());
		}
		struc = new StructureData(skeleton, false);
	}

	public void convert(Values message, UserInfo userInfo, String mapping, MboRemote eventMbo) throws MXException, RemoteException {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public StructureData getData() {
		return struc;
	}

	/** The control area takes the transaction type of the current record. */
	public void createControlArea(Values skeleton) throws MXException, RemoteException {
		Values root = (Values) skeleton.valueAt(0);
		if (root.getValues("CONTROLAREA") == null) {
			root.put("CONTROLAREA", new Values());
		}
		root.getValues("CONTROLAREA").put("UTRANSTYPE", struc.getCurrentData("UTRANSTYPE"));
	}

	/** The header becomes the current record. */
	public void createHeaderData(Values skeleton) throws MXException, RemoteException {
		struc.setMicData(((Values) skeleton.valueAt(0)).getValues("DATAAREA").getValues("HEADER"));
	}

	/** n new records of the level under the data area. */
	public void createLineData(Values skeleton, String level, int n) throws MXException, RemoteException {
		((Values) skeleton.valueAt(0)).getValues("DATAAREA").put(level, records(n));
	}

	/** n new records of the child level under the record of the parent level. */
	public void createNextLineData(Values record, int parent, String parentLevel, String level, int n)
		throws MXException, RemoteException {
		record.put(level, records(n));
	}

	private static Values[] records(int n) {
		Values[] records = new Values[n];
		for (int i = 0; i < n; i++) {
			records[i] = new Values();
		}
		return records;
	}
}

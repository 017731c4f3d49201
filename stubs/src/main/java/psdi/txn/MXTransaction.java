// Stand-in for the asset-management server's transaction: the object sets that joined it, saved together
// when the server saves the transaction, and the flags put on it.
package psdi.txn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import psdi.mbo.MboSetRemote;
import java.rmi.RemoteException;
import psdi.util.MXException;

public class MXTransaction {

	private final List<MboSetRemote> sets = new ArrayList<MboSetRemote>();
	private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

	public void add(MboSetRemote set) {
		if (!sets.contains(set)) {
			sets.add(set);
		}
	}

	public void put(String name, boolean value) {
		flags.put(name, value);
	}

	public void save() throws MXException, RemoteException {
		for (MboSetRemote set : sets) {
			set.save();
		}
	}
}

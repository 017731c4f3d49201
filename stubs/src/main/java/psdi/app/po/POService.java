// Stand-in for the asset-management server's purchase order service: a receipt is a new MATRECTRANS object
// for the PO line, in the set given or a new one, saved by the caller.
package psdi.app.po;

import java.rmi.RemoteException;
import psdi.app.inventory.MatRecTransSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class POService implements POServiceRemote {

	public MboRemote createReceipt(UserInfo userInfo, MatRecTransSetRemote receipts, String ponum, int polinenum, String siteid)
		throws MXException, RemoteException {
		MboSetRemote set = receipts != null ? receipts : MXServer.getMXServer().getMboSet("MATRECTRANS", userInfo);
		MboRemote receipt = set.add();
		receipt.setValue("PONUM", ponum);
		receipt.setValue("POLINENUM", Integer.toString(polinenum));
		return receipt;
	}
}

// Stand-in for the asset-management server's purchase order service.
package psdi.app.po;

import java.rmi.RemoteException;
import psdi.app.inventory.MatRecTransSetRemote;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public interface POServiceRemote {

	MboRemote createReceipt(UserInfo userInfo, MatRecTransSetRemote receipts, String ponum, int polinenum, String siteid)
		throws MXException, RemoteException;
}

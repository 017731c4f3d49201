// Stand-in for the asset-management server's access to the current object of a set.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.util.MXException;

public interface MboAccessInterface {

	void setValue(String attribute, String value) throws MXException, RemoteException;
}

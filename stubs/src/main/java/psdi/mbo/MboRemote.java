// Stand-in for the asset-management server's business object: one row of a table.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.util.MXException;

/**
 * Declares only some of the server's business-object methods; the real interface also has
 * getBoolean, getDate and many more.
 */
public interface MboRemote {

	String getString(String attribute) throws MXException, RemoteException;

	double getDouble(String attribute) throws MXException, RemoteException;

	int getInt(String attribute) throws MXException, RemoteException;

	boolean isNull(String attribute) throws MXException, RemoteException;

	void setValue(String attribute, String value) throws MXException, RemoteException;

	void setValue(String attribute, String value, long accessFlags) throws MXException, RemoteException;

	void setValue(String attribute, double value) throws MXException, RemoteException;

	void setValue(String attribute, double value, long accessFlags) throws MXException, RemoteException;

	MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	void delete() throws MXException, RemoteException;

	MboSetRemote getThisMboSet() throws MXException, RemoteException;
}

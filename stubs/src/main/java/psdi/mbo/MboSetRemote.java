// Stand-in for the asset-management server's set of business objects: the rows of a table that a where
// clause selects, with a current row.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Declares only a subset of the server's object-set methods; the real interface has many more,
 * such as setOrderBy and setFlag.
 */
public interface MboSetRemote {

	void setWhere(String where) throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	MboRemote moveFirst() throws MXException, RemoteException;

	MboRemote moveNext() throws MXException, RemoteException;

	MboRemote moveTo(int row) throws MXException, RemoteException;

	boolean isEmpty() throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	MboRemote getMbo() throws MXException, RemoteException;

	MboRemote getMbo(int row) throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	void deleteAll() throws MXException, RemoteException;

	void close() throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	void commit() throws MXException, RemoteException;

	void setMXTransaction(MXTransaction transaction) throws MXException, RemoteException;

	MXTransaction getMXTransaction() throws MXException, RemoteException;

	String getString(String attribute) throws MXException, RemoteException;

	void setValue(String attribute, String value) throws MXException, RemoteException;

	void setValue(String attribute, String value, long accessFlags) throws MXException, RemoteException;
}

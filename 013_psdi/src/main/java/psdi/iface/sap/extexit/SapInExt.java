package psdi.iface.sap.extexit;

import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicSetUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboConstants;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Base of the inbound SAP exits. The server calls setExtValueIn, then mapMaximoData and then
 * setDataIn; setExtValueIn keeps the state the exits read: the external system, the server's
 * user, the interface controls, the transaction and the name of the database.
 */
public class SapInExt implements MboConstants
{
	/**
	 * the interface controls, read as the user of the exit
	 */
	protected MicSetUtil micutil;
	/**
	 * the transaction of the message in progress
	 */
	protected MXTransaction mxTrans;
	/**
	 * the product name of the server's database, e.g. ORACLE
	 */
	protected String dbName;
	private String extSystem;
	private UserInfo userInfo;

	public SapInExt()
	{
	}

	/**
	 * Keeps the external system and the transaction for the message, and sets up the user, the
	 * controls and the database name.
	 */
	public void setExtValueIn(String extSystem, String name, Values extValues, MXTransaction mxTrans)
		throws MXException, RemoteException
	{
		this.extSystem = extSystem;
		this.mxTrans = mxTrans;
		userInfo = MXServer.getMXServer().getSystemUserInfo();
		micutil = new MicSetUtil(userInfo);
		dbName = MXServer.getMXServer().getDatabaseName();
	}

	/**
	 * Default mapping: the message data stays as the server passed it.
	 */
	public Values mapMaximoData(String extSystem, Values sapValues, Values micValues, String reqType)
		throws MXException, RemoteException
	{
		return micValues;
	}

	/**
	 * Default correction of the mapped data: none.
	 */
	public void setDataIn(StructureData filterData, StructureData data) throws MXException, RemoteException
	{
	}

	public String getExtSystem()
	{
		return extSystem;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * A session of its own, for work committed apart from the message's transaction.
	 */
	public UserInfo getNewUserInfo()
	{
		return MXServer.getMXServer().getSystemUserInfo();
	}
}

package psdi.iface.sap.extexit;

import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicSetRemote;
import psdi.iface.mic.MicSetUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Base of the outbound SAP exits. The server calls setExtValueOut with the message it publishes;
 * that keeps the state the exits read (the publishing set, the user, the external system and the
 * interface controls), lets the exit correct the message in setDataOut and returns what the
 * exit's mapExternalData makes of the corrected message.
 */
public abstract class SapExt
{
	/**
	 * the interface controls, read as the user of the message
	 */
	protected MicSetUtil micutil;
	private MicSetRemote micSet;
	private UserInfo userInfo;
	private String extSystem;

	public Values[] setExtValueOut(MicSetRemote micSet, Values messageData, UserInfo userInfo, String extSystem)
		throws MXException, RemoteException
	{
		this.micSet = micSet;
		this.userInfo = userInfo;
		this.extSystem = extSystem;
		micutil = new MicSetUtil(userInfo);
		// the mappers read values that setDataOut writes, so the structure works on the message itself
		setDataOut(new StructureData(messageData, true));
		return mapExternalData(messageData);
	}

	/**
	 * Default correction of the message: none.
	 */
	public void setDataOut(StructureData data) throws MXException, RemoteException
	{
	}

	/**
	 * The messages for the external system made from the corrected message.
	 */
	public abstract Values[] mapExternalData(Values messageData) throws MXException, RemoteException;

	/**
	 * The message for the external system: the data of the mapped structure.
	 */
	public Values processData(StructureData inData, StructureData outData, String extSystem)
		throws MXException, RemoteException
	{
		return outData.getData();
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
	 * The object whose event published the message.
	 */
	public MboRemote getEventMbo() throws MXException, RemoteException
	{
		return micSet.getEventMbo();
	}
}

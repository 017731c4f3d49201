package psdi.iface.sap.userexit;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

/**
 * Inbound SAP user exit that leaves the data unchanged.
 */
public class MaxLcUser extends SapInUserExit
{

	/**
	 * Needed only to declare the exceptions of the superclass constructor. It does nothing more.
	 */
	public MaxLcUser() throws MXException, RemoteException
	{
	}

	/**
	 * Makes no changes to the data.
	 */
	public void setUserValueIn(String setID, StructureData sData)
		throws MXException, RemoteException
	{

	}

	/**
	 * Makes no changes to the data.
	 */
	public void setUserValueIn(String setID, StructureData sData, StructureData outData)
		throws MXException, RemoteException
	{

	}
}

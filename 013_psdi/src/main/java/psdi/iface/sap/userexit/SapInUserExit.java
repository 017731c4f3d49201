package psdi.iface.sap.userexit;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

/**
 * Base of the inbound SAP user exits: the server calls setUserValueIn with the data of each
 * inbound message after the SAP exit; by default the data stays unchanged.
 */
public class SapInUserExit
{
	public SapInUserExit() throws MXException, RemoteException
	{
	}

	public void setUserValueIn(String setID, StructureData sData)
		throws MXException, RemoteException
	{
	}

	public void setUserValueIn(String setID, StructureData sData, StructureData outData)
		throws MXException, RemoteException
	{
	}
}

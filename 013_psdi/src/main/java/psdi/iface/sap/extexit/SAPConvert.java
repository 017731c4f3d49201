package psdi.iface.sap.extexit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import psdi.iface.app.control.IfaceControl;
import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetUtil;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.util.MXException;

/**
 * Contains non-specific data translation methods used by other data conversion classes
 */
public class SAPConvert 
{
	/**
	 * Shared by all subclasses and threads. propFlag records the flag the properties were last
	 * loaded for.
	 */
	protected static Properties prop;
	protected static String propFlag = "";
	protected static final SAPConvert ifaceObject = new SAPConvert();

	/**
	 * Constructor is protected
	 */	
	protected SAPConvert() {}

	/**
	 * Retrieves supply property file that contains SAP to Maximo conversion instructions
	 */
	public static void loadSupply(String strflag) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceObject, "loadSupply" );
		// Reloads when nothing is loaded yet or the flag has changed, and then sets the SAPPROP
		// control to sNo. propFlag is updated in either case.
		if ((prop == null) || !propFlag.equals(strflag))
		{
			loadSupply();
			IfaceControl.setControl( "SAP", "SAPPROP", MicConstants.sNo); 
		} //end if
		propFlag=strflag;
		IfaceLog.returnProc( ifaceObject, "loadSupply" );
	} //end loadSupply

	/**
	 * retrieves supply property file that contains SAP to Maximo converstion instructions
	 */
	public static synchronized void loadSupply() throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceObject, "loadSupply" );
		InputStream inputstream = null;
		// The file is read into a new object, which replaces prop only when the reading ends, so
		// readers keep the old properties meanwhile. If loading fails, prop becomes empty but
		// non-null, so the later prop == null checks do not reload it.
		Properties loaded = new Properties();
		try
		{
			// The config file is read as a classpath resource by absolute path.
			inputstream = SAPConvert.class.getResourceAsStream("/psdi/iface/sap/extexit/config/supply.config");
			loaded.load(inputstream);
		} catch (FileNotFoundException filenotfoundexception)
		{
			throw new IfaceException("ifacesap", "noConfigFile");
		} catch (IOException ioexception)
		{
			throw new IfaceException("ifacesap", "cannotOpenFile");
		} finally
		{
			prop = loaded;
			try
			{
				inputstream.close();
			}
			catch (Exception ex)
			{
			}
		}	//end try/finally
		IfaceLog.returnProc( ifaceObject, "loadSupply" );
	}	//end loadSupply

	/**
	 * returns the SAP data element given a Maximo data element
	 */
	public static String getSupply(String mtype, String flag) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceObject, "getSupply" );
		if (prop == null)
			loadSupply( propFlag );
		// An empty mtype falls back to DEFAULT only for the IT flag. Any other flag returns an
		// empty string.
		if ( (mtype.equals("")) || (mtype.equals (null) ))
		{
			if (flag.equals("IT"))
				mtype = "DEFAULT";
			else
				return "";
		}
		// The lookup key is the flag, a dot, and the type, with the type's case kept as given.
		flag = flag + "." + mtype;
		if ( prop.getProperty( flag) == null )
		{
			return "";
		}
		IfaceLog.returnProc( ifaceObject, "getSupply" );
		return prop.getProperty( flag);
	}	//end getSupply

	/**
	 * returns the control value for the set, or an empty string when it is missing, empty or N/A
	 */
	public static String getSAPControl(String controlName, MicSetUtil micSetUtil, String setID)
		throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceObject, "getSAPControl" );
		String s_result= micSetUtil.getControl( setID, controlName );
		if ( s_result != null)
		{
			// N/A and empty both mean unset, so callers get an empty string and cannot tell them
			// apart.
			if (s_result.equals("N/A") || s_result.equals(""))
			{ 
				return "";
			}
		}
		else 
		{
			IfaceLog.returnProc( ifaceObject, "getSAPControl" );
			return "";
		}
		return s_result;
	}	//end getSAPControl

}

package psdi.iface.sap.extexit;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetUtil;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.util.MXException;

/**
 * Converts various data elements between SAP and Maximo
 */
public class S2MConvExit extends SAPConvert
{
	/**
	 * A single shared instance whose only use is as the log owner for the static methods.
	 */
	private static final S2MConvExit ifaceLogObject = new S2MConvExit();

	/**
	 * Constructor
	 */
	private S2MConvExit() {}

	/**
	 * Strips leading zeros from a numeric string; non-numeric input is returned unchanged
	 */
	public static String removeLeadingZero(String number) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "trimZeros" );
		String result;
		try
		{
			// Parsing as a long drops leading zeros, so "000123" gives "123" and "-007" gives
			// "-7". Blank, decimal, or out-of-range values fail to parse and come back unchanged.
			result = Long.toString(Long.parseLong(number));
		}
		catch (NumberFormatException e)
		{
			result = number;
		}
		IfaceLog.returnProc( ifaceLogObject, "trimZeros" );
		return result;
	}

	/**
	 * Converts SAP dates to Maximo dates
	 * @param dateString  a date string in YYYYMMDD format.
	 * @return  The Maximo format date as a string
	 */
	public static String getMAXDate( String dateString ) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "getMAXDate" );
		String strTempDate = null;
 		Date tempDt = null;

		/*****************************************************************
  		 * This format pattern defines the dates that are formatted.
		 * SAP always use YYYYMMDD format.
 		 *****************************************************************/
 		
 		DateFormat df1 = new SimpleDateFormat("yyyyMMdd");

 		try
 		{
			strTempDate = dateString;
			// Null or empty input yields an empty string, not an error.
			if ( ( strTempDate == null ) || ( strTempDate.equals( "" ) ) )
			{
				return "";
			}
			// df1 is lenient by default, so an out-of-range month or day rolls over instead of
			// failing. Any parse failure becomes invalidDate.
			tempDt = df1.parse( strTempDate );
			strTempDate = MicUtil.dateToJmigString( tempDt );
 		} 
 		catch ( Exception e  )
 		{
			strTempDate = null;
			throw new IfaceException("ifacesap","invalidDate");
 		}	//end try/catch
		IfaceLog.returnProc( ifaceLogObject, "getMAXDate" );
 		return strTempDate;
	}	//end getMAXDate

	/**
	 * Move the negative sign (-) to the beginning of the string
	 */
	public static String moveNegativeSign(String number)  throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "moveNegativeSign" );
		String posNumber = "";
	
		// A trailing minus moves to the front, so "12.50-" gives "-12.50". Other input is returned
		// as is, and null input throws NullPointerException.
		if (number.endsWith("-")) {
			posNumber = number.substring(0, number.lastIndexOf("-"));
			// "move" the minus to the front
			number = "-" + posNumber;				
		}
		IfaceLog.returnProc( ifaceLogObject, "moveNegativeSign" );
		return number;
	}

	/**
	 * Compares two strings to determine if a flag should be set to X
	 */
	public static String getFlagGrNonValued(String grFlag, String grNonValuedFlag) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "setGoodsReceiptFlag" );
		String ReturnValue = "";

		// The result is empty only when grFlag is X and grNonValuedFlag is not. Every other
		// combination gives X.
		if(grFlag. equals("X"))
		{
			if(grNonValuedFlag.equals("X"))
			{
				ReturnValue = "X";
			}
			else
			{
				ReturnValue = "";
			}
		}
		else
		{
			ReturnValue = "X";
		}
		IfaceLog.returnProc( ifaceLogObject, "setGoodsReceiptFlag" );
		return ReturnValue;	
	}

	/**
	 * Converts between SAP and Maximo units of measure
	 */
	public static String getUOM(String parm_unit, String default_unit, String stringLANGUAGE) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "getUnit" );
	
		// A null or empty unit falls back to default_unit. Either one is then translated for the
		// language.
		if ( (parm_unit == null) || (parm_unit.equals("")) )
		{
			return convUomByLanguage(default_unit, stringLANGUAGE);
		}
    	else
    	{
        	IfaceLog.returnProc( ifaceLogObject, "getUnit" );
			return convUomByLanguage( parm_unit, stringLANGUAGE);
		}
	}

	/**
	 * Calculates the conversion factor rate as unit cost divided by conversion
	 */
	public static String calcConversionFactorRate(String unitCost, String conversion) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "calcConversionRate" );
			
		float nominator; //unit cost
		float denominator; //conversion
		float quotient;

		try{
			nominator = Float.parseFloat(unitCost);
			denominator = Float.parseFloat(conversion);					
			// Float division, so "10" over "4" gives "2.5". A conversion of "0" yields "Infinity"
			// or "NaN" instead of an exception. Only unparsable input returns "1".
			quotient = (nominator / denominator);
			IfaceLog.returnProc( ifaceLogObject, "calcConversionRate" );
			return Float.toString(quotient);
		}
		catch (NumberFormatException e)
		{
			/**************************************************
			 * Returns 1 when either value is not a number
			 **************************************************/
			return "1";
		}

	} //end calcConversionFactorRate

	/**
	 * Prefixes the cost with a minus sign when the debit/credit indicator is H
	 */
	public static String calNegOrPositiveByDrOrCr(String linecost, String debitCreditInd) 
		throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "getPriceValue" );
		String ReturnValue;
				
		// Only an exact "H" negates, so "25.00" becomes "-25.00". Any other indicator leaves the
		// cost unchanged.
		if(debitCreditInd.equals("H"))
		{
			ReturnValue = "-" + linecost;
		}
		else
		{
			ReturnValue = linecost;				
		}
		IfaceLog.returnProc( ifaceLogObject, "getPriceValue" );
		return ReturnValue;
	}

	/**
	 * Uses SAP naming conventions to translate SAP work order number to Maximo work order number
	 */
	public static String getWonumIn( String wonum, MicSetUtil micSetUtil, String setID ) throws MXException, RemoteException
	{
		IfaceLog.enterProc(ifaceLogObject, "getWonumIn");
		String sResult = wonum;
		String sOrderNum = "";

		if (wonum != null && !wonum.equals("") )
		{
			// First strips the Maximo prefix when present; otherwise it strips as many characters
			// as the internal prefix has, without checking they match. Then it strips the site
			// prefix if present. With prefixes MX and SI, "MXSI1001" gives "1001".
			String sitePrefix = micSetUtil.getControl(setID, "SAPSITEPREF").trim();
			String maximoWoPrefix = SAPConvert.getSAPControl("SAPMAXIPREF", micSetUtil, setID).trim();
			String minternalPrefix = SAPConvert.getSAPControl("SAPMINVPREF", micSetUtil, setID).trim();

			int iPrefixLen = (wonum.startsWith(maximoWoPrefix) ?
					 maximoWoPrefix.length() : minternalPrefix.length());

			String workNum = wonum.substring(iPrefixLen);
			if (workNum.startsWith(sitePrefix)) {
				return workNum.substring(sitePrefix.length());
			}
			sResult = workNum;
			IfaceLog.returnProc(ifaceLogObject, "getWonumIn");
		}
		return sResult;
	}

	/**
	 * Uses SAP naming conventions to translate SAP PO number to Maximo PO number
	 */
	public static String getPOIn(String iPONUM, MicSetUtil micSetUtil, String setID)
		throws MXException, RemoteException 
	{
		IfaceLog.enterProc( ifaceLogObject, "getPOIn" );
		String s_POPref = SAPConvert.getSAPControl( "SAPPOPREF", micSetUtil, setID );
		String s_SitePRef = micSetUtil.getControl( setID, "SAPSITEPREF" );
		int POPrefLength = s_POPref.length();
		
		// Append POIn to site for Maximo PO Number
		if ( iPONUM != null && !iPONUM.equals("") )
		{
			// With no PO prefix, the site prefix is prepended only when POIN is Y. With prefix 45
			// and site prefix A, "45001" gives "001" and "77" gives "A77".
			if ((s_POPref == null) || (s_POPref.equals("")))
			{
				if (micSetUtil.getControl( setID, "POIN" ).equals(MicConstants.sYes))
				{
					iPONUM = s_SitePRef + iPONUM;
				}
			} 
			else 
			{
				if (iPONUM.startsWith(s_POPref))
				{
					iPONUM = iPONUM.substring(POPrefLength);
				} 
				else 
				{
					iPONUM = s_SitePRef + iPONUM;
				}
			}
			IfaceLog.returnProc(ifaceLogObject, "getPOIn");
			return iPONUM;
		}
		return iPONUM;
	}	//end  getPOIn

	/**
	 * Looks up the SAP Material Type in the supply configuration and translates it to Maximo equivalent
	 */
	public static String translateMaterialType(String mat_type) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "getSupply" );

		// The supply properties are loaded lazily on first use.
		if (prop == null) loadSupply( propFlag );
		if ( (mat_type.equals("")) || (mat_type.equals (null) ))
		{
			mat_type = "DEFAULT";
		}
		// The key is IT plus the upper-cased type, so "roh" looks up "IT.ROH". A missing key
		// yields an empty string.
		mat_type = "IT." + mat_type.toUpperCase();
		if ( prop.getProperty(mat_type) == null )
		{
			return "";
		}

		IfaceLog.returnProc( ifaceLogObject, "getSupply" );
		return prop.getProperty(mat_type);
	}	//end translateMaterialType


  	/*
  	@function: get measurement unit according to the logon language
  	@args: mu = measurement unit from SAP data xml
  	@return: the measurement unit repsent in client language
  	*/
	public static String convUomByLanguage(String mu, String stringLANGUAGE) throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "get Supply: convUomByLanguage" );
		if (prop == null) loadSupply( propFlag );
		if ((mu.equals("")) || (mu.equals (null) ))
		{
			mu = "DEFAULT";
		}
		// The key is MU, the language, and the upper-cased unit, so language EN and unit "st" look
		// up "MUEN.ST". A missing key yields an empty string.
		mu = "MU"+ stringLANGUAGE + "." + mu.toUpperCase();
		if (prop.getProperty(mu) == null)
		{
			return "";
		}

		IfaceLog.returnProc( ifaceLogObject, "getSupply: convUomByLanguage" );
		return prop.getProperty(mu);
	}	//end convUomByLanguage

	/**
	 * Converts a transaction reference (PR) number from an ERP system to Maximo equivalent
	 */
	public static String getPRIn(String iPRNUM, MicSetUtil micSetUtil, String setID)
	throws MXException, RemoteException
	{
	IfaceLog.enterProc( ifaceLogObject, "getPRIn" );
	String s_PRPref = SAPConvert.getSAPControl( "SAPPRPREF", micSetUtil, setID );
	String s_SitePRef = micSetUtil.getControl( setID, "SAPSITEPREF" );
	if ( iPRNUM != null && !iPRNUM.equals("") ){
	    // Both the PR prefix and then the site prefix are stripped, each only when PROUT is Y and
	    // the number starts with it.
	    if ( ( s_PRPref == null ) || ( s_PRPref.equals("") ) ) {}
	    else
	      if ( ( micSetUtil.getControl( setID, "PROUT" ).equals(MicConstants.sYes) ) &&
	           ( iPRNUM.startsWith(s_PRPref) ) )
	        iPRNUM = iPRNUM.substring(s_PRPref.length());
	    if ( ( micSetUtil.getControl( setID, "PROUT" ).equals(MicConstants.sYes) ) &&
	           ( iPRNUM.startsWith(s_SitePRef) ) )
	    {
	      iPRNUM = iPRNUM.substring(s_SitePRef.length());
	    }
	    IfaceLog.returnProc( ifaceLogObject, "getPRIn" );
		return iPRNUM;
	  }
	  return iPRNUM;
	}	//end getPRIn

	/**
	 * Converts formating for a number according to a predefined format (in this case # and decimal point
	 */	 
	 public static String formatToMAXIMO( String strVal, String strMessageCode )
		throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "formatToSAP" );
		String pattern = "#.##;-#.##";
		String strRetVal = "";
		double dblNumber = 0;
		// Parsing follows the default locale and ignores trailing text after the number. The
		// output keeps at most two decimals and no trailing zeros, so "1234.567" gives "1234.57"
		// and "3.10" gives "3.1".
		DecimalFormat myFormatter = new DecimalFormat( pattern );
		DecimalFormat orgFormatter = new DecimalFormat();
		try
		{
			dblNumber = (orgFormatter.parse( strVal )).doubleValue();
			strRetVal = myFormatter.format( dblNumber );
		}
		catch ( Exception e )
		{
			throw new IfaceException("ifacesap", "invalidNumber");
		}	//end try/catch
		IfaceLog.returnProc( ifaceLogObject, "formatToSAP" );
		return strRetVal;
	} //end formatToMAXIMO

	/**
	 * Used to validate that the SAP labor status will work with the Maximo values
	 * @param	persg	String
	 */
	public static boolean getLaborOutsideStatus( String persg )
		throws MXException, RemoteException
	{
		IfaceLog.enterProc( ifaceLogObject, "getLaborOutsideStatus" );
		boolean result = false;

		if(prop == null) loadSupply( propFlag );
		if( (persg.equals("")) || (persg.equals(null)) )
		{
			persg = "DEFAULT";
		}
		// The key is PERSG plus the upper-cased group. The result is true only when the value is
		// Y, ignoring case.
		persg = "PERSG." + persg.toUpperCase();
		if( prop.getProperty(persg) == null ){}
		else if( prop.getProperty(persg).equalsIgnoreCase("Y") )
		{
			result = true;
		}
		else
		{
			result = false;
		}
		IfaceLog.returnProc( ifaceLogObject, "getLaborOutsideStatus" );
		return result;
	} //end getLaborOutsideStatus

	/**
	 * Whether the GR.SETCOST supply setting is enabled
	 * @return boolean
	 */
	public static boolean getGRSetCost()
		throws MXException, RemoteException
	{
			IfaceLog.enterProc( ifaceLogObject, "getGRSetCost" );

			boolean result = false;
			
			if(prop == null) loadSupply( propFlag );
			// True only when GR.SETCOST equals sYes, ignoring case. A missing or empty setting
			// gives false.
			if( (prop.getProperty("GR.SETCOST") == null) || (prop.getProperty("GR.SETCOST").equals("")) )
			{
				result = false;
			}
			else if( prop.getProperty("GR.SETCOST").equalsIgnoreCase(MicConstants.sYes) )
			{
			  result = true;
			}
			else
			{
			  result = false;
			}
			
			IfaceLog.returnProc( ifaceLogObject, "getGRSetCost" );
			return result;
	} //end getGRSetCost

}

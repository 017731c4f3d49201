import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public final class SAPAdapter
{
 static final SAPAdapter _instance = new SAPAdapter();
 /**
  * Loaded once by getPropFile and then reused by every later getServiceName call; it stays null
  * until that first load.
  */
 static Properties prop;

 static SAPAdapter _newInstance() { return new SAPAdapter(); }

 static SAPAdapter _cast(Object o) { return (SAPAdapter)o; }

 /**
  * Reads packages/sapintegration/config/serviceName.config under user.dir, so the file is found
  * relative to the directory the server was started in. A missing or unreadable file becomes a
  * ServiceException.
  */
 public static final void getPropFile(IData pipeline)
  throws ServiceException
 {
  // Assigned only once loaded, so no caller sees it half loaded, and after a failed first load
  // prop stays null and getServiceName calls getPropFile again.
  Properties loaded = new Properties();
  String userDir = java.lang.System.getProperty("user.dir");
  String separator = File.separator;
  Debug.log(1, "Using " + userDir + separator + "packages" + separator + "sapintegration" 
   	+ separator + "config" + separator + "serviceName.config");
  File propFile = new File(userDir + separator + "packages" + separator 
	+ "sapintegration" + separator + "config" + separator + "serviceName.config");
  try
  {
   FileInputStream propFileIn = new FileInputStream(propFile);
   loaded.load(propFileIn);
   propFileIn.close();
   prop = loaded;
   return;
  }
  catch(FileNotFoundException fne)
  {
   throw new ServiceException("Can not fine file:  serviceName.config.  " + fne);
  }
  catch (IOException e)
  {
   throw new ServiceException("Error opening file: serviceName.config.  " + e);
  }
 }

 /**
  * Clears the whole pipeline and leaves only retCode, result and STATUS, the same shape that the
  * other services' catch blocks produce.
  */
 public static final void createErrorCode(IData pipeline) 
  throws ServiceException 
 {
  String errorCode = "Utranstype is invalid";
  SAPUtil.deleteIData(pipeline);
  SAPUtil.putIDataObject(pipeline,"retCode","error");
  SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
   + "<errorCode>" + errorCode + "</errorCode>");
  SAPUtil.putIDataObject(pipeline,"STATUS","FAIL");
  Debug.log(1,errorCode);
 }
    public static final void getMap(IData pipeline)
  throws ServiceException
 {
  /** Sets the serviceName from the interface key of the IR record
  * (<invoice suffix>+<interface key>+OUT) and builds the transid,
  * which is put into the ControlArea of the IR record and of the ER record.
  * The transid is constructed as: DESTINATION|<transid>_<UTRANSTYPE>_<key fields>
  */
  String interfaceKey = null;
  String utranstype = null;
  String serviceName = null;
  IData dataRecord = SAPUtil.getIDataObject(pipeline,"mxdata");
  try
  {
   if(dataRecord == null)
   {
    throw new ServiceException("Can't get MAXIMO data");
   }
   IData irRecord = SAPUtil.getIDataObject(dataRecord,"IR");
   if(irRecord == null)
   {
    throw new ServiceException("No IR record");
   }
   interfaceKey = SAPUtil.getIDataKey(irRecord);
   utranstype = SAPUtil.getUtranstype(irRecord,interfaceKey);
   if(interfaceKey == null)
   {
    throw new ServiceException ("Interface key missing from IR record");
   }
   // Keys ending in _GL skip the transid step: the key itself becomes the service name, and
   // neither control area is changed.
   if (interfaceKey.endsWith ("_GL"))
   {
    SAPUtil.putIDataObject (pipeline, "serviceName", interfaceKey);
    return;
   }  
   String prefix = "";
   // invoices: the utranstype suffix (FI or MM) prefixes the service name
   if (interfaceKey.equals ("INVOICE"))
   {
    if (utranstype == null || utranstype.equals (""))
    {
     throw new ServiceException ("Invalid invoice utranstype, must be XICMM or XICFI");
    }
    else if (utranstype.length() > 3)
    {
     // Drops the first three characters of the utranstype, so "XICFI" gives "FI" and the service
     // name becomes "FIINVOICEOUT". A utranstype of three characters or fewer adds no prefix.
     prefix = utranstype.substring(3);
    }
   }
   // service receipts are handled by the same service as material receipts
   if (interfaceKey.equals ("SERVRECTRANS"))
   {
    // The renamed key names the service only; the interface record is still looked up below under
    // the IR record's own first key, SERVRECTRANS.
    interfaceKey = "MATRECTRANS";
   }
   serviceName = prefix + interfaceKey + "OUT";
   // serviceName is written before the record checks below; if one of them throws, the catch
   // clears the pipeline and serviceName goes with it.
   SAPUtil.putIDataObject(pipeline,"serviceName",serviceName);
   IData interfaceRecord = SAPUtil.getIDataObject(irRecord,SAPUtil.getIDataKey(irRecord));
   if(interfaceRecord == null)
   {
    throw new ServiceException("Interface key missing from IR record");
   }
   IData controlArea = SAPUtil.getIDataObject(interfaceRecord,"CONTROLAREA");
   if(controlArea == null)
   {
    throw new ServiceException("No Control Area in IR record");
   }
   IData dataArea = SAPUtil.getIDataObject(interfaceRecord,"DATAAREA");
   if(dataArea == null)
   {
    throw new ServiceException("No Data Area in IR record");
   }
   IData header = SAPUtil.getIDataObject(dataArea,"HEADER");
   if(header == null)
   {
    throw new ServiceException("No Header in IR record");
   }
   // Example: DESTINATION "D", TRANSID "T", utranstype "MPOI", Header PONUM "100" and ITEMNUM "7"
   // give "D|T_MPOI_100_7".
   String transid = SAPUtil.createTransid(controlArea, header, utranstype);
   SAPUtil.putIDataObject(controlArea,"TRANSID",transid);
   // The same transid goes into the IR control area, keyed CONTROLAREA, and the ER control area,
   // keyed ControlArea; the two records spell the key differently.
   setERTransid(dataRecord,transid);
  }
  catch(ServiceException e)
  {
   // This failure path sets no retCode or STATUS, so result is the only key left in the pipeline.
   SAPUtil.deleteIData(pipeline);
   SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<errorCode>" 
    + e.getMessage() + "</errorCode>");
  }
 }//getMap

 public static void getTransname(IData pipeline)
  throws ServiceException
 {
  /** We need to build the filename for the xml file 
  *    This is built from the TRANSID of the ControlArea
  */
  String transidDoc = null;
  String fileName = null;
  IData dataRecord = SAPUtil.getIDataObject(pipeline,"xmldata");
  try
  {
   if(dataRecord == null)
   {
    throw new ServiceException("Can't get MAXIMO data.");
   }
   IData controlArea = SAPUtil.getIDataObject(dataRecord,"ControlArea");
   if(controlArea == null)
   {
    throw new ServiceException("getServiceName() no controlArea in IR ");
   }
   transidDoc = SAPUtil.getIDataString(controlArea,"TRANSID");
   // The '|' that createTransid puts after the destination becomes '_' in the file name:
   // "D|T_MPOI_100_7" gives "D_T_MPOI_100_7.xml".
   transidDoc = transidDoc.replace('|','_');
   fileName =  transidDoc + ".xml";
   SAPUtil.putIDataObject(pipeline,"fileName",fileName);
  }
  catch(ServiceException e)
  {
   SAPUtil.deleteIData(pipeline);
   SAPUtil.putIDataObject(pipeline,"retCode","error");
   SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<errorCode>" 
    + e.getMessage() + "</errorCode>");
   SAPUtil.putIDataObject(pipeline,"STATUS","FAIL");
  }
 }//getTransname

 public static final void getServiceName(IData pipeline)
  throws ServiceException
 {
  /** We need to build the ER ServiceName Field
  *    This is built from the utranstype
  *
  */
  String utranstype = SAPUtil.getIDataString(pipeline,"utranstype");
  String retCode = SAPUtil.getIDataString(pipeline,"retCode");
  try
  {
   // Does nothing unless an earlier step left retCode as OK, as getRecord does on success, so an
   // earlier failure result passes through unchanged.
   if("OK".equals(retCode))
   {
    if(prop == null)
    {
     getPropFile(pipeline);
    }
    // serviceName.config must hold both MAPNAME.<utranstype> and TRANSTYPE.<utranstype> with
    // non-empty values. Otherwise the service fails.
    String serviceName = prop.getProperty("MAPNAME." + utranstype);
    String transtype = prop.getProperty("TRANSTYPE." + utranstype);
    if((serviceName == null) || (serviceName.equals("")))
    {
     throw new ServiceException("serviceName.config service name section does not contain the following utranstype = " + utranstype);
    }
    if((transtype == null) || (transtype.equals("")))
    {
     throw new ServiceException("serviceName.config does not contain the correct transtype");
    }
    else
    {
     // The outputs are written only when both lookups succeed.
     SAPUtil.putIDataObject(pipeline,"serviceName",serviceName);
     SAPUtil.putIDataObject(pipeline,"transtype",transtype);
    }
   }
  }
  catch(ServiceException e)
  {
   SAPUtil.deleteIData(pipeline);
   SAPUtil.putIDataObject(pipeline,"retCode","error");
   SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<errorCode>" 
    + e.getMessage() + "</errorCode>");
   SAPUtil.putIDataObject(pipeline,"STATUS","FAIL");
  }
 }//getServiceName



 public static final void getOrgSiteId(IData pipeline)
  throws ServiceException
 {
  /** ORGID and SITEID are taken from the ControlArea of the SAP record when set.
  *      Otherwise ORGID comes from the Header and SITEID from the first Line,
  *      or from the Header when there is no Line.
  */
  String orgId = null;
  String siteId = null;
  boolean hasLine = true;
  String retCode = SAPUtil.getIDataString(pipeline,"retCode");
  try
  {
  if("OK".equals(retCode))
  {
   IData sapData = SAPUtil.getIDataObject(pipeline,"xmldata");
   if(sapData == null)
   {
    throw new ServiceException("Cannot find SAP data.");
   }
   IData controlArea = SAPUtil.getIDataObject(sapData,"ControlArea");
   if(controlArea == null)
   {
    throw new ServiceException("No ControlArea on SAP record");
   }
   orgId = SAPUtil.getIDataString(controlArea,"ORGID");
   siteId = SAPUtil.getIDataString(controlArea,"SITEID");
   // The Header and Line fallback is taken when ORGID and SITEID are both null or empty.
   if(((orgId == null) || (orgId.equals(""))) && ((siteId == null) || (siteId.equals(""))))
   {
    IData dataArea = SAPUtil.getIDataObject(sapData,"DataArea");
    if(dataArea == null)
    {
     throw new ServiceException("No DataArea on SAP record ");
    }
    IData header = SAPUtil.getIDataObject(dataArea,"Header");
    if(header == null)
    {
     throw new ServiceException("No Header on SAP record ");
    }
    // When Line repeats, only its first entry is used.
    IData line = SAPUtil.getIDataLine(dataArea,"Line");
    if(line == null)
    {
     hasLine = false;
    }
    // getOrg and getSite write ORGID and SITEID into the pipeline themselves, just as the else
    // branch does for the control area values.
    orgId = getOrg(pipeline,header);
    siteId = getSite(pipeline,header,line,hasLine);
   }
   else
   {
    SAPUtil.putIDataObject(pipeline,"ORGID",orgId);
    SAPUtil.putIDataObject(pipeline,"SITEID",siteId);
   }
  }
 }
  catch(ServiceException e)
  {
   SAPUtil.deleteIData(pipeline);
   SAPUtil.putIDataObject(pipeline,"retCode","error");
   SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
    + "<errorCode>" + e.getMessage() + "</errorCode>");
   SAPUtil.putIDataObject(pipeline,"STATUS","FAIL");
  }
 }//getOrgSiteId


 public static final String getOrg(IData pipeline,
  IData header) throws ServiceException
 {
  /** orgId is in sapData.DataArea.Header.BUKRS and will go into
  *    pipeline.ORGID
  */
  String orgId = SAPUtil.getIDataString(header,"BUKRS");
  SAPUtil.putIDataObject(pipeline,"ORGID",orgId);
  return orgId;
 }//getOrg

 public static final String getSite(IData pipeline,
  IData header,IData line,boolean hasLine)
 throws ServiceException
 {
  /** siteId is in sapData.DataArea.Header.WERKS and will go into
  *    pipeline.SITEID   If there is a line then then WERKS field 
  *    will be in the sapData.DataArea.Line.WERKS recored.
  */
  String siteId = null;
  // Whenever a Line exists, its WERKS is used and the Header is not consulted, even if the Line
  // value is missing.
  if(hasLine)
  {
   siteId = SAPUtil.getIDataString(line,"WERKS");
   SAPUtil.putIDataObject(pipeline,"SITEID",siteId);
  }
  else
  {
   siteId = SAPUtil.getIDataString(header,"WERKS");
   SAPUtil.putIDataObject(pipeline,"SITEID",siteId);
  }
  return siteId;
 }//getSite


 public static final void getRecord(IData pipeline)
  throws ServiceException
 {
  /** This service will take a xml string and build IData object to 
  *       pass back to the calling service
  */
  String xmlDoc = SAPUtil.getIDataString(pipeline,"xmldata");
  try
  {
   // A missing string or a null conversion result returns without setting retCode.
   if(xmlDoc == null)
   {
    return;
   }
   IData xmlDataRecord = SAPUtil.stringToIData(xmlDoc);
   if(xmlDataRecord == null)
   {
    return;
   }
   // The XML string under xmldata is replaced by the parsed document, so later services read
   // xmldata as IData.
   SAPUtil.putIDataObject(pipeline,"xmldata",xmlDataRecord);
   SAPUtil.putIDataObject(pipeline,"retCode","OK");
  }
  catch(Exception e)
  {
   SAPUtil.deleteIData(pipeline);
   SAPUtil.putIDataObject(pipeline,"retCode","error");
   SAPUtil.putIDataObject(pipeline,"result","<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
    + "<errorCode>" + e.getMessage() + "</errorCode>");
   SAPUtil.putIDataObject(pipeline,"STATUS","FAIL");
  }
 }//getRecord

  /** Puts the transid into the ControlArea of the ER record.
  */
 public static final void setERTransid(IData dataRecord,String transid)
  throws ServiceException
 {
    if(dataRecord == null)
   {
    throw new ServiceException("Can't get MAXIMO data");
   }
   IData erRecord = SAPUtil.getIDataObject(dataRecord,"ER");
   if(erRecord == null)
   {
    throw new ServiceException("No ER record");
   }
   IData controlArea = SAPUtil.getIDataObject(erRecord,"ControlArea");
   if(controlArea == null)
   {
    throw new ServiceException("No Control Area found for ER record");
   }
   SAPUtil.putIDataObject(controlArea,"TRANSID",transid);
}//setERTransid


}// class

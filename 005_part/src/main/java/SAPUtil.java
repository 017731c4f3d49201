/*
 * Reads, replaces and clears entries of webMethods IData documents, opening a cursor for each call
 * and destroying it at the end. It also turns an XML string into a document by invoking pub.web
 * services, and builds a transaction id from a ControlArea and a Header. createTransid asks
 * getTransidFields for the header key fields of a utranstype. getTransidFields fills the shared
 * idFields table from the static arrays on first use.
 */
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.util.Hashtable;

public final class SAPUtil
{
 /**
  * Maps each utranstype code to its array of header key fields and is null until first use; both
  * methods that touch it synchronize on the class, so a lookup never sees a half-built table.
  */
 private static Hashtable idFields;
 public static final String[] MWI = {"WONUM"};
 public static final String[] MWU = {"WONUM"};
 public static final String[] MRSVI = {"WONUM","ITEMNUM"};
 public static final String[] MRSVD = {"WONUM","ITEMNUM"};
 public static final String[] MRSVU = {"WONUM","ITEMNUM"};
 public static final String[] MPRI = {"PRNUM"};
 public static final String[] MRCV = {"PONUM","ITEMNUM"};
 public static final String[] MPOI = {"PONUM","ITEMNUM"};
 public static final String[] MPOU = {"PONUM","ITEMNUM"};
 public static final String[] MAPIFI = {"INVOICENUM","VENDOR"};
 public static final String[] MAPIMM = {"INVOICENUM","PONUM"};
 public static final String[] MISU = {"ITEMNUM"};
 public static final String[] MLPYI = {"REFWO","LABORCODE"};
 public static final String[] MAPIGL = {"GLDEBITACCT","GLCREDITACCT"};
 public static final String[] none = {""};

 public static IData getIDataObject(
  IData underlayBase,
  String key)
 throws ServiceException
 {
  IDataCursor pipelineCursor = underlayBase.getCursor();
  pipelineCursor.first(key);
  IData returnValue = IDataUtil.getIData(pipelineCursor);
  pipelineCursor.destroy();
  return returnValue;
 }

 public static IData getIDataLine(
  IData underlayBase,
  String key)
 throws ServiceException
 {
  IDataCursor pipelineCursor = underlayBase.getCursor();
  pipelineCursor.first(key);
  IData returnValue = IDataUtil.getIData(pipelineCursor);
  // Reached when getIData found no single document at the key; the raw value at the same cursor
  // position is then checked for an array.
  if(returnValue == null)
  {
   // a repeated element comes as an array; take the first one
   Object valueObject = pipelineCursor.getValue();
   if (valueObject instanceof IData[])
   {
    IData[] dataArray = (IData[]) valueObject;
    // Later elements are ignored, so a record with three Line entries yields only the first Line.
    returnValue = dataArray[0];
   }
  }
  pipelineCursor.destroy();
  return returnValue;
 }

 public static String getIDataString(
  IData underlayBase,
  String key)
 throws ServiceException
 {
  IDataCursor pipelineCursor = underlayBase.getCursor();
  pipelineCursor.first(key);
  String returnValue = IDataUtil.getString(pipelineCursor);
  pipelineCursor.destroy();
  return returnValue;
 }

 public static void putIDataObject(
  IData pipeline,
  String key,
  Object pipelineObject)
 throws ServiceException
 {
  IDataCursor pipelineCursor = pipeline.getCursor();
  // Every existing entry under the key is removed first, so the key ends up with exactly this one
  // value even if it appeared several times before.
  SAPUtil.deleteIDataKey(pipeline,key);
  pipelineCursor.insertBefore(key,pipelineObject);
   pipelineCursor.destroy();
 }

 public static String getIDataKey(IData underlayBase)
 throws ServiceException
 {
  IDataCursor pipelineCursor = underlayBase.getCursor();
  pipelineCursor.first();
  // Only the first entry's key is taken, so entry order decides which record name callers get.
  String returnKey = pipelineCursor.getKey();
  pipelineCursor.destroy();
  return returnKey;
 }

 public static void deleteIData(IData pipeline)
 throws ServiceException
 {
  IDataCursor pipelineCursor = pipeline.getCursor();
   // first() re-seeks from the start after each delete and returns false once the document is
   // empty, which ends the loop.
   while(pipelineCursor.first())
  {
   pipelineCursor.delete();
   }
  pipelineCursor.destroy();
 }

 public static void deleteIDataKey(IData pipeline, String key)
 throws ServiceException
 { 
  IDataCursor pipelineCursor = pipeline.getCursor();
  // Repeats until no entry with this key remains, so duplicate keys are all removed.
  while(pipelineCursor.first(key))
  pipelineCursor.delete();
  pipelineCursor.destroy();
 }
 
// returns the utranstype
 public static String getUtranstype(IData irRecord, String interfaceKey) 
 throws ServiceException
 {
  IData interfaceRecord = SAPUtil.getIDataObject(irRecord,interfaceKey);
  IData dataArea = SAPUtil.getIDataObject(interfaceRecord,"DATAAREA");
  if (dataArea == null)
  {
   throw new ServiceException ("Can not find DATAAREA in record");
  }
  IData header = SAPUtil.getIDataObject(dataArea,"HEADER");
  if (header == null)
  {
   throw new ServiceException ("Can not find HEADER in record");
  }
  // Can return null when the Header has no UTRANSTYPE; the checks above cover only missing
  // containers.
  return SAPUtil.getIDataString (header, "UTRANSTYPE");
 }
 
 /**
  * Takes the xml string and returns the IData object
  */

 public static IData stringToIData(String xmlString)
 throws Exception
 {
  IData pipeline = IDataFactory.create();
  SAPUtil.putIDataObject(pipeline,"xmldata", xmlString);
  // Both services run in order on the same pipeline: the first parses xmldata into a node, and the
  // second converts that node into a document left under boundNode.
  Service.doInvoke("pub.web","stringToDocument",pipeline);
  Service.doInvoke("pub.web","documentToRecord",pipeline);
  return SAPUtil.getIDataObject(pipeline,"boundNode");
 }

 public static String createTransid(
   IData controlArea,
   IData header,
   String utranstype) throws ServiceException
 {
 /** This is built using the following form
  *    DESTINATION|transid_utranstype_<key fields of the utranstype>
  */

   String delimiter = "_";
   String[] transidFields;
   Debug.log (4, "utranstype ====   " + utranstype); 
   transidFields = SAPUtil.getTransidFields(utranstype);
   String transid = SAPUtil.getIDataString(controlArea,"TRANSID");
   String destination = SAPUtil.getIDataString(controlArea,"DESTINATION");
   // Example: DESTINATION D1, TRANSID 1001 and utranstype MPOI give D1|1001_MPOI, and the PONUM
   // and ITEMNUM values are appended below.
   String returnValue = destination + "|" + transid + delimiter + utranstype;
   String glAccount = SAPUtil.getIDataString(header, "GLACCOUNT");
   // GLACCOUNT takes precedence; GLDEBITACCT is read only when GLACCOUNT is null or empty, and the
   // result only gates the work order fields.
   if(glAccount == null || glAccount.equals(""))
   {
    glAccount = SAPUtil.getIDataString(header, "GLDEBITACCT");
   }
   // A utranstype with no entry in the table gets the id without any key fields.
   if(transidFields == null)
   {
    return returnValue;
   }
   for(int i=0; i<transidFields.length; i++)
   {
    // Fields absent from the Header are skipped, so MPOI with PONUM 4500 and no ITEMNUM gives
    // D1|1001_MPOI_4500; an empty value still adds a bare delimiter.
    if(SAPUtil.getIDataString(header,transidFields[i]) != null)
    {
     // For MLPYI with no GL account, REFWO is dropped and only LABORCODE is appended.
     if(transidFields[i].equals("WONUM") || transidFields[i].equals("REFWO"))
     {
      // work order numbers are only added when a GL account is present
     	if(glAccount != null && !glAccount.equals(""))
     	{
       returnValue += delimiter 
        + SAPUtil.getIDataString(header,transidFields[i]);
     	} 
     }
     else
     {
      returnValue += delimiter 
       + SAPUtil.getIDataString(header,transidFields[i]);
     }
    }
   }
   return returnValue;
 }

  public synchronized static String[] getTransidFields(String utranstype) 
	throws ServiceException
 {
  // The table is built on the first call and reused afterwards; an empty table is rebuilt as well.
  if((idFields == null) || (idFields.isEmpty()))
  {
   SAPUtil.buildIDTable();
   }
   return (String[])idFields.get(utranstype);
 }

 public synchronized static void buildIDTable()
 throws ServiceException
 {
  // Fourteen codes are registered here; MRSVI, MRSVD and MRSVU share the same two key fields.
  idFields = new Hashtable();
  idFields.put("MWI", MWI);
  idFields.put("MWU", MWU);
  idFields.put("MPRI", MPRI);
  idFields.put("MPOI", MPOI);
  idFields.put("MPOU", MPOU);
  idFields.put("MRCV", MRCV);
  idFields.put("MAPIMM", MAPIMM);
  idFields.put("MAPIFI", MAPIFI);
  idFields.put("MISU", MISU);
  idFields.put("MRSVI", MRSVI);
  idFields.put("MRSVU", MRSVU);
  idFields.put("MRSVD", MRSVD);
  idFields.put("MLPYI", MLPYI);
  idFields.put("MAPIGL", MAPIGL);
 }

}

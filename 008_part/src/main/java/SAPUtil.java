/*
 * Helpers for reading, replacing and deleting entries in webMethods IData documents, plus
 * transaction-ID building for interface records. Each accessor opens its own cursor on the
 * document, works at a key, and destroys the cursor before returning. createTransid reads TRANSID
 * and DESTINATION from the control area and key fields from the header, choosing those fields by
 * utranstype through a table that getTransidFields builds lazily on first use.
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
	 * Maps a utranstype code to the header fields appended to its transaction ID; stays null until
	 * first lookup, and buildIDTable replaces it whole.
	 */
	private static Hashtable idFields;
	public static final String[] MWI =		 { "WONUM" };
	public static final String[] MWU =		 { "WONUM" };
	public static final String[] MRSVI =		 { "WONUM", "ITEMNUM" };
	public static final String[] MRSVD =		 { "WONUM", "ITEMNUM" };
	public static final String[] MRSVU =		 { "WONUM", "ITEMNUM" };
	public static final String[] MPRI =		 { "PRNUM" };
	public static final String[] MRCV =			{"PONUM", "ITEMNUM"};
	public static final String[] MPOI =		 { "PONUM", "ITEMNUM" };
	public static final String[] MPOU =		 { "PONUM", "ITEMNUM" };
	public static final String[] MAPIFI =		{"INVOICENUM", "VENDOR"};
	public static final String[] MAPIMM =		{"INVOICENUM", "PONUM"};
	public static final String[] MISU =		{ "ITEMNUM" };
	public static final String[] MLPYI =		 { "REFWO", "LABORCODE" };
	public static final String[] MICGL =		 { "GLDEBITACCT", "GLCREDITACCT" };
	/**
	 * Not entered in the table by buildIDTable, so no utranstype maps to it.
	 */
	public static final String[] none =		 { "" };


	public static IData getIDataObject(IData inputDoc, String childObjToGet) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		inPipeline.first(childObjToGet);
		IData childObj = IDataUtil.getIData( inPipeline );
		inPipeline.destroy();

		return childObj;
	} // getIDataObject()


	/**
	 * Returns the child document under the key, or the first entry when the key holds a document list.
	 */
	public static IData getIDataLine(IData inputDoc, String childObjToGet) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		inPipeline.first(childObjToGet);
		IData childObj = IDataUtil.getIData( inPipeline );

		if(childObj == null)
		{
			// When the key holds a document list, getIData gives null but the raw value is an
			// IData array; a missing key leaves null and the result stays null.
			Object[] value = (Object[])inPipeline.getValue();
			if(value instanceof IData[])
				childObj = ((IData[])value)[0];
		} // if

		inPipeline.destroy();

		return childObj;
	} // getIDataLine()


	public static String getIDataString(IData inputDoc, String strToGet) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		inPipeline.first(strToGet);
		String value = IDataUtil.getString(inPipeline);
		inPipeline.destroy();
		return value;
	} // getIDataString()


	public static void putIDataObject(IData inputDoc, String key, Object obj) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		// Every existing entry with this key is removed first, so the document ends up with
		// exactly one entry under the key.
		deleteIDataKey(inputDoc, key);
		inPipeline.insertBefore(key, obj);
		inPipeline.destroy();
	} // putIDataObject()


	public static String getIDataKey(IData inputDoc) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		inPipeline.first();
		String key = inPipeline.getKey();
		inPipeline.destroy();
		return key;
	} // getIDataKey()


	public static void deleteIData( IData inputDoc ) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();

		// Repeatedly moving to the first entry and deleting it empties the document, because each
		// delete exposes a new first entry.
		while( inPipeline.first() )
			inPipeline.delete();

		inPipeline.destroy();
	} // deleteIData()


	public static void deleteIDataKey(IData inputDoc, String key) throws ServiceException
	{
		IDataCursor inPipeline = inputDoc.getCursor();
		// Loops so that duplicate keys are all removed, not only the first match.
		while(inPipeline.first(key))
			inPipeline.delete();
		inPipeline.destroy();
	} // deleteIDataKey()


	public static String getUtranstype(IData source, String root) throws ServiceException
	{
		IData interfaceRecord = getIDataObject(source, root);
		// The header is found by the path root, then DATAAREA, then HEADER.
		IData dataArea = getIDataObject(interfaceRecord, "DATAAREA");
		if(dataArea == null)
			throw new ServiceException("Can not find DATAAREA in record");
		IData header = getIDataObject(dataArea, "HEADER");
		if(header == null)
			throw new ServiceException("Can not find HEADER in record");
		return getIDataString(header, "UTRANSTYPE");
	} // getUtranstype


	public static IData stringToIData(String docString) throws Exception
	{
		IData inputDoc = IDataFactory.create();
		putIDataObject(inputDoc, "xmldata", docString);
		putIDataObject(inputDoc, "encoding", "autoDetect");
		putIDataObject(inputDoc, "isXML", "true");

		// Both calls share one pipeline, and documentToRecord reads the node that stringToDocument
		// left there, so their order matters; the bound result is returned from boundNode.
		Service.doInvoke("pub.web", "stringToDocument", inputDoc);
		Service.doInvoke("pub.web", "documentToRecord", inputDoc);

		return getIDataObject(inputDoc, "boundNode");
	} // stringToIData()

	public static String createTransid
	(
				IData controlArea,
				IData header,
				String utranstype
	)throws ServiceException
	{
		String seperator = "_";
		Debug.log(4, "utranstype ====   " + utranstype);
		String tranid;
		String[] fields = getTransidFields(utranstype);

		String transid = getIDataString(controlArea,   "TRANSID");
		String destination = getIDataString(controlArea, "DESTINATION");

		String glAccount =  getIDataString(header, "GLACCOUNT");

		// For utranstype MPOI, DESTINATION D1 and TRANSID 42 this gives "D1|42_MPOI".
		tranid =  destination + "|" +   transid + seperator + utranstype;
		// An empty or missing GLACCOUNT falls back to GLDEBITACCT, which only gates the work-order
		// fields below.
		if(glAccount == null || glAccount.equals(""))
			glAccount =  getIDataString(header, "GLDEBITACCT");

		// A utranstype absent from the table yields an ID with no key fields.
		if(fields == null)
			return tranid;


		for(int i = 0; i < fields.length; i++)
		{
			// Fields missing from the header are skipped, so the ID lists only the fields present;
			// with PONUM 100 and ITEMNUM 7 the MPOI example becomes "D1|42_MPOI_100_7".
			if(getIDataString(header, fields[i]) != null)
			{
				// work order numbers only count when a GL account is present
				if(fields[i].equals("WONUM") || fields[i].equals("REFWO"))
				{
					if(glAccount != null && !glAccount.equals(""))
						tranid = tranid + seperator + getIDataString(header, fields[i]);
				}
				else
					tranid = tranid + seperator + getIDataString(header, fields[i]);

			} // if
		} // for

		return tranid;

	} // createTransid

	public synchronized static String[] getTransidFields(String utranstype) throws ServiceException
	{
		// Synchronized with buildIDTable so concurrent first callers don't read a half-built
		// table.
		if(idFields == null || idFields.isEmpty())
			buildIDTable();

		return(String[])idFields.get(utranstype);
	}

	public synchronized static void buildIDTable() throws ServiceException
	{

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
		idFields.put("MICGL", MICGL);
	}

}

/*
 * Helpers over IData records that SAPAdapter uses for its record access. They get nested records,
 * strings, first lines and first keys through short-lived cursors, replace or clear entries, and
 * parse XML into a record. createTransid joins DESTINATION, TRANSID and utranstype from a control
 * area, then appends the header fields that a lookup table lists for that utranstype. The table is
 * a static Hashtable built lazily under the class lock and shared by all callers.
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
     * Maps each utranstype code to the header fields appended to its transid; it is null until the
     * first getTransidFields call builds it.
     */
    private static Hashtable idFields;
    /**
     * Field lists per utranstype code, in the order their values are appended to the transid.
     */
    public static final String[] MWI = new String[] {"WONUM" };
    public static final String[] MWU = new String[] {"WONUM" };
    public static final String[] MRSVI = new String[] {"WONUM","ITEMNUM" };
    public static final String[] MRSVD = new String[] {"WONUM","ITEMNUM" };
    public static final String[] MRSVU = new String[] {"WONUM","ITEMNUM" };
    public static final String[] MPRI = new String[] {"PRNUM" };
    public static final String[] MRCV = new String[] {"PONUM","ITEMNUM" };
    public static final String[] MPOI = new String[] {"PONUM","ITEMNUM" };
    public static final String[] MPOU = new String[] {"PONUM","ITEMNUM" };
    public static final String[] MAPIFI = new String[] {"INVOICENUM","VENDOR" };
    public static final String[] MAPIMM = new String[] {"INVOICENUM","PONUM" };
    public static final String[] MISU = new String[] {"ITEMNUM"};
    public static final String[] MLPYI = new String[] {"REFWO","LABORCODE"};
    public static final String[] MICGL = new String[] {"GLDEBITACCT","GLCREDITACCT"};
    public static final String[] none = new String[] {""}; 
    
    /**
     * Each call opens its own cursor and destroys it before returning, so no cursor stays open on
     * the caller's record.
     */
    public static IData getIDataObject(IData pipeline, String name)
            throws ServiceException
    {
        IData output = null;
        IDataCursor pipelineCursor = pipeline.getCursor();

        pipelineCursor.first(name);
        output = IDataUtil.getIData(pipelineCursor);

        pipelineCursor.destroy();
        return output;
    }

    public static IData getIDataLine(IData pipeline, String name)
            throws ServiceException
    {
        IData output = null;
        
        IDataCursor pipelineCursor = pipeline.getCursor();

        pipelineCursor.first(name);
        output = IDataUtil.getIData(pipelineCursor);

        // if the value is a list of lines, take the first line
        if( output == null ){
            // Read from the cursor still positioned by first(name), so this is the raw value of
            // the same entry.
            Object[] o  = (Object[]) pipelineCursor.getValue();

            if( o instanceof IData[] ){
                IData[] lines = (IData[]) o;
                output = lines[0];
            }
        }

        pipelineCursor.destroy();
        return output;
    }


    public static String getIDataString(IData pipeline, String name)
            throws ServiceException
    {
        String output = null;
        IDataCursor pipelineCursor = pipeline.getCursor();

        pipelineCursor.first(name);
        output = IDataUtil.getString(pipelineCursor);

        pipelineCursor.destroy();
        return output;

    }

    // puts an object into a pipeline with a specified data name.
    public static void putIDataObject(IData pipeline, String name,
            Object object) throws ServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();

        // Every existing entry with this name is removed first, so repeated puts replace the key
        // rather than duplicate it.
        deleteIDataKey(pipeline, name);
        pipelineCursor.insertBefore(name, object);
        pipelineCursor.destroy();
    }

    //gets the first key in a pipelinecursor
    public static String getIDataKey(IData pipeline) throws ServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();

        // The record's entry order decides the result; getMap relies on the interface record being
        // the first entry of IR.
        pipelineCursor.first();
        String name = pipelineCursor.getKey();

        pipelineCursor.destroy();
        return name;
    }
    
    public static void deleteIData(IData pipeline)
            throws ServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();

        // Deletes from the front until first() finds nothing, which empties the record the caller
        // holds; the error paths rely on this to drop all earlier outputs.
        while (pipelineCursor.first()) {
            pipelineCursor.delete();
        }

        pipelineCursor.destroy();
    }
    
    public static void deleteIDataKey(IData pipeline, String name)
            throws ServiceException
    {
        IDataCursor pipelineCursor = pipeline.getCursor();


        // Loops so that every duplicate entry with this name is removed, not just the first.
        while (pipelineCursor.first(name)) {
            pipelineCursor.delete();
        }

        pipelineCursor.destroy();
    }
    
    /**
     * Follows key, DATAAREA and HEADER inside the IR record and returns HEADER's UTRANSTYPE, which
     * may be null.
     */
    public static String getUtranstype(IData irdata, String key)
            throws ServiceException
    {
        IData interfaceRecord = getIDataObject(irdata, key);

        IData irDataArea = getIDataObject(interfaceRecord, "DATAAREA");

        if (irDataArea == null)
        {
            throw new ServiceException("Can not find DATAAREA in record");
        }

        IData irDataHeader = getIDataObject(irDataArea, "HEADER");

        if (irDataHeader == null)
        {
            throw new ServiceException("Can not find HEADER in record");
        }

        return getIDataString(irDataHeader, "UTRANSTYPE");
    }
    
    
    // this method takes an XML string and converts it to a record
    public static IData stringToIData(String xmlString) throws Exception {
        // Works in a scratch pipeline. stringToDocument runs first because documentToRecord works
        // on what it leaves there, and the resulting record is read from boundNode.
        IData pipeline = IDataFactory.create();    
       
        putIDataObject(pipeline, "xmldata", xmlString);

        Service.doInvoke("pub.web", "stringToDocument", pipeline);
        Service.doInvoke("pub.web", "documentToRecord", pipeline);

        return getIDataObject(pipeline, "boundNode");
    }
    
    
    // builds the transid from the destination, the transid, the utranstype and the header id fields
        public static String createTransid(IData controlArea, IData header, String utranstype)
                throws ServiceException
        {
            // Builds DESTINATION|TRANSID_utranstype, then appends _value for each listed header
            // field that is present. For example, D1, 42, MPOI, PONUM 1001 and ITEMNUM 7 give
            // D1|42_MPOI_1001_7. WONUM and REFWO are added only when GLACCOUNT, or otherwise
            // GLDEBITACCT, is non-empty, so MWI with no GL account yields D1|42_MWI.
            final String divider = "_";
            Debug.log(4, "utranstype ====   " + utranstype);
            String[] transidFields = getTransidFields(utranstype);
    
            String id = getIDataString(controlArea, "TRANSID");
            String dest = getIDataString(controlArea, "DESTINATION");
            String transid = dest +"|" + id + divider + utranstype;     
            String glaccount = getIDataString(header, "GLACCOUNT");
                
            if( glaccount == null || glaccount.equals("")) { 
               glaccount = getIDataString(header, "GLDEBITACCT");
            }
            
    
            // A utranstype that is not in the table gets no header fields, only the base id.
            if (transidFields == null) { 
             return transid;
            }
            
            for( int i = 0; i < transidFields.length; i++)
            {
                if( getIDataString(header, transidFields[i]) != null ){
                    // work order numbers are only added when a GL account is present
                    if( transidFields[i].equals("WONUM") || transidFields[i].equals("REFWO")) {
                        if( glaccount != null && !glaccount.equals("")){
                            transid = transid + divider + getIDataString(header, transidFields[i]);
                        } else { 
                            continue;
                        }
                    } else {
                       transid = transid + divider + getIDataString(header, transidFields[i]); 
                    }
                } else {
                    continue;
                }
            }    
            
            
            return transid;
            
        }
    
        
    
    
        // this method return the fields used in the transid
        public synchronized static String[] getTransidFields(String utranstype) throws ServiceException
        {
            // The table is built lazily on first lookup, under the same lock as the build.
            if(idFields == null || idFields.isEmpty())
                buildIDTable();
            
            // Returns null for a code not in the table; otherwise it returns the shared static
            // array itself.
            return (String[]) idFields.get(utranstype);  
        }
        
        
        
    /**
     * Replaces the table with a new one holding 14 codes. It is synchronized on the class like
     * getTransidFields, so a lookup cannot run while the table is being filled.
     */
    public synchronized static void buildIDTable()
            throws ServiceException
    {
        idFields = new Hashtable();
        
        idFields.put( "MWI", MWI);
        idFields.put( "MWU", MWU);
        idFields.put( "MPRI", MPRI);
        idFields.put( "MPOI", MPOI);
        idFields.put( "MPOU", MPOU);
        idFields.put( "MRCV", MRCV);
        idFields.put( "MAPIMM", MAPIMM);
        idFields.put( "MAPIFI", MAPIFI);
        idFields.put( "MISU", MISU);
        idFields.put( "MRSVI", MRSVI);
        idFields.put( "MRSVU", MRSVU );
        idFields.put( "MRSVD", MRSVD );
        idFields.put( "MLPYI", MLPYI);
        idFields.put( "MICGL", MICGL);

       
    }
  
    

}

/*
 * Static pipeline services that route and label interface records, each reading its inputs from
 * the shared IData pipeline and writing its outputs back to it. For inbound data, getRecord parses
 * the xmldata string into a record and sets retCode to OK. getServiceName and getOrgSiteId require
 * that OK before they look up the map name and transaction type in serviceName.config or fill
 * ORGID and SITEID. getTransname turns the ControlArea TRANSID into a file name. For outbound
 * data, getMap derives serviceName from the first key of the IR record and writes one built
 * TRANSID onto both the IR and ER control areas. getMap, getTransname, getServiceName,
 * getOrgSiteId and getRecord catch their failures, clear the pipeline and leave an XML errorCode
 * result rather than throwing.
 */
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public final class SAPAdapter {

    static final SAPAdapter _instance = new SAPAdapter();

    /**
     * Parsed contents of serviceName.config, shared by all calls. It stays null until getPropFile
     * first loads without error; after that getServiceName reuses it and does not read the file
     * again.
     */
    static Properties prop;
    
    static SAPAdapter _newInstance(){ return new SAPAdapter(); }
    static SAPAdapter _cast(Object o){ return (SAPAdapter)o; }
    
    
    // loads serviceName.config from the sapintegration package config directory
    public static final void getPropFile(IData pipeline) throws ServiceException{
        Properties loaded = new Properties();
        
        String userDir = System.getProperty("user.dir");
        String separator = File.separator;
        String file = userDir + separator + "packages"+ separator + "sapintegration" + separator + "config" + separator + "serviceName.config";
        Debug.log(1, "Using "+file);
        
        File f = new File(file);
        try {
            FileInputStream fis = new FileInputStream(f);
            loaded.load(fis);
            fis.close();
            prop = loaded;
        } catch (FileNotFoundException ex) {
            throw new ServiceException("Can not fine file:  serviceName.config.  " + ex);
        } catch (IOException ex) {
            throw new ServiceException("Error opening file: serviceName.config.  " + ex);
        }
    }
    
    
    /**
     * Writes a fixed invalid-utranstype failure into the pipeline without throwing. Everything
     * already in the pipeline is removed first; then retCode is set to error, result to an XML
     * errorCode document and STATUS to FAIL. These are the same three keys the other services set
     * when they fail.
     */
    public static final void createErrorCode(IData pipeline) throws ServiceException {
        String message = "Utranstype is invalid";
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "retCode", "error");
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>"+ message+ "</errorCode>");
        SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
        Debug.log(1, "Utranstype is invalid");
    }

    
    /**
     * Expects mxdata to hold an IR record whose first entry is the interface record, with
     * CONTROLAREA and a DATAAREA holding HEADER. serviceName is written before the later checks,
     * so a failure after that point still wipes it in the catch. Any ServiceException in the try,
     * including those from SAPUtil and setERTransid, becomes a result errorCode and the method
     * returns normally; only result is left in the pipeline.
     */
    public static final void getMap(IData pipeline) throws ServiceException
    {
        //do the following:
        //  (1) find the 'key' for the service (the first key in the IR record), example: 'INVOICE_GL'
        //  (2) derive the service name from the 'key'
        //  (3) build the transid from the control area, the UTRANSTYPE value
        //      and the id fields of the header

        IData mxData = SAPUtil.getIDataObject(pipeline, "mxdata");
        try
        {
            if (mxData == null)
            {
                throw new ServiceException("Can't get MAXIMO data");
            }

            IData irRecord = SAPUtil.getIDataObject(mxData, "IR");

            if (irRecord == null)
            {
                throw new ServiceException("No IR record");
            }

            // (1)
            String key = SAPUtil.getIDataKey(irRecord);
            // UTRANSTYPE comes from the HEADER under the DATAAREA of the interface record; a
            // missing DATAAREA or HEADER throws here, before the checks below.
            String utranstype = SAPUtil.getUtranstype(irRecord, key);

            // (2)
            if (key == null)
            {
                throw new ServiceException("Interface key missing from IR record");
            }
            else
            {
                // GL account keys are used as the service name as they are
                if( key.endsWith("_GL")) {
                 // For example, INVOICE_GL gives serviceName INVOICE_GL, with no OUT suffix.
                 SAPUtil.putIDataObject(pipeline, "serviceName", key);
                } else {
                    String prefix = "";
                    
                    // Only INVOICE takes a prefix: the characters of utranstype after its third
                    // become the prefix. So XICMM gives MM and serviceName MMINVOICEOUT, while a
                    // value of three characters or fewer gives an empty prefix and INVOICEOUT.
                    if( key.equals("INVOICE")){
                       if( utranstype == null || utranstype.equals("")){
                           throw new ServiceException("Invalid invoice utranstype, must be XICMM or XICFI");
                       } else if ( utranstype.length() > 3){
                           prefix = utranstype.substring(3);
                       }
                    }
                    // Other keys just get OUT appended; for example, PO gives POOUT.
                    SAPUtil.putIDataObject(pipeline, "serviceName", prefix + key + "OUT" );
                }
            }

            IData interfaceRecord = SAPUtil.getIDataObject(irRecord, key);

            if (interfaceRecord == null)
            {
                throw new ServiceException("Interface key missing from IR record");
            }

            IData controlArea = SAPUtil.getIDataObject(interfaceRecord, "CONTROLAREA");

            if (controlArea == null)
            {
                throw new ServiceException("No Control Area in IR record");
            }

            IData dataArea = SAPUtil.getIDataObject(interfaceRecord, "DATAAREA");

            if (dataArea == null)
            {
                throw new ServiceException("No Data Area in IR record");
            }

            IData header = SAPUtil.getIDataObject(dataArea, "HEADER");

            if (header == null)
            {
                throw new ServiceException("No Header in IR record");
            }


            //(3)
            // call method to build transid
            String transId = SAPUtil.createTransid(controlArea, header, utranstype);


            // save transid
            SAPUtil.putIDataObject(controlArea, "TRANSID", transId);

            // copy the transId onto the ER record
            setERTransid(mxData, transId);
        }
        catch (ServiceException serviceException)
        {
            // Removes every key, including the serviceName set above, before writing the error
            // result.
            SAPUtil.deleteIData(pipeline);
            SAPUtil.putIDataObject(
            pipeline,
            "result",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + serviceException.getMessage() + "</errorCode>");
            return;
        }
    }


    /**
     * Needs xmldata to be a record already, as getRecord leaves it, with a ControlArea holding
     * TRANSID. Replacing every pipe with an underscore turns, for example, D1|42_MPOI_1001_7 into
     * the file name D1_42_MPOI_1001_7.xml. Failures leave retCode error, an errorCode result and
     * STATUS FAIL.
     */
    public static void getTransname(IData pipeline) throws ServiceException
    {
        try
        {
            IData xmlData = SAPUtil.getIDataObject(pipeline, "xmldata");

            if (xmlData == null)
            {
                throw new ServiceException("Can't get MAXIMO data.");
            }

            IData controlArea = SAPUtil.getIDataObject(xmlData, "ControlArea");

            if (controlArea == null)
            {
                throw new ServiceException("getServiceName() no controlArea in IR ");
            }

            String transid = SAPUtil.getIDataString(controlArea, "TRANSID");

            // replaces the pipes in the transid with underscores
            transid = transid.replace('|', '_');

            // putting filename that will be used to save the file
            SAPUtil.putIDataObject(pipeline, "fileName", transid + ".xml");
        }
        catch (ServiceException se)
        {
            SAPUtil.deleteIData(pipeline);
            SAPUtil.putIDataObject(pipeline, "retCode", "error");
            SAPUtil.putIDataObject(
            pipeline,
            "result",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + se.getMessage() + "</errorCode>");
            SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
            return;
        }
    }


    // service to get the name of the service to be invoked
    public static final void getServiceName(IData pipeline) throws ServiceException {
      
        // A missing utranstype is not rejected here. Java string concatenation turns it into the
        // lookup keys MAPNAME.null and TRANSTYPE.null, which then fail the empty checks unless the
        // file defines them.
        String utranstype = SAPUtil.getIDataString(pipeline, "utranstype");
        String retCode = SAPUtil.getIDataString(pipeline, "retCode");

        try {
            // error checking to make sure all the following services are run successfully
            if( ! "OK".equals(retCode) ) {
                // An earlier step has already failed and filled the pipeline with its error, or
                // found no record and set no retCode, so the pipeline is left as it is.
                return;
            }

            // Loaded lazily by the first call that passes the gate; a missing file throws from
            // getPropFile, and the catch below turns that into an error result.
            if(prop == null)
                getPropFile(pipeline);
            
            // Both entries are keyed by utranstype, so MPOI reads MAPNAME.MPOI and TRANSTYPE.MPOI.
            // Both must be present and non-empty. The map name is checked first, so its message is
            // reported when both are missing.
            String serviceName = prop.getProperty("MAPNAME." + utranstype);
            String transtype = prop.getProperty("TRANSTYPE." + utranstype);
            
            if ( serviceName == null || serviceName.equals("")){
                 throw new ServiceException("serviceName.config service name section does not contain the following utranstype = "+ utranstype);
            } 
            else {
                if( transtype == null || transtype.equals("")){
                    throw new ServiceException("serviceName.config does not contain the correct transtype");
                }
                else {
                    SAPUtil.putIDataObject(pipeline, "serviceName", serviceName );
                    SAPUtil.putIDataObject(pipeline, "transtype", transtype );
                }
            }
            
        } 
        catch (ServiceException serviceException) {
            SAPUtil.deleteIData(pipeline);
            SAPUtil.putIDataObject(pipeline, "retCode", "error");
            SAPUtil.putIDataObject(
            pipeline,
            "result",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + serviceException.getMessage() + "</errorCode>");
            SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
            return;
        }
    
    }
    
    
    /**
     * Sets ORGID and SITEID on the pipeline. The ControlArea values are used when present. When
     * ORG and SITE are both null or empty, BUKRS comes from the Header and WERKS from the
     * first Line, or from the Header if there is no Line.
     */
    public static final void getOrgSiteId(IData pipeline) throws ServiceException {

        String retCode = SAPUtil.getIDataString(pipeline, "retCode");

        try {
            // Same gate as getServiceName: without retCode OK from getRecord, the pipeline is left
            // untouched.
            if( ! "OK".equals(retCode) ) return;

            String org, site;

            IData sapData = SAPUtil.getIDataObject(pipeline, "xmldata");

            if (sapData == null) {
                throw new ServiceException("Cannot find SAP data.");
            }

            IData controlArea = SAPUtil.getIDataObject(sapData, "ControlArea");

            if (controlArea == null) {
                throw new ServiceException("No ControlArea on SAP record");
            }

            org  = SAPUtil.getIDataString(controlArea, "ORG");    
            site = SAPUtil.getIDataString(controlArea, "SITE");  

            // without ORG/SITE on the control area, take them from the header and line
            if( ( org == null || org.equals("")) && (site == null || site.equals("")) )
            {
                IData dataArea = SAPUtil.getIDataObject(sapData, "DataArea");
                
                if (dataArea == null){
                    throw new ServiceException("No DataArea on SAP record ");
                }
    
                IData header = SAPUtil.getIDataObject(dataArea, "Header");
    
                if (header == null){
                    throw new ServiceException("No Header on SAP record ");
                }
                
                // getIDataLine returns Line itself or, when Line holds a list, its first element,
                // so only the first line's WERKS is used.
                IData line = SAPUtil.getIDataLine(dataArea, "Line");
           
                boolean hasLine = (line != null);
    
                // getOrg and getSite write ORGID and SITEID into the pipeline themselves; the
                // returned values are only kept in these locals.
                org  = getOrg(pipeline, header);
                site = getSite(pipeline, header, line, hasLine);
            } 
            else 
            {
                SAPUtil.putIDataObject(pipeline, "ORGID", org);
                SAPUtil.putIDataObject(pipeline, "SITEID", site );
                
            }
            
        } catch (ServiceException serviceException) {
            SAPUtil.deleteIData(pipeline);
            SAPUtil.putIDataObject(pipeline, "retCode", "error");
            SAPUtil.putIDataObject(
            pipeline,
            "result",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + serviceException.getMessage() + "</errorCode>");
            SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
            return;
        }
    
    }
  
    /**
     * Copies the header BUKRS into ORGID as it is; a missing BUKRS is not treated as an error.
     */
    public static final String getOrg(IData pipeline, IData header) throws ServiceException { 
        String orgid = SAPUtil.getIDataString(header, "BUKRS");   
        SAPUtil.putIDataObject(pipeline, "ORGID", orgid);
        return orgid;
    }

    /**
     * hasLine chooses where WERKS is read from: the line when one was found, otherwise the header.
     * getOrgSiteId passes line != null, so line is not read when hasLine is false.
     */
    public static final String getSite(IData pipeline, IData header, IData line, boolean hasLine)throws ServiceException {
     
        String siteid;
        
        if( hasLine)
        {
            siteid = SAPUtil.getIDataString(line, "WERKS");   
            SAPUtil.putIDataObject(pipeline, "SITEID",  siteid);
        } 
        else 
        {
            siteid = SAPUtil.getIDataString(header, "WERKS");    
            SAPUtil.putIDataObject(pipeline, "SITEID", siteid);
        }
        
        return siteid;
     
    }  
    
    /**
     * Replaces the xmldata string with the parsed record under the same key and sets retCode to
     * OK, which the later services require. A missing string or a null conversion result returns
     * quietly with no retCode, so those services then skip their work. Any exception from parsing
     * clears the pipeline and leaves an error result.
     */
    public static final void getRecord(IData pipeline) throws ServiceException {
    
        String xmlString = SAPUtil.getIDataString(pipeline, "xmldata");
        try
        {
            if( xmlString == null) return;

            IData record = SAPUtil.stringToIData(xmlString);

            if( record == null ) return;

            SAPUtil.putIDataObject(pipeline, "xmldata", record);
            SAPUtil.putIDataObject(pipeline, "retCode", "OK");
            
        }
        catch(Exception e){
             SAPUtil.deleteIData(pipeline);
             SAPUtil.putIDataObject(pipeline, "retCode", "error");
             SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>"+ e.getMessage()+ "</errorCode>");
             SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
             return;
        }
    }
    

    
    // sets the TRANSID field on the ControlArea of the ER record
    public static final void setERTransid(IData mxData, String transId) throws ServiceException {

        

        // Called by getMap after the IR control area is updated. The ER record uses the mixed-case
        // key ControlArea, while IR uses CONTROLAREA. Each missing level throws, which getMap
        // reports as its error result.
        if(mxData == null){
            throw new ServiceException("Can't get MAXIMO data");
        }

        IData erRecord = SAPUtil.getIDataObject(mxData, "ER");

        if ( erRecord == null) {
            throw new ServiceException("No ER record");
        }

        IData controlArea = SAPUtil.getIDataObject(erRecord, "ControlArea");

        if (controlArea == null){
            throw new ServiceException("No Control Area found for ER record");
        }
       
        SAPUtil.putIDataObject(controlArea, "TRANSID", transId);
    }
    

}

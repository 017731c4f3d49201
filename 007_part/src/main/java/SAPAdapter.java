/*
 * Supplies webMethods Integration Server services that read and write a shared pipeline IData to
 * route records between SAP and MAXIMO. getRecord parses the "xmldata" string into an IData and
 * sets retCode to "OK"; getServiceName and getOrgSiteId do nothing unless retCode is "OK", so
 * getRecord must run before them. getServiceName resolves map and transaction names from
 * serviceName.config, which getPropFile loads into the static prop on first use. getMap and
 * getTransname derive a service name and a file name from record fields. When one of these
 * services fails, it calls SAPUtil.deleteIData on the pipeline and writes an XML errorCode into
 * "result".
 */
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
/**
 * Built once when the class loads; _newInstance returns a separate new object each time it is
 * called.
 */
static final SAPAdapter _instance = new SAPAdapter();
/**
 * Shared by every call: null until getPropFile loads the file successfully, then reused by
 * getServiceName without reading the file again.
 */
static Properties prop = null;

static SAPAdapter _newInstance() { return new SAPAdapter(); }

static SAPAdapter _cast(Object o) { return (SAPAdapter)o; }

// --- <<IS-START-SHARED>> ---
// --- <<IS-END-SHARED>> ---

public static final void getPropFile (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getPropFile)>> ---
    Properties loaded = new Properties();

    // Resolved against the server's working directory, giving
    // <user.dir>/packages/sapintegration/config/serviceName.config.
    String userdir = System.getProperty("user.dir");
    String fsep = File.separator;
    System.out.println("Using " + userdir + fsep + "packages" + fsep + "sapintegration" + fsep + "config" + fsep + "serviceName.config");
    File serviceNameFile = new File (userdir + fsep + "packages" + fsep + "sapintegration" + fsep + "config" + fsep + "serviceName.config");
    FileInputStream fileInputStream;

    try {
        fileInputStream = new FileInputStream(serviceNameFile);
        loaded.load(fileInputStream);
        fileInputStream.close();
        // Assigned only after load returns, so a failed read leaves prop unchanged and a later
        // getServiceName call tries to load again.
        prop = loaded;
    }
    catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first or the
        // missing-file message would never be used.
        throw new ServiceException("Can not fine file:  serviceName.config.  " + e);
    }
    catch (IOException e) {
        throw new ServiceException("Error opening file: serviceName.config.  "  + e);
    }
    // --- <<IS-END>> ---

                
}

/**
 * Uses a fixed message, clears the pipeline and sets retCode "error", the errorCode XML in result
 * and STATUS "FAIL", then logs the message at level 1.
 */
public static final void createErrorCode (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(createErrorCode)>> ---
    String errorcode = "Utranstype is invalid";
    SAPUtil.deleteIData(pipeline);

    SAPUtil.putIDataObject(pipeline, "retCode", "error");
    SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + errorcode + "</errorCode>");
    SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
    Debug.log(1, errorcode);
    // --- <<IS-END>> ---

                
}

public static final void getMap (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getMap)>> ---
    IData mxdata = SAPUtil.getIDataObject(pipeline, "mxdata");

    try {
        if (mxdata == null)
            throw new ServiceException("Can't get MAXIMO data");

        // The interface name is the key returned by SAPUtil.getIDataKey for the IR record, not one
        // of its values.
        IData rec = SAPUtil.getIDataObject(mxdata, "IR");
        if (rec == null)
            throw new ServiceException("No IR record");

        String interfaceName = SAPUtil.getIDataKey(rec);
        if (interfaceName == null)
            throw new ServiceException("Interface key missing from IR record");
        // Names ending in "_GL" are used as they are, with no prefix and no "OUT" suffix, so
        // "XYZ_GL" becomes the serviceName "XYZ_GL".
        if (interfaceName.endsWith("_GL")) {
            SAPUtil.putIDataObject(pipeline, "serviceName", interfaceName);
            return;
        }

        String prefix = "";
        if (interfaceName.equals("INVOICE")) {
            String utranstype = SAPUtil.getUtranstype(rec, interfaceName);
            // Only INVOICE reads utranstype; a value of three characters or fewer leaves prefix
            // empty, so "XIC" gives "INVOICEOUT".
            if (utranstype == null || utranstype.equals(""))
                throw new ServiceException("Invalid invoice utranstype, must be XICMM or XICFI");
            // strip the three-character prefix from the utranstype
            if (utranstype.length() > 3)
                prefix = utranstype.substring(3);
        }
        // Runs after the prefix step, which applies only to INVOICE, so SERVRECTRANS always maps
        // to "MATRECTRANSOUT".
        if (interfaceName.equals("SERVRECTRANS"))
            interfaceName = "MATRECTRANS";

        // The name is the prefix, the interface name and "OUT". For example, INVOICE with
        // utranstype XICMM gives "MMINVOICEOUT", and SERVRECTRANS gives "MATRECTRANSOUT".
        SAPUtil.putIDataObject(pipeline, "serviceName", prefix + interfaceName + "OUT");
    }
    catch (ServiceException e) {
        // This handler writes only "result"; it does not set retCode or STATUS.
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + e.getMessage() + "</errorCode>");
    }
    // --- <<IS-END>> ---

                
}

public static void getTransname (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getTransname)>> ---

    String transid = null;
    IData data = null;
    try {
        data = SAPUtil.getIDataObject (pipeline, "xmldata");
        if (data == null)
            throw new ServiceException ("Can't get MAXIMO data.");

        IData ctrlarea = SAPUtil.getIDataObject (data, "ControlArea");
        if (ctrlarea == null)
            throw new ServiceException ("getServiceName() no controlArea in IR ");
        transid = SAPUtil.getIDataString(ctrlarea, "TRANSID");
        // Turns each '|' into '_' for the file name, so TRANSID "A|B" gives "A_B.xml".
        transid = transid.replace('|','_');
        SAPUtil.putIDataObject (pipeline, "fileName", transid + ".xml");
    }

    catch (ServiceException e) {
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "retCode", "error");
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + e.getMessage() + "</errorCode>");
        SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
    }
    // --- <<IS-END>> ---

                
}

public static final void getServiceName (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getServiceName)>> ---
    String utranstype = SAPUtil.getIDataString(pipeline, "utranstype");
    String retCode = SAPUtil.getIDataString(pipeline, "retCode");
    String serviceName = null;
    String transtype = null;

    try {
        // A retCode other than "OK", including null, means getRecord did not succeed, so the
        // pipeline is left as it is.
        if (!"OK".equals(retCode))
            return;
        // Loads the file on first use; if that fails, its ServiceException reaches the catch below
        // and becomes an error result.
        if (prop == null)
            getPropFile(pipeline);
        // The keys are built by concatenation, so utranstype "XICMM" looks up "MAPNAME.XICMM" and
        // "TRANSTYPE.XICMM", and a null utranstype looks up "MAPNAME.null".
        serviceName = prop.getProperty("MAPNAME." + utranstype);
        transtype = prop.getProperty("TRANSTYPE." + utranstype);

        if (serviceName == null || serviceName.equals("")) {
            throw new ServiceException("serviceName.config service name section does not contain the following utranstype = " + utranstype);
        }
        if (transtype == null || transtype.equals("")) {
            throw new ServiceException("serviceName.config does not contain the correct transtype");
        }
        SAPUtil.putIDataObject(pipeline, "serviceName", serviceName);
        SAPUtil.putIDataObject(pipeline, "transtype", transtype);
    }

    catch (ServiceException e) {
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "retCode", "error");
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + e.getMessage() + "</errorCode>");
        SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
    }
    // --- <<IS-END>> ---

                
}

public static final void getOrgSiteId (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getOrgSiteId)>> ---
    String orgid = null, siteid = null, retCode;
    retCode = SAPUtil.getIDataString(pipeline, "retCode");
    IData xmldata;
    boolean hasLine = true;
    try {
        // Returns early unless getRecord has set retCode to "OK".
        if (!"OK".equals(retCode))
            return;
        xmldata = SAPUtil.getIDataObject (pipeline, "xmldata");
        if (xmldata == null)
            throw new ServiceException("Cannot find SAP data.");
        IData ctrlarea = SAPUtil.getIDataObject (xmldata, "ControlArea");
        if (ctrlarea == null)
            throw new ServiceException("No ControlArea on SAP record");
        orgid = SAPUtil.getIDataString(ctrlarea, "ORGID");
        siteid = SAPUtil.getIDataString(ctrlarea, "SITEID");
        // If either ID is non-empty on the ControlArea, both are copied as they are (the other may
        // be null or empty) and DataArea is not read.
        if ((orgid != null && !orgid.equals("")) || (siteid != null && !siteid.equals(""))) {
            SAPUtil.putIDataObject(pipeline, "ORGID", orgid);   
            SAPUtil.putIDataObject(pipeline, "SITEID", siteid);
            return;
        }
        IData dataarea = SAPUtil.getIDataObject (xmldata, "DataArea");
        if (dataarea == null)
            throw new ServiceException("No DataArea on SAP record ");

        IData header = SAPUtil.getIDataObject(dataarea, "Header");
        if (header == null)
            throw new ServiceException("No Header on SAP record ");

        // the site comes from the line when there is one, otherwise from the header
        IData line = SAPUtil.getIDataLine(dataarea, "Line");
        // With no Line element, getSite takes WERKS from the header instead.
        if (line == null)
            hasLine = false;
        // getOrg and getSite write ORGID and SITEID into the pipeline themselves; the values they
        // return are not used here.
        orgid = getOrg(pipeline, header);
        siteid = getSite(pipeline, header, line, hasLine);

    }

    catch (ServiceException e) {
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "retCode", "error");
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + e.getMessage() + "</errorCode>");
        SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
    }
    // --- <<IS-END>> ---

                
}

/**
 * Takes the organization from the header's BUKRS field, stores it as ORGID and returns it.
 */
public static final String getOrg (IData pipeline, IData header)
        throws ServiceException
{
    // --- <<IS-START(getOrg)>> ---
    String orgid = SAPUtil.getIDataString(header, "BUKRS");
    SAPUtil.putIDataObject(pipeline, "ORGID", orgid);
    return orgid;
    // --- <<IS-END>> ---

                
}

/**
 * When hasLine is true, line must be non-null, because WERKS is read from it.
 */
public static final String getSite (IData pipeline, IData header, IData line, boolean hasLine)
        throws ServiceException
{
    // --- <<IS-START(getSite)>> ---
    String siteid = null;
    // A line's WERKS takes precedence over the header's; either value is stored as SITEID and
    // returned.
    if (hasLine) {
        siteid = SAPUtil.getIDataString(line, "WERKS");
        SAPUtil.putIDataObject(pipeline, "SITEID", siteid);
        return siteid;
    } else {
        siteid = SAPUtil.getIDataString(header, "WERKS");
        SAPUtil.putIDataObject(pipeline, "SITEID", siteid);
        return siteid;
    }

    // --- <<IS-END>> ---

                
}

public static final void getRecord (IData pipeline)
        throws ServiceException
{
    // --- <<IS-START(getRecord)>> ---
    IData record = null;
    // Expects the raw record as a string; on success the same key is overwritten with the parsed
    // IData.
    String xmldata = SAPUtil.getIDataString(pipeline, "xmldata");
    try {
        // A null string, or a parse that yields null, returns without setting retCode, so the
        // services that require "OK" skip their work.
        if (xmldata == null)
            return;
        record = SAPUtil.stringToIData(xmldata);
        if (record == null)
            return;

        SAPUtil.putIDataObject(pipeline, "xmldata", record);
        SAPUtil.putIDataObject(pipeline, "retCode", "OK");
    }
    catch (Exception e) {
        SAPUtil.deleteIData(pipeline);
        SAPUtil.putIDataObject(pipeline, "retCode", "error");
        SAPUtil.putIDataObject(pipeline, "result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><errorCode>" + e.getMessage() + "</errorCode>");
        SAPUtil.putIDataObject(pipeline, "STATUS", "FAIL");
    }
    // --- <<IS-END>> ---

                
}
}

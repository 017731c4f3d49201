package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetUtil;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Description:  Map a received Invoice
 *
 */
public class MapFIAPIn extends SAPData
{
	private String siteid;
	private Values dataArea;
	private Values header;
	private Values[] invoiceLines;


    /**
     * <code>convert</code>-This is the driver routine for the control and data processing.
     * It gets the DataArea from the iRequest, based on DataArea it gets the Header details,
     * gets the Invoice lines from the DataArea and calls the routines to create Header and Line details.
     */    

   
    public Values convert(Values irequest, Values response, UserInfo userInfo,String sysId) throws ServiceException, MXException, RemoteException
    {
        // Builds the Maximo invoice from the SAP DataArea. The steps run in order: control area,
        // site, header, then lines. The site must be set first because the header and line mapping
        // read siteid and the site-specific micutil.
        IfaceLog.enterProc(this,"convert");

        // Call the parent class
        super.convert(irequest, response, userInfo);

        // Get the DataArea from the request
        dataArea = irequest.getValues("DataArea");
        // Without a DataArea or a Header the message is rejected. Without Line data it is not
        // mapped at all.
        if (dataArea == null)
            throw new IfaceException("ifacesap", "nodataarea");

        // Get the Invoice header from the dataarea
        header = dataArea.getValues("Header");
        if (header == null) {
            throw new IfaceException("ifacesap", "noheaderdata");
        }

         // Get the Post Invoice line from the dataarea
        invoiceLines = dataArea.getValuesArray("Line");
        // A missing Line array returns the DataArea unchanged, with no control or header data
        // built. A Line array that is present but empty still reaches setSiteId, which reads
        // invoiceLines[0].
        if (invoiceLines == null) {
            return dataArea;
        }

        // Create the invoice XML Control data
        createControlArea(response, irequest,sysId);

         // Set the Site id
         setSiteId(userInfo,sysId);


        // Create the invoice header data
        createHeaderData(response, irequest, sysId);


        // Loop through all the invoice lines and process each record by invoking the respective functions
        int lines, i;

        lines = invoiceLines.length;

        // TOTALLINES is set before createLineData creates one INVOICELINE record per SAP line.
        // Index i therefore addresses both the SAP line and its Maximo record.
        struc.setCurrentData("TOTALLINES", lines);
        createLineData(response, "INVOICELINE", lines);
        for (i = 0; i < lines; i++) {
            Values invoiceline = invoiceLines[i];
            // Every setCurrentData call after this writes into line i. createInvoiceLineData
            // leaves the current record on a cost child, so this call also resets it for each
            // line.
            struc.setMicData(struc.getLevelData("INVOICELINE")[i]);
            createInvoiceLineData(response, irequest, invoiceline, i,sysId);
        }
        IfaceLog.returnProc(this,"convert");

        // Returns the built Maximo structure, not the SAP DataArea that the no-lines branch
        // returns.
        return this.getData().getStructure();
    }



    /**
      * <code>createHeaderData</code>-Transfers the data from the iRequest to the XML Header file
      * @param response,request-Contain the values object values from where the data to be retrieved.
      * @throws com.wm.app.b2b.client.ServiceException,psdi.util.MXException
                java.rmi.RemoteException
     */


    public void createHeaderData(Values response, Values request,String sysId) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this,"createHeaderData");

        super.createHeaderData(response, request, sysId);

        //Get the date value
        String date = header.getString("BUDAT");
        // BUDAT is converted once and used for the enter, change and status dates.
        date = S2MConvExit.getMAXDate(date);

        //Transfer the data
        struc.setCurrentData("UTRANSTYPE", header.getString("IDENT"));
        // siteid comes from setSiteId, which convert runs before this method. Run without it,
        // SITEID would be written as null.
        struc.setCurrentData("SITEID",siteid);
        struc.setCurrentData("ENTERDATE",date);
        struc.setCurrentData("CHANGEDATE",date);
        struc.setCurrentData("STATUSDATE",date);

        struc.setCurrentData("EXCHANGERATE", header.getString("KURSF"));
        struc.setCurrentData("CURRENCYCODE", header.getString("TWAER"));
        // The invoice number is the SAPSITEPREF control value followed by REFBN. For example,
        // prefix "A" and REFBN "5100001234" give "A5100001234". micutil here is the one rebuilt
        // for the site in setSiteId.
        struc.setCurrentData("INVOICENUM",SAPConvert.getSAPControl("SAPSITEPREF", micutil, sysId) + header.getString("REFBN"));
        struc.setCurrentData("VENDOR", S2MConvExit.removeLeadingZero(header.getString("LIFNR")));

        // The translator maps the internal value of each domain (INVTYPE, IVSTATUS) to its
        // external value.
        struc.setCurrentData("DOCUMENTTYPE",MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("INVTYPE", "INVOICE"));
        struc.setCurrentData("STATUS",MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("IVSTATUS", "PAID"));

        struc.setCurrentData("HISTORYFLAG", sNo);
        struc.setCurrentData("INCLUSIVE1", sYes);
        struc.setCurrentData("INCLUSIVE2", sYes);
        struc.setCurrentData("INCLUSIVE3", sYes);
        struc.setCurrentData("INCLUSIVE4", sYes);
        struc.setCurrentData("INCLUSIVE5", sYes);

        IfaceLog.returnProc(this,"createHeaderData");
    }


    /**
      * <code>createInvoiceLineData</code>-Transfers the data from the iRequest to the XML Line file.It sets all the fields of Line
      * @param result,request,invoiceline-Contain the values object values from where the data to be retrieved.
      * @param linenum-Linenum is the line number of Line
      * @throws com.wm.app.b2b.client.ServiceException,psdi.util.MXException
                java.rmi.RemoteException
     */
    public void createInvoiceLineData(Values result, Values request, Values invoiceline, int linenum,String sysId) throws ServiceException, MXException, RemoteException {
        IfaceLog.enterProc(this, "createInvoiceLineData");

        // Quantity is fixed at 1, so DMBTR carries the whole line amount. The same DMBTR value
        // fills the line cost, the loaded cost and the cost record's LINECOST.
        struc.setCurrentData("INVOICEQTY", "1");
        struc.setCurrentData("INVOICELINENUM", invoiceline.getString("REFBZ"));
        struc.setCurrentData("INVOICELINECOST", S2MConvExit.moveNegativeSign(invoiceline.getString("DMBTR")));
        struc.setCurrentData("LOADEDCOST", S2MConvExit.moveNegativeSign(invoiceline.getString("DMBTR")));

        // EXTERNALREFID has the form WERKS-GJAHR-REFBN-REFBZ. The plant and line number come from
        // the line; year and reference come from the header.
        String extref = invoiceline.getString("WERKS") + '-' + header.getString("GJAHR") +
                '-' + header.getString("REFBN") + '-' + invoiceline.getString("REFBZ");

        struc.setCurrentData("EXTERNALREFID",extref);

        struc.setCurrentData("RECEIPTREQD",MicConstants.sNo);

        //Create Invoice Cost Data
        int costlines = 1;

        // Exactly one INVOICECOST child is created under INVOICELINE linenum. linenum must be the
        // same index convert used to select this line's record.
        createNextLineData(struc.getCurrentData(),linenum, "INVOICELINE","INVOICECOST",costlines );

        for(int l = 0;l < costlines;l++ )
        {
            // Moves the current record to the cost child, so the writes in createInvoiceCostData
            // land there and not on the line.
            struc.setMicData(struc.getLevelData("INVOICELINE", linenum, "INVOICECOST")[l]);
            createInvoiceCostData(result, request, invoiceline,sysId);
        }
        IfaceLog.returnProc(this, "createInvoiceLineData");
    }

    /**
      * <code>createInvoiceCostData</code>-Transfers the data from the iRequest to the XML.It sets all the fields of Invoice Cost
      * @param result,request,invoiceline-Contain the values object values from where the data to be retrieved.
      * @throws com.wm.app.b2b.client.ServiceException,psdi.util.MXException
                java.rmi.RemoteException
     */

    public void createInvoiceCostData(Values result, Values request, Values invoiceline,String sysId) throws ServiceException, MXException, RemoteException
    {
        IfaceLog.enterProc(this, "createInvoiceCost");

        // The work order comes from each line's own AUFNR. The site, however, comes only from the
        // first line.
        struc.setCurrentData("REFWO", S2MConvExit.getWonumIn(invoiceline.getString("AUFNR"), micutil, sysId));
        struc.setCurrentData("COSTLINENUM", "1");
        // The single cost record takes 100 percent of the line, so its LINECOST equals the line's
        // INVOICELINECOST.
        struc.setCurrentData("PERCENTAGE", "100");
        struc.setCurrentData("CHARGESTORE", sNo);
        struc.setCurrentData("LINECOST", S2MConvExit.moveNegativeSign(invoiceline.getString("DMBTR")));
        struc.setCurrentData("PRICEVAR", "0");


        IfaceLog.returnProc(this, "createInvoiceCost");
    }


    /**
      * <code>setSiteId</code>-Determines the siteid from the workorder number.
      * @param userInfo,sysId-The user info to set the site on and the system id of the control list.
      * @throws com.wm.app.b2b.client.ServiceException,psdi.util.MXException
                java.rmi.RemoteException
     */

	public void setSiteId(UserInfo userInfo,String sysId) throws ServiceException, MXException, RemoteException
	{
		IfaceLog.enterProc(this, "setSiteId");

        // Only the first line's work order decides the site for the whole invoice.
        String wonum = invoiceLines[0].getString("AUFNR");
		wonum = S2MConvExit.getWonumIn(wonum, micutil, sysId);

        // An empty or missing work order ends the transaction with SKIP_TRANSACTION, after a
        // console and log message.
        if (wonum == null || wonum.equals(""))
        {
            System.out.println("\t->Error: No Workorder number.");
            IfaceLog.writeLog(this, "Error: No Workorder number.");
            throw new IfaceException("iface", "SKIP_TRANSACTION");
        }


		// Reads the SAPSITEPREF rows of this system's control list that have a siteid. Each row
		// pairs a work order prefix (VALUE) with a site.
		SqlFormat sqf = new SqlFormat(getUserInfo(),"list_name = :1 and control_name = :2 and siteid is not null");
		sqf.setObject(1, "IFACE_CONTROL", "LIST_NAME", sysId);
		sqf.setObject(2, "IFACE_CONTROL", "CONTROL_NAME","SAPSITEPREF");

		MboSetRemote mboSiteSet = MXServer.getMXServer().getMboSet("IFACE_CONTROL", getUserInfo());
		mboSiteSet.setWhere(sqf.format());

		MboRemote site_control = mboSiteSet.moveNext();
		
		while (site_control != null)
		{
        String prefix = site_control.getString("VALUE");
        // Compares the first prefix.length() characters of the work order; prefix "AB" matches
        // "AB1001". A prefix longer than the work order does not match.
        String wonumPrefix = wonum.substring(0,Math.min(prefix.length(), wonum.length()));

        if (wonumPrefix.equals(prefix))
        {
            // The first matching row wins. If no row matches, siteid and the user's site are left
            // as they were.
            siteid = site_control.getString("SITEID");

            userInfo.setSite(siteid);
            // micutil is recreated after the site changes, so the later SAPSITEPREF and work order
            // lookups use this site.
            micutil = new MicSetUtil(getUserInfo());

            break;
        }

        site_control = mboSiteSet.moveNext();
		}

		// Closed on both the match and no-match paths; an exception inside the loop skips it.
		mboSiteSet.close();

		IfaceLog.returnProc(this, "setSiteId");
	}


}

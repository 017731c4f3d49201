/*
 * Installs the default SAP integration controls. init loads the database's words for yes and no
 * from maxvars and records whether existing controls may be overwritten; setExternalControls then
 * adds the shared external controls, each SAP default from getDefaultControlsList, and the
 * exit-class controls. The static fields sYes, sNo, override and the cached list are shared by
 * these calls, so init must run before setExternalControls, or override stays false and the
 * defaults fall back to the MicConstants yes/no words.
 */
package psdi.iface.install;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import psdi.iface.app.control.IfaceControl;
import psdi.iface.mic.MicConstants;
import psdi.util.MXException;

public class InstallSAPControls
{
    /**
     * Built on the first getDefaultControlsList call and reused after that, so later changes to
     * sYes or sNo do not reach entries already built.
     */
    private static ArrayList dfltSAPControlsList = null;
    /**
     * Protected so other classes in the package can read them; EXTInstallSAP passes sNo when it
     * creates the EXTSYSTYPE value-list entry.
     */
    protected static String sYes = null;
    protected static String sNo = null;

    /**
     * Defaults to false when init has not run, which the init comment maps to keeping existing
     * controls.
     */
    private static boolean override;

    public InstallSAPControls()
    {
    }


    public static void init(Connection conn, boolean bUpgrade ) throws MXException, Exception
    {
        IfaceControl.init(conn);
        // Must come before the list is built, because several defaults take their value from sNo.
        setInstallSAPYESNO(conn);
        /*
         * Upgrade keeps existing controls; otherwise they are
         * overwritten with default values
         */
        override = !bUpgrade;
    }


    public static void setExternalControls( String sSysType ) throws Exception
    {
        InstallDefaultControls.setExternalControls( sSysType );
        ControlData controlData;

        dfltSAPControlsList = getDefaultControlsList();

        //set specific external controls for SAP here
        for (int i=0; i < dfltSAPControlsList.size(); i++)
        {
            controlData = (ControlData)dfltSAPControlsList.get(i);
            // The fourth ControlData argument, when given, arrives here as the SITE or ORG level
            // of the control; override from init decides whether an existing value is replaced.
            IfaceControl.addControl(sSysType, controlData.getControlName(), controlData.getValue(), controlData.getDescription(), controlData.getSiteorgtype(), override);
        }

        //Set the SAP exit class as EXITPATH control
        IfaceControl.setControl( sSysType, "EXITPATH","psdi.iface.sap.extexit");

        // Registers the same exit class a second time, under the EXTCTL system with the system
        // type as the control name.
        IfaceControl.setControl( "EXTCTL", sSysType, "psdi.iface.sap.extexit");



    }


    /**
     * Returns the list of default Controls for SAP
     *
     * @return ArrayList
     */
    public static ArrayList getDefaultControlsList()
    {
        // Lazy build: a second call returns the same list object, entries and values unchanged.
        if ( dfltSAPControlsList == null )
        {
            //Load up the default list
            if (sYes == null || sNo == null)
            {
                sYes = MicConstants.sYes;
                sNo = MicConstants.sNo;
            }

            dfltSAPControlsList = new ArrayList();
            dfltSAPControlsList.add( new ControlData("CALSTART", "01-JAN-1995", "SAP Start Date DD-MON-YYYY") ); //SAP Start Date DD-MON-YYYY
            dfltSAPControlsList.add( new ControlData("SAPAPTYPE", "MM", "SAP AP Configuration Type") ); //SAP AP Configuration Type
            dfltSAPControlsList.add( new ControlData("SAPLANG", "E", "Language from SAP descriptions") );//Language from SAP descriptions

            dfltSAPControlsList.add( new ControlData("SAPPLANT", "PLANT", "SAP plant ", "SITE") );
            dfltSAPControlsList.add( new ControlData("SAPCOMPCD", "COMPANY", "SAP company code ", "ORG") );
            dfltSAPControlsList.add( new ControlData("GLFILLER", "_", "SAP GL filler ", "ORG") );
            dfltSAPControlsList.add( new ControlData("SAPPOPREF", "PB", "SAP PO prefix") );
            dfltSAPControlsList.add( new ControlData("SAPPRPREF", "PR", "SAP PR prefix") );
            dfltSAPControlsList.add( new ControlData("SAPPURCHORG", sNo, "SAP purchase org", "SITE") );
            dfltSAPControlsList.add( new ControlData("SAPPRTYPE","PR","SAP PR Document type"));
            dfltSAPControlsList.add( new ControlData("SAPPOTYPE","PO","SAP PO Document type"));
            dfltSAPControlsList.add( new ControlData("SAPWOMAXI", sNo, "SAP MAXI value") );
            dfltSAPControlsList.add( new ControlData("SAPWOMINV", sNo, "SAP MINV value") );
            dfltSAPControlsList.add( new ControlData("SAPMAXIPREF", sNo, "SAP MAXI prefix") );
            dfltSAPControlsList.add( new ControlData("SAPMINVPREF", sNo, "SAP MINV prefix") );
            dfltSAPControlsList.add( new ControlData("SAPSITEPREF", sNo, "SAP site prefix", "SITE") );

            dfltSAPControlsList.add( new ControlData("SAPPRGLACCT", sNo, "SAP FI GL account") );

            dfltSAPControlsList.add( new ControlData("SAPPROP", sNo, "Load SAP properties") );
            dfltSAPControlsList.add( new ControlData("SAPNSTKROOM","NS", "SAP Non-Stocked items storeroom") );
            dfltSAPControlsList.add( new ControlData("SAPGLTYPE","1","GL component number for GL type") );
            dfltSAPControlsList.add( new ControlData("SAPGLORDERTYPE","2","GL component number for order type") );
            dfltSAPControlsList.add( new ControlData("SAPGLCOSTTYPE","3","GL component number for cost type") );
            dfltSAPControlsList.add( new ControlData("SAPGLCOSTOBJ","4","GL component number for cost object") );
            dfltSAPControlsList.add( new ControlData("SAPCOSTOBJTRIM","1","Cost object number of characters to remove") );

        }


        return dfltSAPControlsList;
    }

    public static void setInstallSAPYESNO(Connection conn)throws Exception
    {
        Statement stmt = null;
        ResultSet rs = null;

        // Queries run only while either word is missing; once both are set, the method returns
        // without touching the database.
        if (sYes == null || sNo == null)
        {
            stmt = conn.createStatement();

            rs = stmt.executeQuery("select varvalue from maxvars where varname = 'YES'");
            // If several rows match, the last one wins; if none match, the field stays null and
            // getDefaultControlsList later uses the fallback.
            while (rs.next())
            {
                sYes = rs.getString(1);
            }

            rs = stmt.executeQuery("select varvalue from maxvars where varname = 'NO'");
            while (rs.next())
            {
                sNo = rs.getString(1);
            }
            // Closing the Statement also closes its ResultSet.
            stmt.close();

        }
        else
        {
            return;
        }
    }
}

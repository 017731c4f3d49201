package psdi.iface.install;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import psdi.iface.mic.MicConstants;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.iface.util.MxSql;
import psdi.util.MXException;

/**
 * Command-line installer for the SAP integration. It connects using a properties file, registers
 * the SAP controls and value list entries, resizes columns, and commits once at the end.
 */
public class EXTInstallSAP
{
    // Declare class variables
    private static Connection conn = null;


    /**
     * @param args
     */
    public static void main( String[] args ) throws Throwable
    {

        String sConfigFile = null;
        String sUpgrade = null;
        Properties props = null;


        //Load Config File
        try
        {
            //Validate Parameters
            sConfigFile = System.getProperty("configfile");
            // Both inputs are JVM system properties (-Dconfigfile, -Dupgrade), not entries of
            // args. A missing or empty value prints usage and exits with status 0.
            if ( sConfigFile == null || sConfigFile.length() < 1 )
            {
                printUsage();
                System.exit(0);
            }

            // Only "Y", in any case, means upgrade. Any other non-empty value makes the run
            // overwrite existing controls with defaults.
            sUpgrade = System.getProperty("upgrade");
            if ( sUpgrade == null || sUpgrade.length() < 1 )
            {
                printUsage();
                System.exit(0);
            }

            //Load Configuration File
            props = new Properties();
            props.load(new FileInputStream(sConfigFile));

            //Read database connection information from file
            String sDBDriver = props.getProperty ("mxe.db.driver");
            String sDBUrl = props.getProperty ("mxe.db.url");
            String sDBUser = props.getProperty ("mxe.db.user");
            String sDBPassword = props.getProperty ("mxe.db.password");

            //Verify that values were provided for the 4 required parameters
            if ( sDBDriver == null || sDBUrl == null || sDBUser == null || sDBPassword == null )
            {
                // All four keys must be present. An empty value still passes this check.
                printUsage();
                System.exit(0);
            }

            //Connect to the database
            DBConnection.getDBConnection(sDBDriver, sDBUrl, sDBUser, sDBPassword);
            conn = DBConnection.conn;
            if( conn == null ) // Unable to initiate connection to the database
            {
                System.out.println( "Attempt to connect to the database FAILED!" );
                System.out.println( "\tDatabase Driver: " + sDBDriver );
                System.out.println( "\tDatabase URL: " + sDBUrl );
                System.out.println( "\tDatabase User: " + sDBUser );
                // The password is never echoed; only a fixed mask is printed.
                System.out.println( "\tDatabase Password: ********" );
            }

            //Set boolean value for upgrade
            boolean bUpgrade = sUpgrade.equalsIgnoreCase( "Y" );

            //Set the verbosity level
            InstallMIG.verbosity = 1;

            //Initialize the package
            MxSql.init(conn);
            // All three log targets go to the file EXTInstallSAP.txt. Search it for the patterns
            // printed in the finally block.
            IfaceLog.init("EXTInstallSAP.txt", conn, MicConstants.LOGTOFILE, MicConstants.LOGTOFILE, MicConstants.LOGTOFILE);

            InstallDefaultControls.init(conn);

            // Changes are committed only after install returns. Any exception skips the commit.
            install(conn, bUpgrade);
            conn.commit();

        }
        catch (Exception e)
            {
                // Status 2 makes the finally block report errors for this run.
                IfaceLog.InstallMIGStatus = 2;
                e.printStackTrace();
                new IfaceException("EXTInstallSAP", e);
                // The finally block calls System.exit before this exception can leave main; with
                // status 2 the process exit code is 1.
                throw e;
            }
            finally
            {
              // Status 2 = errors, 1 = warnings, 0 = success
              if (IfaceLog.InstallMIGStatus == 2)
              {
                System.out.println("\n\nEXTInstallSAP program ended with ERROR/S.");
                System.out.println("To see the log file for errors, look for pattern 'Error' and 'IfaceError'.");
                IfaceLog.writeLog("EXTInstallSAP", "EXTInstallSAP program ended with ERROR/S.");
                IfaceLog.writeLog("EXTInstallSAP", "To see the log file for errors, look for pattern 'Error' and 'IfaceError'.");
              }
              else if (IfaceLog.InstallMIGStatus == 1)
              {
                System.out.println("\n\nEXTInstallSAP program ended with WARNINGS.");
                System.out.println("To see the log file for warnings, look for pattern 'Known Exception' and 'Warning'.");
                IfaceLog.writeLog("EXTInstallSAP", "EXTInstallSAP program ended with WARNINGS.");
                IfaceLog.writeLog("EXTInstallSAP", "To see the log file for warnings, look for pattern 'Known Exception' and 'Warning'.");
              }
              else if (IfaceLog.InstallMIGStatus == 0)
              {
                System.out.println("\n\nEXTInstallSAP program is done!");
                IfaceLog.writeLog("EXTInstallSAP", "EXTInstallSAP program is done!");
              }
              // The end timestamp is written on every path, including failures.
              IfaceLog.writeLog("\n\nEXTInstallSAP", "End of EXTInstallSAP at: " + (new Date()).toString());
                System.exit(IfaceLog.InstallMIGStatus == 2 ? 1 : 0);
            }

    }


    /**
     * Defaults to upgrade mode, so existing control values are kept.
     */
    public static void install(Connection conIn) throws Throwable
    {
        install(conIn, true);
    }


    /**
     * Order matters here. InstallSAPControls.init loads sNo, which the value list entry below
     * reads. setExternalControls needs IfaceControl initialised by that same call.
     */
    public static void install(Connection conIn, boolean bUpgrade) throws Throwable
    {
        //Set the connection
        InstallMIG.setConnectionHandle(conIn);

        //Initialize other packages
        InstallSAPControls.init(conIn, bUpgrade);


        //===========================================================================================//
        // Add to valuelists here
        //EXTSYSTYPE
        InstallMIG.createValueListEntry("EXTSYSTYPE", "SAP", "SAP R/3", InstallSAPControls.sNo, 2);

        //  Load the controls into the database and populate the controls list
        InstallSAPControls.setExternalControls("SAP");


        // Configuration of standard Maximo to meet SAP's requirement.
        // Only for 5.1 environment
        String sSysVersion = "5.1.0";

        // sSysVersion is fixed to "5.1.0" above, so this block always runs.
        if (sSysVersion.startsWith("5.1."))
        {
            // Must run before any configForLength or configForALN call.
            ConfigMaximo.init(conIn);
            //extend company code to 10
            ConfigMaximo.configForLength("COMPANIES", "COMPANY", 10);
            //=- SAP MAXIMUM 5.1 INTEGRATION REQUIREMENTS -=//
            ConfigMaximo.configForLength("ITEM", "ITEMNUM", 18);
            //EXTENDS THE SIZE OF THE INVENTORY BIN
            ConfigMaximo.configForLength("INVENTORY", "IL10", 10);

            //ENHANCEMENT: EXTEND THE SIZE OF THE PONUM FIELD
            ConfigMaximo.configForLength("PO", "PONUM", 11);

            ConfigMaximo.configForALN("ITEM", "IN22", 10);

            //ENHANCEMENT: EXTEND THE SIZE OF THE BACKCHARGE TO FIELD
            ConfigMaximo.configForALN("POLINE", "PLIN4", 10);

            //ENHANCEMENT: EXTEND THE SIZE OF THE BACKCHARGE TYPE FIELD
            ConfigMaximo.configForALN("POLINE", "PL4", 3);

            ConfigMaximo.configForLength("POLINE", "PL3", 9);
            ConfigMaximo.configForLength("POLINE", "PL5", 4);

            //CHANGES TO TRANSACTION TABLES
            ConfigMaximo.configForLength("MATRECTRANS", "EXTERNALREFID", 30);
            ConfigMaximo.configForLength("MATUSETRANS", "EXTERNALREFID", 30);
            ConfigMaximo.configForLength("SERVRECTRANS", "EXTERNALREFID", 30);
            ConfigMaximo.configForLength("INVOICETRANS", "EXTERNALREFID", 30);
            ConfigMaximo.configForLength("INVOICE", "EXTERNALREFID", 30);

            //=- SAP EXTENDED 5.1 INTEGRATION REQUIREMENTS -=//
            //THE ENHANCEMENT: EXTEND THE LEGTH OF THE PRNUM,
            ConfigMaximo.configForLength("PR", "PRNUM", 7);

            //ENHANCEMENT: EXTEND THE ADJUSTMENT GL
            ConfigMaximo.configForLength("PRLINE", "RL3", 9);
            ConfigMaximo.configForLength("PRLINE", "RL4", 3);
            //ENHANCEMENT: EXTEND THE ADJUSTMENT COST OBJECT FIELD
            ConfigMaximo.configForLength("PRLINE", "RL5", 4);

            //THE ENHANCEMENT: EXTEND THE LENGTH OF THE DESCRIPTION
            //FIELD ON THE WORK ORDER TABLE
            ConfigMaximo.configForLength("WORKORDER", "DESCRIPTION", 40);

            //extends the invoicenum field's length in the invoice table to 11
            ConfigMaximo.configForLength("INVOICE", "INVOICENUM", 11);
        }

        // Runs after the column changes and before the reminder. It is safe to repeat because it
        // deletes before inserting.
        insertVLEntry();

        System.out.println( "\n\n****************************************************************************************" );
        System.out.println( "\nFriendly Reminder: Please run Maximo's CONFIGURE APPLICATION to configure the database for SAP Integration." );
        System.out.println( "\n****************************************************************************************\n\n" );


    }



    /**
     * Single quotes are doubled for the SQL literal. For example, vVal it's becomes 'it''s'.
     */
    private static void updateMaxvar(String vName, String vVal)throws Exception
    {
        String update = null;
        try{

            update = "update maxvars set varvalue = '" + vVal.replace("'", "''") + "' where varname = '" + vName.replace("'", "''") + "'";

            IfaceLog.writeLog("InstallExt", update);
            MxSql.execSql(update);
        IfaceLog.writeLog("InstallExt>>", "Processed Successfully!");
        }
        catch (MXException mxe)
        {
            // Sets the error status before wrapping, so main's summary reports ERROR/S even if a
            // caller catches this.
            IfaceLog.InstallMIGStatus = 2;
            mxe.printStackTrace();
            throw new IfaceException("InstallExt", mxe);
        }
        catch (Exception e)
        {
            IfaceLog.InstallMIGStatus = 2;
            e.printStackTrace();
            throw new IfaceException("InstallExt", e);
        }
    }//updatemaxvars

    /**
     * Deleting first means a rerun leaves exactly one CATEGORY/SRV row instead of failing or
     * duplicating it. main commits both statements together after install returns.
     */
    private static void insertVLEntry()throws Exception
    {
        String sql = null;
        try{
            IfaceLog.writeLog("InstallMIG", "Making ValueList entry...");
            sql = "delete from valuelist where listname = 'CATEGORY' and value = 'SRV'";
            MxSql.execSql(sql);
            sql = "insert into valuelist(listname, value, maxvalue, valdesc, defaults, type) Values ( 'CATEGORY', 'SRV', 'SRV', 'JMIG-SAP Service Item', 'Y', 4)";
            MxSql.execSql(sql);
            IfaceLog.writeLog("InstallMIG", "Entered ValueLists for SAP Link");

        }
        catch (MXException mxe)
        {
            IfaceLog.InstallMIGStatus = 2;
            mxe.printStackTrace();
            throw new IfaceException("InstallExt", mxe);
        }
        catch (Exception e)
        {
            IfaceLog.InstallMIGStatus = 2;
            e.printStackTrace();
            throw new IfaceException("InstallExt", e);
        }
    }//insertVLEntry


    private static void printUsage()
    {
        System.out.println( "Parameter invalid or not provided." );
        System.out.println( "Usage:" );
        System.out.println( "\tjava -Dconfigfile=<configFile> -Dupgrade=<y/n> psdi.iface.install.EXTInstallSAP" );
        System.out.println( "\twhere:" );
        System.out.println( "\t\tconfigfile = properties file with database connection info" );
        System.out.println( "\t\t\tExample: MXServer.properties" );
        System.out.println( "\tupgrade  = (y/n)" );
        System.out.println( "\t\ty=do not overwrite existing controls" );
        System.out.println( "\t\tn=overwrite controls with default values" );
    }


}

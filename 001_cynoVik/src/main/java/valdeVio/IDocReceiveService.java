/*
 * Starts one JCo IDoc server for each section of IDocReceive.config and stops them again. For each
 * section, start builds server properties (gateway, program id, XML target directory, trace, and
 * the section name as idocVersion). It also builds client properties for a one-connection pool
 * named after the section. The JCO and IDoc repositories are created over that pool and passed to
 * a new IDocServer, which is registered as exception listener, started and stored in serverTable
 * under the section name. stop walks serverTable in insertion order, removing each pool and
 * stopping each server, so pools stay open between the two calls.
 */
package valdeVio;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

import java.io.File;
import java.util.Properties;

import cynoVik.LogHandler;

/**
 * All state is static: serverTable is filled by start and emptied by stop, so stop reaches only
 * servers that a start call recorded, and it stays null until the first section starts.
 */
public final class IDocReceiveService {

	// Used to store references to started IDocServers, keyed by config section
	private static IData serverTable = null;

	// Path to config file, used to configure IDocReceiveServers
	private static String receiveConfigFile = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "config" + File.separator + "IDocReceive.config";

	// ------------------------------------------------------------------------
	// INITIALIZE IDocReceiveServers
	// ------------------------------------------------------------------------
	public static final void start(IData pipeline) throws ServiceException {

		// Section names are read once up front; a failure here, such as an unreadable config file,
		// is logged under the CommonError key and no server is started.
		String[] sections = null;
		try {
			// before initialising get all SAP-RFC-Servers configured in configFile
			sections = new CIni(receiveConfigFile).getSectionNames();
		} catch (Exception ex) {
			String logMessage = new StringBuffer().append("CommonError: Error Occured in method 'valdeVio.IDocReceiveService.start': ").append(ex.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, ex, true, "CommonError", false);
			return;
		}
		// Each section is handled on its own. An exception inside the try is logged under
		// IDocReceive_<section>, its pool is removed and the loop goes on with the next section.
		// The config file is parsed again for every section.
		for (int i = 0; i < sections.length; i++) {
			String log_key = "IDocReceive";
			String name = sections[i];
			try {
				// read the config file
				CIni ini = new CIni(receiveConfigFile);

				// write informational line in logfile
				LogHandler.writeLog(null, null, null, /* initialize = */false,
						new StringBuffer().append(log_key).append("_").append(sections[i]).toString(), /* syncSAPLog = */true);

				// write informational line in logfile
				LogHandler.writeLog(null, new StringBuffer().append("# ").append(sections[i]).toString(), null, /* initialize = */false,
						new StringBuffer().append(log_key).append("_").append(sections[i]).toString(), /* syncSAPLog = */false);

				// create Properties-Object...
				Properties props = new Properties();

				// ...and fill required JCo-specific Keys
				props.put("jco.server." + "gwhost", ini.getSection(sections[i]).getValue("sap.server.gateway.host"));
				props.put("jco.server." + "gwserv", ini.getSection(sections[i]).getValue("sap.server.gateway.service"));
				// Unicode is fixed to "0" for the server connection, whatever the config holds.
				props.put("jco.server." + "unicode", "0");
				props.put("jco.server." + "progid", ini.getSection(sections[i]).getValue("sap.server.programm.id"));
				// add additional informations into Properties-Object
				props.put("xml.path", ini.getSection(sections[i]).getValue("xml.path"));
				// The section name becomes idocVersion; IDocServer reads it back for its log key
				// and to decide in serverExceptionOccurred whether an exception is one of its own.
				props.put("idocVersion", sections[i]);
				// Trace is on only for the exact value "1"; any other value sets "0". The server
				// trace follows the client trace setting.
				if (ini.getSection(sections[i]).getValue("sap.client.trace").equals("1")) {
					props.put("jco.server.trace", "1");
				} else {
					props.put("jco.server.trace", "0");
				}

				// -----------------------------------------------------------------------------------
				// CREATE CLIENTPOOL
				// -----------------------------------------------------------------------------------
				// create Properties-Object and fill required JCo-specific Keys
				Properties connectProperties = new Properties();

				// These settings feed the client pool added below with at most one connection;
				// both repositories created from that pool use it for their metadata lookups.
				connectProperties.put("jco.client." + "client", ini.getSection(sections[i]).getValue("sap.client.client"));
				connectProperties.put("jco.client." + "user", ini.getSection(sections[i]).getValue("sap.client.user.id"));
				connectProperties.put("jco.client." + "passwd", ini.getSection(sections[i]).getValue("sap.client.user.password"));
				connectProperties.put("jco.client." + "lang", ini.getSection(sections[i]).getValue("sap.client.language"));
				if (ini.getSection(sections[i]).getValue("sap.client.trace").equals("1")) {
					connectProperties.put("jco.client.trace", "1");
				} else {
					connectProperties.put("jco.client.trace", "0");
				}
				// check Load Balancing
				if (ini.getSection(sections[i]).getValue("sap.client.loadbalancing").equals("Yes")) {
					// Load balancing applies only when the setting is exactly "Yes",
					// case-sensitive; message server, system and group then take the place of the
					// direct host and system number.
					connectProperties.put("jco.client.mshost", ini.getSection(sections[i]).getValue("sap.client.lb.messageserver"));
					connectProperties.put("jco.client.r3name", ini.getSection(sections[i]).getValue("sap.client.lb.system"));
					connectProperties.put("jco.client.group", ini.getSection(sections[i]).getValue("sap.client.lb.group"));
				} else {

					connectProperties.put("jco.client." + "ashost", ini.getSection(sections[i]).getValue("sap.client.host"));
					connectProperties.put("jco.client." + "sysnr", ini.getSection(sections[i]).getValue("sap.client.sysnumber"));
				}
				// add ClientPool to JCo (parameter: poolName, MAX_CONNECTIONS,
				// Properties)
				JCO.addClientPool(name, 1, connectProperties);
				// -----------------------------------------------------------------------------------

				// CREATE REPOSITORY
				// ------------------------------------------------------------
				// create an initialized JCO.Repository
				IRepository repository = JCO.createRepository("idocReceiveRepository", name);

				// create IDoc.Repository
				IDoc.Repository idocRepository = JCoIDoc.createRepository("idocReceiveRepository", name);
				// create IDocServer
				IDocServer idocReceiveServer = new IDocServer(props, repository, idocRepository);

				// Register callback for all errors
				JCO.addServerExceptionListener(idocReceiveServer);

				// add Server, listening for IDocReceive's...
				idocReceiveServer.start();

				// write informational line in logfile
				LogHandler.writeLog(null, new StringBuffer().append("# Started IDocReceiveServer: ").append(name).toString(), null, false, new StringBuffer().append(log_key).append(
						"_").append(name).toString(), false);
				LogHandler.writeLog(null, "# ... WAITING FOR IDOC'S ...", null, false, new StringBuffer().append(log_key).append("_").append(name).toString(), false);

				Debug.log(4, new StringBuffer().append("Started IDocReceiveServer: ").append(name).toString());
				Debug.log(4, new StringBuffer().append("IDocReceiveServer ").append(name).append(" is listening now...").toString());

				// The table is created lazily. Moving to the last entry before insertAfter
				// appends, so servers are kept in start order, which stop then follows.
				if (serverTable == null) {
					serverTable = IDataFactory.create();
				}
				IDataCursor idc = serverTable.getCursor();
				idc.last();
				idc.insertAfter(name, idocReceiveServer);

			} catch (Exception e) {
				// Without this, a failure after the pool was added would leave it registered under
				// the section name.
				JCO.removeClientPool(name);
				String logMessage = new StringBuffer().append(log_key).append("_").append(name).append(": Error Occured in method 'valdeVio.IDocReceiveService.start': ")
						.append(e.toString()).toString();
				Debug.log(4, logMessage);
				LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append(log_key).append("_").append(name).toString(), false);
			}

		}

	}

	// ------------------------------------------------------------------------
	// STOP IDocReceiveServers
	// ------------------------------------------------------------------------
	public static final void stop(IData pipeline) throws ServiceException {

		// nothing to stop if no server was started
		if (serverTable == null)
			return;

		// key lives outside the try so the catch can name the entry being handled; it stays null
		// if the failure came before the first entry.
		String key = null;
		try {
			// create an cursor to iterate through the serverTable
			IDataCursor server_table_c = serverTable.getCursor();

			// An exception leaves this loop and skips the clearing below, so serverTable keeps all
			// its entries.
			while (server_table_c.hasMoreData()) {
				/* MOVE TO NEXT Map */
				server_table_c.next();
				// Get server name from map
				key = server_table_c.getKey();

				// remove the client pool before stopping the server
				JCO.removeClientPool(key);

				// stop Server
				((IDocServer) server_table_c.getValue()).stop();

				// write informational line in logfile
				LogHandler.writeLog(null, new StringBuffer().append("\r\n# Stopped IDocReceiveServer: ").append(key).append("\r\n").toString(), null, /* initialize = */false,
						new StringBuffer().append("IDocReceive").append("_").append(key).toString(), /* syncSAPLog = */false);
				Debug.log(4, new StringBuffer().append("Stopped IDocReceiveServer: ").append(server_table_c.getKey()).toString());
			}

			// Clearing serverTable lets a later start build a fresh table instead of appending to
			// entries of stopped servers.
			server_table_c.destroy();
			serverTable = null;

		} catch (Exception e) {
			String logMessage = new StringBuffer().append("IDocReceive").append("_").append(key).append(": Error Occured in method 'valdeVio.IDocReceiveService.stop': ")
					.append(e.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append("IDocReceive").append("_").append(key).toString(), false);
		}

	}

}

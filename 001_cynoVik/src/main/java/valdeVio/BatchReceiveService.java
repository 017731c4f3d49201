package valdeVio;

import com.sap.mw.jco.IFunctionTemplate;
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
 * Starts one JCo RFC server per section of BatchReceive.config. Each server's function interfaces
 * come from the active rows of the SAP table ZB2B_BATCHES, read through a client pool that is
 * removed again before the server starts.
 */
public final class BatchReceiveService {

	// Used to store references to started BatchServers, keyed by config section
	private static IData serverTable = null;

	// Path to config file, used to configure BatchReceiveServers
	private static String receiveConfigFile = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "config" + File.separator + "BatchReceive.config";

	// ------------------------------------------------------------------------
	// INITIALIZE BatchReceiveServers
	// ------------------------------------------------------------------------
	public static final void start(IData pipeline) throws ServiceException {

		String[] sections = null;
		try {
			// before initialising get all SAP-RFC-Servers configured in configFile
			sections = new CIni(receiveConfigFile).getSectionNames();
		} catch (Exception ex) {
			String logMessage = new StringBuffer().append("CommonError: Error Occured in method 'valdeVio.BatchReceiveService.start': ").append(ex.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, ex, true, "CommonError", false);
			return;
		}
		// Each section is set up on its own. An exception inside one section is logged under that
		// section's log key, and the loop goes on with the next section.
		for (int i = 0; i < sections.length; i++) {
			String log_key = "BatchReceive";
			// The section name links the client pool, the repository pool, the serverTable key and
			// the log file suffix.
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
				props.put("jco.server." + "unicode", "0");
				props.put("jco.server." + "progid", ini.getSection(sections[i]).getValue("sap.server.programm.id"));
				// add additional informations into Properties-Object
				props.put("xml.path", ini.getSection(sections[i]).getValue("xml.path"));
				// Carries the section name into the server, which reads it back for its log key
				// and to recognise its own exceptions.
				props.put("batchVersion", sections[i]);
				// Only the exact value "1" turns tracing on, and any other value turns it off. The
				// same key also drives the client trace below.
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
					connectProperties.put("jco.client.mshost", ini.getSection(sections[i]).getValue("sap.client.lb.messageserver"));
					connectProperties.put("jco.client.r3name", ini.getSection(sections[i]).getValue("sap.client.lb.system"));
					connectProperties.put("jco.client.group", ini.getSection(sections[i]).getValue("sap.client.lb.group"));
				} else {

					connectProperties.put("jco.client." + "ashost", ini.getSection(sections[i]).getValue("sap.client.host"));
					connectProperties.put("jco.client." + "sysnr", ini.getSection(sections[i]).getValue("sap.client.sysnumber"));
				}
				// add ClientPool to JCo (parameter: poolName, MAX_CONNECTIONS,
				// Properties)
				JCO.addClientPool(name, 5, connectProperties);
				// -----------------------------------------------------------------------------------

				// BAPI-REPOSITORY
				// ------------------------------------------------------------
				IRepository clientRepository = JCO.createRepository("clientRepository", name);
				// Both repositories draw on the same pool. The client one serves the metadata
				// calls below; the server one is filled from cached definitions and is the one
				// handed to BatchServer.
				IRepository serverRepository = JCO.createRepository("serverRepository", name);

				// Each active row of this table names one function and the structure of its table
				// parameter. Rows without ACTIVE = "Y" are dropped by formatTableData.
				String query_table = "ZB2B_BATCHES";

				// function template and function for RFC_READ_TABLE
				IFunctionTemplate m_jcoFMRFCReadTabel = null;
				JCO.Function fn_jco_fnReadTabel = null;

				/* call RFC_READ_TABLE */
				m_jcoFMRFCReadTabel = clientRepository.getFunctionTemplate("RFC_READ_TABLE");
				fn_jco_fnReadTabel = new JCO.Function(m_jcoFMRFCReadTabel);
				JCO.Client client = JCO.getClient(name);

				// QUERY
				// ------------------------------------------------------------

				// add query table name to the suitable RFC-parameter
				JCO.ParameterList p_import = fn_jco_fnReadTabel.getImportParameterList();
				// JCo takes the value first and the field name second.
				p_import.setValue(query_table, "QUERY_TABLE");

				// call RFC
				client.execute(fn_jco_fnReadTabel);

				// format the table rows into IData, keeping only active entries
				IData result = SAPUtils.formatTableData(fn_jco_fnReadTabel.getTableParameterList().getTable("DATA"), fn_jco_fnReadTabel
						.getTableParameterList().getTable("FIELDS"), true);
				// Null means no rows, no field list or no active row. This section is then not
				// started: its client and pool are released, and the loop goes on with the next.
				if (result == null) {
					JCO.releaseClient(client);
					JCO.removeClientPool(name);
					continue;
				}

				// -----------------
				// METADATABLOCK
				// -----------------
				// create a cursor to access the parameter
				IDataCursor metadata_table_c = result.getCursor();

				// Iterate through all data
				while (metadata_table_c.hasMoreData()) {

					/* MOVE TO NEXT Map */
					metadata_table_c.next();
					// Get complete IData.MAP
					IData metadata_data = (IData) metadata_table_c.getValue();
					// create new cursor because of changed IData
					IDataCursor metadata_data_c = metadata_data.getCursor();
					// Get data
					metadata_data_c.first("FUNCTION");
					String short_function = (String) metadata_data_c.getValue();
					// Table values are fixed-width slices padded with blanks, and the text before
					// the first blank is the name: "ZFUNC    " gives "ZFUNC". A value with no
					// blank makes indexOf return -1, so substring throws and the catch below ends
					// this section.
					short_function = short_function.substring(0, short_function.indexOf(" "));

					// Get data
					metadata_data_c.first("STRUCTURE");
					String short_structure = (String) metadata_data_c.getValue();
					// Same trimming for the structure name.
					short_structure = short_structure.substring(0, short_structure.indexOf(" "));

					// function template and function for RFC_GET_STRUCTURE_DEFINITION
					IFunctionTemplate m_jcoFMGetStructureDefinition = null;
					JCO.Function fn_jco_fnGetStructureDefinition = null;

					// call RFC_GET_STRUCTURE_DEFINITION
					m_jcoFMGetStructureDefinition = clientRepository.getFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION");
					fn_jco_fnGetStructureDefinition = new JCO.Function(m_jcoFMGetStructureDefinition);

					// add structure name to the suitable RFC-parameter
					JCO.ParameterList p_fn_jco_fnGetStructureDefinition_import = fn_jco_fnGetStructureDefinition.getImportParameterList();
					p_fn_jco_fnGetStructureDefinition_import.setValue(short_structure, "TABNAME");

					// call RFC
					client.execute(fn_jco_fnGetStructureDefinition);

					// walk trough SAP-StructureDefinition
					JCO.ParameterList s_def = fn_jco_fnGetStructureDefinition.getTableParameterList();

					JCO.Table structure_field_definition = s_def.getTable("FIELDS");
					int numberOfFields = structure_field_definition.getNumRows();

					// The function gets one table parameter, BATCH_TABLE, typed by
					// short_structure. The structure's field count is passed as its length
					// argument.
					JCO.MetaData mdFunction = new JCO.MetaData(short_function);
					mdFunction.addInfo("BATCH_TABLE", 99, numberOfFields, 0, 0, 0, short_structure);
					// Caching the interface under the function name lets the server map incoming
					// calls of short_function to it.
					serverRepository.addFunctionInterfaceToCache(mdFunction);

					// Add StructureDefiniton to cache
					JCO.MetaData mdStructure = new JCO.MetaData(short_structure);

					// The do-while reads the current row before advancing, so it needs this guard;
					// without it, zero rows would still have one row read.
					if (numberOfFields > 0) {
						do {
							// create a FieldIterator with data of structure-definition
							JCO.FieldIterator structureFieldIterator = structure_field_definition.fields();

							// Fields are read by position: the second, fourth, fifth and sixth
							// give name, offset, length and decimals, while the first and third are
							// skipped. A new iterator is needed per row because fields() covers
							// only the current row.
							structureFieldIterator.nextField();
							String FIELDNAME = structureFieldIterator.nextField().getString();
							structureFieldIterator.nextField();
							String OFFSET = structureFieldIterator.nextField().getString();
							String LENGTH = structureFieldIterator.nextField().getString();
							String DECIMALS = structureFieldIterator.nextField().getString();

							// Every field is added with type 0. A non-numeric length, offset or
							// decimals throws NumberFormatException and ends this section through the
							// catch.
							mdStructure.addInfo(FIELDNAME, 0, Integer.parseInt(LENGTH), Integer.parseInt(OFFSET), Integer.parseInt(DECIMALS));

						} while (structure_field_definition.nextRow());

					} else {
						// An empty definition is only logged. The function and its empty structure
						// are still cached, and loading continues with the next row.
						String logMessage = new StringBuffer().append(log_key).append("_").append(name)
								.append(": Error Occured in method 'valdeVio.BatchReceiveService.start' : No Structure Definition found").toString();
						Debug.log(4, logMessage);
						LogHandler.writeLog(null, logMessage, null, true, new StringBuffer().append(log_key).append("_").append(name).toString(), false);
					}

					serverRepository.addStructureDefinitionToCache(mdStructure);
					// -----------------------------------------------------------------------------------

					// write informational line in logfile
					LogHandler.writeLog(null, new StringBuffer().append("Function loaded: ").append(short_function).toString(), null, false, new StringBuffer().append(
							log_key).append("_").append(sections[i]).toString(), false);

					Debug.log(4, new StringBuffer().append("Function loaded: ").append(short_function).toString());

				} // end while over function templates

				// tidy up
				metadata_table_c.destroy();
				// The pool serves only the metadata calls above and is removed before the server
				// starts, so stop has no pool to remove for batch servers.
				JCO.releaseClient(client);
				JCO.removeClientPool(name);

				// -----------------------------------------------------------------------------------
				// INSTANTIATE BatchRFCServer
				// -----------------------------------------------------------------------------------
				// create BatchServerObject and register BatchReceive-RFC-functions
				BatchServer batchReceiveServer = new BatchServer(props, serverRepository);

				// Register callback for all errors
				JCO.addServerExceptionListener(batchReceiveServer);

				// add Server, listening for BatchReceive's...
				batchReceiveServer.start();

				// write informational line in logfile
				LogHandler.writeLog(null, new StringBuffer().append("# Started BatchReceiveServer: ").append(name).toString(), null, false, new StringBuffer().append(log_key)
						.append("_").append(name).toString(), false);
				LogHandler.writeLog(null, "# ... WAITING FOR BATCHES ...", null, false, new StringBuffer().append(log_key).append("_").append(name).toString(), false);

				Debug.log(4, new StringBuffer().append("Started BatchReceiveServer: ").append(name).toString());
				Debug.log(4, new StringBuffer().append("BatchReceiveServer ").append(name).append(" is listening now...").toString());

				// Created on the first successful start only. If no server starts it stays null,
				// and stop returns at once.
				if (serverTable == null) {
					serverTable = IDataFactory.create();
				}
				IDataCursor idc = serverTable.getCursor();
				// Appending keeps start order, which stop then follows.
				idc.last();
				idc.insertAfter(name, batchReceiveServer);

			} catch (Exception e) {
				// Removes the pool of the failed section so no pool stays registered after the
				// error.
				JCO.removeClientPool(name);
				String logMessage = new StringBuffer().append(log_key).append("_").append(name).append(": Error Occured in method 'valdeVio2.BatchReceiveService.start': ")
						.append(e.toString()).toString();
				Debug.log(4, logMessage);
				LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append(log_key).append("_").append(name).toString(), false);
				continue;
			}

		}

	}

	// ------------------------------------------------------------------------
	// STOP BatchReceiveServers
	// ------------------------------------------------------------------------
	public static final void stop(IData pipeline) throws ServiceException {

		// nothing to stop if no server was started
		if (serverTable == null)
			return;

		// Declared outside the try so the error log names the server being stopped. It is still
		// null if the failure comes before the first entry.
		String key = null;
		try {
			// create an cursor to iterate through the serverTable
			IDataCursor server_table_c = serverTable.getCursor();

			while (server_table_c.hasMoreData()) {
				/* MOVE TO NEXT Map */
				server_table_c.next();
				// Get server name from map
				key = server_table_c.getKey();

				// stop Server
				((BatchServer) server_table_c.getValue()).stop();

				// write informational line in logfile
				LogHandler.writeLog(null, new StringBuffer().append("\r\n# Stopped BatchReceiveServer: ").append(key).append("\r\n").toString(), null, /* initialize = */
						false, new StringBuffer().append("BatchReceive").append("_").append(key).toString(), /* syncSAPLog = */false);
				Debug.log(4, new StringBuffer().append("Stopped BatchReceiveServer: ").append(server_table_c.getKey()).toString());
			}

			server_table_c.destroy();
			// Cleared so a later start builds a fresh table.
			serverTable = null;

		} catch (Exception e) {
			String logMessage = new StringBuffer().append("BatchReceive").append("_").append(key).append(": Error Occured in method 'valdeVio.BatchReceiveService.stop': ")
					.append(e.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append("BatchReceive").append("_").append(key).toString(), false);
		}

	}

}

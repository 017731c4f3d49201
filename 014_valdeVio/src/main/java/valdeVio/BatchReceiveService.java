/*
 * Starts one SAP batch receive server for each section of the BatchReceive config file. For each
 * section it opens a temporary client pool and reads the list of batch functions and their
 * structures from a configured SAP table. It caches that metadata by hand in a server repository,
 * drops the pool, and starts a BatchServer listener on the repository. Started listeners go into a
 * shared static table keyed by section name, which stop walks to stop each server. A failure in
 * one section is logged under that section's name, and the loop moves on to the next section.
 */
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

public final class BatchReceiveService
{	
	/**
	 * Holds the listeners started by start, keyed by section name in start order. It is null until
	 * the first server starts, and stop sets it back to null after stopping every entry.
	 */
	private static IData serverTable = null;
	/**
	 * A relative path, so it is resolved against the working directory of the server process; each
	 * section of this ini file describes one SAP system and its server.
	 */
	private static String receiveConfigFile = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "config" + File.separator + "BatchReceive.config";

	/**
	 * Start all registered Sap BatchReceive Servers
	 */
	public static final void start(IData pipeline) throws ServiceException
	{								
		String[] sectionNames = null;
		
		//get all Sap Servers
		CIni configfile = null;
		// If the file cannot be read, nothing is started, and the error goes to the CommonError
		// log instead of a per-section log.
		try
		{
			configfile = new CIni(receiveConfigFile);
			sectionNames = configfile.getSectionNames();
		}
		catch(Exception e)
		{
			String logMessage = "CommonError: Error Occured in method 'valdeVio.BatchReceiveService.start': " + e.toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, "CommonError", false);
			return;
		}
		
		// Each section is handled on its own: any exception thrown in the body lands in the catch
		// at the end of the loop, which logs it under that section's name.
		for(int s = 0; s < sectionNames.length; s++)
		{
			String name = sectionNames[s];
			try
			{
				//get config data
				configfile = new CIni(receiveConfigFile);
				
				// write into log file
				LogHandler.writeLog(null, null, null, false, "BatchReceive_" + sectionNames[s], true);
				LogHandler.writeLog(null, "# " + sectionNames[s], null, false, "BatchReceive_" + sectionNames[s], false);
				
				//get params
				Properties connectProperties = new Properties();
				// These client keys have no fallback, unlike the encoding, startup delay, unicode
				// and table keys below, which are read inside their own try blocks.
				connectProperties.put("jco.client.client", configfile.getSection(sectionNames[s]).getValue("sap.client.client"));
				connectProperties.put("jco.client.user", configfile.getSection(sectionNames[s]).getValue("sap.client.user.id"));
				connectProperties.put("jco.client.passwd", configfile.getSection(sectionNames[s]).getValue("sap.client.user.password"));
				connectProperties.put("jco.client.lang", configfile.getSection(sectionNames[s]).getValue("sap.client.language"));
				
				// Trace is on only for the exact value "1"; any other value turns it off.
				if(configfile.getSection(sectionNames[s]).getValue("sap.client.trace").equals("1"))
					connectProperties.put("jco.client.trace", "1");
				else
					connectProperties.put("jco.client.trace", "0");
				
				// Only the exact string "Yes" selects message server load balancing; any other
				// value, such as "yes", uses a direct application server host and system number.
				if(configfile.getSection(sectionNames[s]).getValue("sap.client.loadbalancing").equals("Yes"))
				{
					connectProperties.put("jco.client.mshost", configfile.getSection(sectionNames[s]).getValue("sap.client.lb.messageserver"));
					connectProperties.put("jco.client.r3name", configfile.getSection(sectionNames[s]).getValue("sap.client.lb.system"));
					connectProperties.put("jco.client.group", configfile.getSection(sectionNames[s]).getValue("sap.client.lb.group"));
				}
				else
				{
					connectProperties.put("jco.client.ashost", configfile.getSection(sectionNames[s]).getValue("sap.client.host"));
					connectProperties.put("jco.client.sysnr", configfile.getSection(sectionNames[s]).getValue("sap.client.sysnumber"));
				}
				
				// The pool is named after the section and allows up to 5 connections. The one
				// client taken from it serves the encoding lookup and both RFC calls below, and
				// the pool lives only until the metadata is cached.
				JCO.addClientPool(name, 5, connectProperties);
				JCO.Client connectClient = JCO.getClient(name);
				
				//get params
				String unicodeEncoding = null;
				// The encoding is chosen in this order: the configured value, then the client's
				// own encoding, then "UTF-8". A missing key and an empty value take the same
				// fallback, so an empty "sap.server.encoding" with no client encoding ends as
				// "UTF-8".
				try
				{
					unicodeEncoding = configfile.getSection(sectionNames[s]).getValue("sap.server.encoding");
				}
				catch(Exception e1)
				{
					unicodeEncoding = connectClient.getAttributes().getOwnEncoding();
					// set default UTF-8 if nothing was set
					if(unicodeEncoding == null || unicodeEncoding.equals(""))
						unicodeEncoding = "UTF-8";
				}
				// set default UTF-8 if nothing was set
				if(unicodeEncoding == null || unicodeEncoding.equals(""))
				{
					unicodeEncoding = connectClient.getAttributes().getOwnEncoding();
					// set default UTF-8 if nothing was set
					if(unicodeEncoding == null || unicodeEncoding.equals(""))
						unicodeEncoding = "UTF-8";
				}
				String maxStartupDelay = null;
				try
				{
					// The default "600" is used only when reading the key throws; a value that is
					// read is passed on unchecked.
					maxStartupDelay = configfile.getSection(sectionNames[s]).getValue("sap.server.startup.maxdelay");
				}
				catch(Exception e2)
				{
					maxStartupDelay = "600";
				}
				String unicodeRepository = "0";
				try
				{
					unicodeRepository = configfile.getSection(sectionNames[s]).getValue("sap.server.unicode");
				}
				catch(Exception e3)
				{
					unicodeRepository = "0";
				}
				
				//server properties
				Properties serverProperty = new Properties();
				serverProperty.put("jco.server.gwhost", configfile.getSection(sectionNames[s]).getValue("sap.server.gateway.host"));
				serverProperty.put("jco.server.gwserv", configfile.getSection(sectionNames[s]).getValue("sap.server.gateway.service"));
				serverProperty.put("jco.server.progid", configfile.getSection(sectionNames[s]).getValue("sap.server.programm.id"));
				serverProperty.put("jco.server.max_startup_delay", maxStartupDelay);
				serverProperty.put("jco.server.unicode", unicodeRepository);
				// xml.path, batchVersion and enc are not JCo keys; they travel in the same
				// Properties to BatchServer, which gets the section name and the resolved encoding
				// alongside the JCo server settings.
				serverProperty.put("xml.path", configfile.getSection(sectionNames[s]).getValue("xml.path"));
				serverProperty.put("batchVersion", sectionNames[s]);
				serverProperty.put("enc", unicodeEncoding);
				
				// The server trace follows the client trace key; no separate server trace key is
				// read.
				if(configfile.getSection(sectionNames[s]).getValue("sap.client.trace").equals("1"))
					serverProperty.put("jco.server.trace", "1");
				else
					serverProperty.put("jco.server.trace", "0");
				
				//repositories for reading from SAP and for the server
				IRepository clientRepository = JCO.createRepository("clientRepository", name);
				// The client repository supplies the SAP function templates used below. The server
				// repository receives only the metadata that the loop adds to its cache, and that
				// repository is the one handed to the listener.
				IRepository serverRepository = JCO.createRepository("serverRepository", name);
				
				//Batch Table
				String sapBatchTable = "ZB2B_BATCHES";
				
				//get name of the batch table
				try
				{
					// Falls back to "ZB2B_BATCHES" when the key cannot be read.
					sapBatchTable = configfile.getSection(sectionNames[s]).getValue("sap.server.batch.table");
				}
				catch(Exception e)
				{
					sapBatchTable = "ZB2B_BATCHES";
				}
				
				//read the batch functions and structures from SAP
				IFunctionTemplate ft = clientRepository.getFunctionTemplate("RFC_READ_TABLE");
				JCO.Function func = new JCO.Function(ft);
				JCO.ParameterList iList = func.getImportParameterList();
				JCO.ParameterList tList = func.getTableParameterList();
				
				iList.setValue(sapBatchTable, "QUERY_TABLE");
				connectClient.execute(func);
				
				// The result is walked below as a sequence of IData rows, each giving a FUNCTION
				// and a STRUCTURE value.
				IData formattedTableData = SAPUtils.formatTableData(tList.getTable("DATA"), tList.getTable("FIELDS"), true);
	            
	            // A section without active batch functions is not started: its client and pool are
	            // released, and the loop goes on to the next section.
	            if(formattedTableData == null)
	            {
	            	JCO.releaseClient(connectClient);
	            	JCO.removeClientPool(name);
	            	continue;
	            }
	            
	            IDataCursor cursor = formattedTableData.getCursor();
	            while(cursor.hasMoreData())
	            {
	            	cursor.next();
	        	   
	            	IData batchRow = (IData)cursor.getValue();
	            	IDataCursor batchRowCursor = batchRow.getCursor();
	            	String functionName = null;
	            	String structureName = null;
	           	
	            	batchRowCursor.first("FUNCTION");
	            	functionName = (String)batchRowCursor.getValue();
	            	// Both values are cut at their first space, so a padded value such as "Z_FUNC
	            	// " becomes "Z_FUNC". A value with no space makes indexOf return -1, so
	            	// substring throws and the whole section goes to the outer catch.
	            	functionName = functionName.substring(0, functionName.indexOf(" "));
	           
	            	batchRowCursor.first("STRUCTURE");  
	            	structureName = (String)batchRowCursor.getValue();
	            	structureName = structureName.substring(0, structureName.indexOf(" "));
	            	
	            	// get the fields of the structure from SAP
	            	ft = clientRepository.getFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION");
	            	func = new JCO.Function(ft);
	            	iList = func.getImportParameterList();
	            	tList = func.getTableParameterList();
	            	
	            	// RFC_GET_STRUCTURE_DEFINITION returns one FIELDS row for each field of the
	            	// named structure.
	            	iList.setValue(structureName, "TABNAME");
	            	connectClient.execute(func);        	   
	        	
	            	// Table from SAP, lists the fields in a document
	            	JCO.Table sapTable = tList.getTable("FIELDS");        	   
	            	int numberOfFields = sapTable.getNumRows();
	            	
	            	//function meta data with the structure as table parameter
	            	JCO.MetaData func_metadata = new JCO.MetaData(functionName);
	            	// The number of field rows is passed as the length, and structureName ties the
	            	// parameter to the structure metadata that is cached below.
	            	func_metadata.addInfo("BATCH_TABLE", 99, numberOfFields, 0, 0, 0, structureName);
	            	
	            	//load function meta data into cache
	            	serverRepository.addFunctionInterfaceToCache(func_metadata);
	            	
	            	JCO.MetaData structure_metadata = new JCO.MetaData(structureName);  
	            	
	            	if(numberOfFields > 0)
	            	{
	            		// A do-while is used because the table is already on its first row: each
	            		// pass reads the current row, and nextRow returns false after the last
	            		// one. The numberOfFields guard keeps an empty table from being read.
	            		do
	            		{
	            			// Columns are read by position, so a fresh iterator is taken for each
	            			// row to start again at the first column. The first and third columns
	            			// are skipped, and the others give the name, offset, length in
	            			// characters and decimals.
	            			JCO.FieldIterator iterator = sapTable.fields();
	            			String fieldName = null;
	            			int fieldOffset = 0;
	            			int numberOfChars = 0;
	            			int numberOfDecimals = 0;
              	   
	            			iterator.nextField();
	            			fieldName = iterator.nextField().getString();
	            			iterator.nextField();
	            			fieldOffset = Integer.parseInt(iterator.nextField().getString());
	            			numberOfChars = Integer.parseInt(iterator.nextField().getString());
	            			numberOfDecimals = Integer.parseInt(iterator.nextField().getString());         		       	   
              			
	            			// Every field is added with type 0; for example, a field at offset 10
	            			// with 8 characters and 0 decimals becomes addInfo(name, 0, 8, 10, 0).
	            			structure_metadata.addInfo(fieldName, 0, numberOfChars, fieldOffset, numberOfDecimals);          		       	   
	            		}
	            		while(sapTable.nextRow());
	            	}
	            	else
	            	{	 
	            		// An empty definition is only logged: the function and an empty structure
	            		// are still cached, and the loop goes on to the next row.
	            		String logMessage = "BatchReceive_" + name + ": Error Occured in method 'valdeVio.BatchReceiveService.start' : No Structure Definition found";
	            		// write in logfile
	            		Debug.log(4, logMessage);
	            		LogHandler.writeLog(null, logMessage, null, true, "BatchReceive_" + name, false);
	            	}
	            	
	            	serverRepository.addStructureDefinitionToCache(structure_metadata);
				
	            	LogHandler.writeLog(null, "Function loaded: " + functionName, null, false, "BatchReceive_" + sectionNames[s], false);	            		 
	            	Debug.log(4, "Function loaded: " + functionName);
	            }
	            
	            // Once all functions are cached in the server repository, the client and the pool
	            // are no longer used by this method.
	            cursor.destroy();
				
				//release JCO client pool
				JCO.releaseClient(connectClient);
				JCO.removeClientPool(name);
				
				//register batch server listener
				BatchServer batchListener = new BatchServer(serverProperty, serverRepository);
				// The listener is registered for JCo server exceptions before it is started.
				JCO.addServerExceptionListener(batchListener);
				batchListener.start();
				
				LogHandler.writeLog(null, "# Started BatchReceiveServer: " + name, null, false, "BatchReceive_" + name, false);
				LogHandler.writeLog(null, "# ... WAITING FOR BATCHES ...", null, false, "BatchReceive_" + name, false);
				Debug.log(4, "Started BatchReceiveServer: " + name);
				Debug.log(4, "BatchReceiveServer " + name + " is listening now..."); 
				
				//create servertable
				if(serverTable == null)
					serverTable = IDataFactory.create();
				
				//add to server table
				IDataCursor serverCursor = serverTable.getCursor();
				// New entries are appended after the last one, so the table keeps servers in start
				// order.
				serverCursor.last();
				serverCursor.insertAfter(name, batchListener);
			}
			catch(Exception e)
			{
				// Removes the pool of a section that failed partway through, so it is not left
				// behind without a listener.
				JCO.removeClientPool(name);
				String logMessage = "BatchReceive_" + name + ": Error Occured in method 'valdeVio.BatchReceiveService.start': " + e.toString();
				Debug.log(4, logMessage);
				LogHandler.writeLog(null, logMessage, e, true, "BatchReceive_" + name, false);
			}
		}
	}
	
	/**
	 * Stop all registered SAP BatchReceive Servers
	 */
	public static final void stop(IData pipeline) throws ServiceException
	{
		// There is nothing to stop when no server has been registered, or when stop has already
		// run.
		if(serverTable == null)
			return;
		
		String key = null;
		
		try
		{
			//iterate over all registered servers and stop them
			IDataCursor cursor = serverTable.getCursor();
			// Servers are stopped in start order. An exception from any of them ends the loop,
			// leaves later servers running and skips the reset below, so a later call starts again
			// from the first entry.
			while(cursor.hasMoreData())
			{
				cursor.next();
				key = cursor.getKey();
				BatchServer server = (BatchServer)cursor.getValue();
				server.stop();
				LogHandler.writeLog(null, "\r\n# Stopped BatchReceiveServer: " + key + "\r\n", null, false, "BatchReceive_" + key, false);
				Debug.log(4, "Stopped BatchReceiveServer: " + cursor.getKey());
			}
			cursor.destroy();
						
			// After this reset, a later stop returns at once and a later start builds a fresh
			// table.
			serverTable = null;
		}
		catch(Exception e)
		{
			String logMessage = "BatchReceive_" + key + ": Error Occured in method 'valdeVio.BatchReceiveService.stop': " + e.toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, "BatchReceive_" + key, false);
		}
	}
}

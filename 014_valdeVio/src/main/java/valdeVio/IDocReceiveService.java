/*
 * Starts one SAP IDoc receive server for each section of the IDocReceive config file, and stops
 * them again. For each section it builds a single-connection client pool and resolves the
 * encoding, startup delay and unicode settings. It then creates a JCo repository and an IDoc
 * repository on that pool and starts an IDocServer listener with them. Unlike the batch service,
 * the pool stays open while the listener runs, and stop removes each pool when it stops that
 * section's server. Listeners are kept in a static table keyed by section name; errors are logged
 * per section and the loop goes on.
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

public final class IDocReceiveService
{	
	/**
	 * Holds the started listeners keyed by section name, which is also the name of each pool. It
	 * is null until the first server starts and is reset by stop.
	 */
	private static IData serverTable = null;
	private static String receiveConfigFile = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "config" + File.separator + "IDocReceive.config";

	/**
	 * Start all registered SAP iDoc Servers
	 */
	public static final void start(IData pipeline) throws ServiceException
	{								
		String[] sectionNames = null;
		
		//get all Sap Servers
		CIni configfile = null;
		// If the file cannot be read, the error is logged to CommonError and nothing is started.
		try
		{
			configfile = new CIni(receiveConfigFile);
			sectionNames = configfile.getSectionNames();
		}
		catch(Exception e)
		{
			String logMessage = "CommonError: Error Occured in method 'valdeVio.IDocReceiveService.start': " + e.toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, "CommonError", false);
			return;
		}
		
		for(int s = 0; s < sectionNames.length; s++)
		{
			String name = sectionNames[s];
			try
			{
				//create server for each section in the configfile
				//get config data for the server
				configfile = new CIni(receiveConfigFile);
				
				// write into log file
				LogHandler.writeLog(null, null, null, false, "IDocReceive_" + sectionNames[s], true);
				LogHandler.writeLog(null, "# " + sectionNames[s], null, false, "IDocReceive_" + sectionNames[s], false);
				
				//get params
				Properties connectProperties = new Properties();
				connectProperties.put("jco.client.client", configfile.getSection(sectionNames[s]).getValue("sap.client.client"));
				connectProperties.put("jco.client.user", configfile.getSection(sectionNames[s]).getValue("sap.client.user.id"));
				connectProperties.put("jco.client.passwd", configfile.getSection(sectionNames[s]).getValue("sap.client.user.password"));
				connectProperties.put("jco.client.lang", configfile.getSection(sectionNames[s]).getValue("sap.client.language"));
				
				if(configfile.getSection(sectionNames[s]).getValue("sap.client.trace").equals("1"))
					connectProperties.put("jco.client.trace", "1");
				else
					connectProperties.put("jco.client.trace", "0");
				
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
				
				// A single connection is enough here: a client is borrowed from the pool only when
				// the encoding has to come from the system, and it is released right after.
				JCO.addClientPool(name, 1, connectProperties);
				
				//get params
				String unicodeEncoding = null;
				// The encoding is chosen in this order: the configured value, then the system's
				// own encoding, then "UTF-8"; a missing key and an empty value both take this
				// fallback.
				try
				{
					unicodeEncoding = configfile.getSection(sectionNames[s]).getValue("sap.server.encoding");
				}
				catch(Exception e1)
				{
					JCO.Client encodingClient = JCO.getClient(name);
					unicodeEncoding = encodingClient.getAttributes().getOwnEncoding();
					JCO.releaseClient(encodingClient);
					// set default UTF-8 if nothing was set
					if(unicodeEncoding == null || unicodeEncoding.equals(""))
						unicodeEncoding = "UTF-8";
				}
				// set default UTF-8 if nothing was set
				if(unicodeEncoding == null || unicodeEncoding.equals(""))
				{
					JCO.Client encodingClient = JCO.getClient(name);
					unicodeEncoding = encodingClient.getAttributes().getOwnEncoding();
					JCO.releaseClient(encodingClient);
					// set default UTF-8 if nothing was set
					if(unicodeEncoding == null || unicodeEncoding.equals(""))
						unicodeEncoding = "UTF-8";
				}
				String maxStartupDelay = null;
				try
				{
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
				serverProperty.put("xml.path", configfile.getSection(sectionNames[s]).getValue("xml.path"));
				// The section name goes to IDocServer as idocVersion, together with the resolved
				// encoding, xml.path and the JCo server keys.
				serverProperty.put("idocVersion", sectionNames[s]);
				serverProperty.put("enc", unicodeEncoding);
				
				// The server trace follows the client trace key.
				if(configfile.getSection(sectionNames[s]).getValue("sap.client.trace").equals("1"))
					serverProperty.put("jco.server.trace", "1");
				else
					serverProperty.put("jco.server.trace", "0");
				
				//create JCO and iDoc repositories
				IRepository repository = JCO.createRepository("idocReceiveRepository", name);
				// Both repositories are named "idocReceiveRepository", are bound to this section's
				// pool, and are handed to the listener.
				IDoc.Repository idocRepository = JCoIDoc.createRepository("idocReceiveRepository", name);
					
				//register iDoc server listener
				IDocServer idocListener = new IDocServer(serverProperty, repository, idocRepository);
				JCO.addServerExceptionListener(idocListener);
				idocListener.start();
				
				LogHandler.writeLog(null, "# Started IDocReceiveServer: " + name, null, false, "IDocReceive_" + name, false);
				LogHandler.writeLog(null, "# ... WAITING FOR IDOC'S ...", null, false, "IDocReceive_" + name, false);
				Debug.log(4, "Started IDocReceiveServer: " + name);
				Debug.log(4, "IDocReceiveServer " + name + " is listening now..."); 
				
				//create servertable
				if(serverTable == null)
					serverTable = IDataFactory.create();
				
				//add to server table
				IDataCursor cursor = serverTable.getCursor();
				// New entries are appended, so stop meets servers in start order.
				cursor.last();
				cursor.insertAfter(name, idocListener);
			}
			catch(Exception e)
			{
				// Removes the pool of a section that failed, so it is not left open without a
				// listener.
				JCO.removeClientPool(name);
				String logMessage = "IDocReceive_" + name + ": Error Occured in method 'valdeVio.IDocReceiveService.start': " + e.toString();
				Debug.log(4, logMessage);
				LogHandler.writeLog(null, logMessage, e, true, "IDocReceive_" + name, false);
			}
		}
	}
	
	/**
	 * Stop all registered SAP iDoc Servers
	 */
	public static final void stop(IData pipeline) throws ServiceException
	{
		if(serverTable == null)
			return;
		
		String key = null;
		
		try
		{
			//iterate over all registered servers and stop them
			IDataCursor cursor = serverTable.getCursor();
			// An exception while stopping one server ends the loop, leaves the remaining servers
			// and pools in place, and skips the reset of the table.
			while(cursor.hasMoreData())
			{
				cursor.next();
				key = cursor.getKey();
				// This is where each section's pool from start is closed, just before its server
				// is stopped.
				JCO.removeClientPool(key);
				IDocServer server = (IDocServer)cursor.getValue();
				server.stop();
				LogHandler.writeLog(null, "\r\n# Stopped IDocReceiveServer: " + key + "\r\n", null, false, "IDocReceive_" + key, false);
				Debug.log(4, "Stopped IDocReceiveServer: " + cursor.getKey());
			}
			cursor.destroy();
						
			// Reset so that a later stop returns at once and a later start builds a new table.
			serverTable = null;
		}
		catch(Exception e)
		{
			String logMessage = "IDocReceive_" + key + ": Error Occured in method 'valdeVio.IDocReceiveService.stop': " + e.toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, "IDocReceive_" + key, false);
		}
	}
}

/*
 * JCo RFC server that accepts each incoming function call and stores it as an XML file.
 * handleRequest takes the target directory and the batchVersion log key from the properties the
 * server was built with. It writes the function to <timestamp>_<function>.xml and answers with a
 * BATCH_RC export parameter. The class also serves as its own JCo exception listener.
 */
package valdeVio;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.wm.util.Debug;

import java.io.File;
import java.util.Properties;

import cynoVik.LogHandler;
import cynoVik.Utils;

public class BatchServer extends JCO.Server implements JCO.ServerExceptionListener {

	public BatchServer(Properties connection_properties, IRepository repository) {
		super(connection_properties, repository);
	}

	protected void handleRequest(JCO.Function function) {
		Properties connection_properties = getProperties();
		String batchPath = connection_properties.getProperty("xml.path");
		String batchVersion = connection_properties.getProperty("batchVersion");
		String fileName = new StringBuffer().append(Utils.createTimeStamp()).append("_").append(function.getName()).append(".xml").toString();
		LogHandler.writeLog(null, new StringBuffer().append("Received Batch: ").append(fileName).toString(), null, /* initialize = */false,
				new StringBuffer().append("BatchReceive").append("_").append(batchVersion).toString(), /* syncSAPLog = */false);
		Debug.log(4, new StringBuffer().append("Received Batch: ").append(fileName).append("...").toString());
		function.writeXML(new StringBuffer().append(batchPath).append(File.separator).append(fileName).toString());
		// set the BATCH_RC export parameter
		JCO.ParameterList EXPORT = new JCO.ParameterList();
		// A new list holding only BATCH_RC replaces the function's export list; the function
		// interfaces that BatchReceiveService caches for this server declare just the BATCH_TABLE
		// table parameter.
		EXPORT.appendValue("BATCH_RC", 8, 1, 0, 1);
		function.setExportParameterList(EXPORT);
	}

	protected boolean onCheckTID(String tid) {
		// every TID is accepted
		return true;
	}

	protected void onConfirmTID(String tid) {
	}

	protected void onCommit(String tid) {
	}

	protected void onRollback(String tid) {
	}

	public void serverExceptionOccurred(JCO.Server server, Exception e) {
		Properties connection_properties = server.getProperties();
		// only log for servers configured with a batch version
		if (connection_properties.getProperty("batchVersion") != null) {
			// The listener is registered with JCO for all servers, so the server argument can be
			// any server; the check limits logging to servers carrying batchVersion.
			String logMessage = new StringBuffer().append("BatchReceive").append("_").append(connection_properties.getProperty("batchVersion")).append(": BatchReceiveServer exception occurred: ")
					.append(e.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append("BatchReceive").append("_").append(connection_properties.getProperty("batchVersion")).toString(), false);
		}
	}
}

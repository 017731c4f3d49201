/*
 * JCo IDoc server that writes each IDoc of an incoming document list to its own XML file in the
 * directory from xml.path. Each receipt is logged under IDocReceive_<idocVersion>, the key
 * IDocReceiveService sets from the config section name. It accepts every transaction ID and acts
 * as its own exception listener.
 */
package valdeVio;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.wm.util.Debug;

import java.io.File;
import java.util.Properties;

import cynoVik.LogHandler;
import cynoVik.Utils;

public class IDocServer extends JCoIDoc.Server implements JCO.ServerExceptionListener {

	public IDocServer(Properties connection_properties, IRepository repository, IDoc.Repository i_localRepository) {
		super(connection_properties, repository, i_localRepository);
	}

	protected void handleRequest(IDoc.DocumentList documentList) {
		Properties connection_properties = getProperties();
		String idocPath = connection_properties.getProperty("xml.path");
		String idocVersion = connection_properties.getProperty("idocVersion");
		// The iterator yields each document of the list in turn; an empty list writes nothing.
		IDoc.DocumentIterator iterator = documentList.iterator();
		IDoc.Document document = null;
		while (iterator.hasNext()) {
			document = iterator.nextDocument();
			// The type extension names the file when present, and an empty one falls back to the
			// basic IDoc type. Appending the IDoc number keeps documents of the same type and
			// timestamp apart, as in <timestamp>_<type>_<number>.xml.
			String idocName = document.getIDocTypeExtension();
			if (idocName.length() == 0)
				idocName = document.getIDocType();
			String fileName = new StringBuffer().append(Utils.createTimeStamp()).append("_").append(idocName).append("_").append(document.getIDocNumber()).append(".xml").toString();
			LogHandler.writeLog(null, new StringBuffer().append("Received IDoc: ").append(fileName).toString(), null, /* initialize = */
					false, new StringBuffer().append("IDocReceive").append("_").append(idocVersion).toString(), /* syncSAPLog = */false);
			Debug.log(4, new StringBuffer().append("Received IDoc: ").append(fileName).append("...").toString());
			document.writeXML(new StringBuffer().append(idocPath).append(File.separator).append(fileName).toString());
		}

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
		// only log for servers configured with an IDoc version
		if (connection_properties.getProperty("idocVersion") != null) {
			// As in BatchServer, this listener receives exceptions from every JCo server, so only
			// those carrying idocVersion are logged.
			String logMessage = new StringBuffer().append("IDocReceive").append("_").append(connection_properties.getProperty("idocVersion")).append(": IDocReceiveServer exception occurred: ")
					.append(e.toString()).toString();
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, e, true, new StringBuffer().append("IDocReceive").append("_").append(connection_properties.getProperty("idocVersion")).toString(), false);
		}
	}

}

// Stand-in for the SAP Java connector's IDoc entry class: IDoc repositories and the IDoc server, which
// takes the IDoc lists that SAP sends to its program id and runs handleRequest on each list.
package com.sap.mw.idoc.jco;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.Sap;
import java.io.File;
import java.util.Properties;
import org.w3c.dom.Element;

public class JCoIDoc {

	public static IDoc.Repository createRepository(String name, String poolName) {
		return new IDoc.Repository() {
		};
	}

	public abstract static class Server extends JCO.Server {

		public Server(Properties properties, IRepository repository, IDoc.Repository idocRepository) {
			super(properties, repository);
		}

		protected abstract void handleRequest(IDoc.DocumentList documentList);

		protected void dispatch(Element call, File answer) {
			handleRequest(new IDoc.DocumentList(call));
			Sap.write(call.getOwnerDocument(), answer.getPath());
		}
	}
}

// Stand-in for the asset-management server: its database is an embedded H2 database (schema psdi-schema.sql
// plus a data script that the run supplies), business objects are rows of it, and lookup gives the
// services the exits call (MIC, PO).
package psdi.server;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import org.h2.tools.RunScript;
import psdi.app.po.POService;
import psdi.iface.mic.MicService;
import psdi.mbo.DataDictionary;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class MXServer {

	private static MXServer server;
	private static int started;

	private final Connection connection;
	private final MicService mic = new MicService();
	private final POService po = new POService();

	private MXServer(Connection connection) {
		this.connection = connection;
	}

	/** Starts the server on a new database: the schema, then the data script (a file, or none). */
	public static MXServer start(String dataScript) throws MXException {
		try {
			Connection connection = DriverManager.getConnection("jdbc:h2:mem:psdi" + (++started) + ";NON_KEYWORDS=VALUE");
			try (Reader schema = new InputStreamReader(MXServer.class.getResourceAsStream("/psdi-schema.sql"), "UTF-8")) {
				RunScript.execute(connection, schema);
			}
			if (dataScript != null) {
				try (Reader data = new FileReader(dataScript)) {
					RunScript.execute(connection, data);
				}
			}
			if (server != null) {
				server.connection.close();
			}
			server = new MXServer(connection);
			return server;
		} catch (Exception e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}

	public static MXServer getMXServer() {
		return server;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getDatabaseName() throws MXException {
		try {
			return connection.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}

	/** A session of the server's own user, new on every call. */
	public UserInfo getSystemUserInfo() {
		return new UserInfo();
	}

	public MboSetRemote getMboSet(String name, UserInfo userInfo) {
		return new MboSet(name.toUpperCase(), userInfo);
	}

	public DataDictionary getMaximoDD() {
		return new DataDictionary(connection);
	}

	public Object lookup(String service) {
		return service.equals("MIC") ? mic : service.equals("PO") ? po : null;
	}

	public Date getDate() {
		return new Date();
	}
}

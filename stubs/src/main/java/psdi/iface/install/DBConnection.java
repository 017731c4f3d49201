// Stand-in for the asset-management server's database connection of the installers: connects through
// JDBC (driver class, URL, user, password) without auto-commit; on failure it prints why and leaves conn
// null. A database without the server's tables (no MAXVARS) gets them first, from psdi-schema.sql.
package psdi.iface.install;

import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import org.h2.tools.RunScript;

public class DBConnection {

	public static Connection conn;

	public static void getDBConnection(String driver, String url, String user, String password) {
		try {
			Class.forName(driver);
			Connection connection = DriverManager.getConnection(url, user, password);
			if (!connection.getMetaData().getTables(null, null, "MAXVARS", null).next()) {
				try (Reader schema = new InputStreamReader(DBConnection.class.getResourceAsStream("/psdi-schema.sql"), "UTF-8")) {
					RunScript.execute(connection, schema);
				}
			}
			connection.setAutoCommit(false);
			conn = connection;
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}

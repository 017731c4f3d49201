// Stand-in for the asset-management server's SQL helper of the installers: runs a statement on the
// connection given to init.
package psdi.iface.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import psdi.util.MXException;

public class MxSql {

	private static Connection connection;

	public static void init(Connection conn) {
		connection = conn;
	}

	public static void execSql(String sql) throws MXException {
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

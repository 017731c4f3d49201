// Stand-in for the asset-management server's installer base: the connection it works on and value list
// entries (VALUELIST), added once; an entry already there stays as it is.
package psdi.iface.install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import psdi.util.MXException;

public class InstallMIG {

	public static int verbosity;
	private static Connection connection;

	public static void setConnectionHandle(Connection conn) {
		connection = conn;
	}

	public static void createValueListEntry(String list, String value, String description, String defaults, int type)
			throws MXException {
		try (PreparedStatement find = connection.prepareStatement("select 1 from valuelist where listname = ? and value = ?")) {
			find.setString(1, list);
			find.setString(2, value);
			if (find.executeQuery().next()) {
				return;
			}
			try (PreparedStatement st = connection.prepareStatement(
					"insert into valuelist (listname, value, maxvalue, valdesc, defaults, type) values (?, ?, ?, ?, ?, ?)")) {
				st.setString(1, list);
				st.setString(2, value);
				st.setString(3, value);
				st.setString(4, description);
				st.setString(5, defaults);
				st.setInt(6, type);
				st.executeUpdate();
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

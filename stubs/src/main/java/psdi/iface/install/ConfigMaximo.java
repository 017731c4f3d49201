// Stand-in for the asset-management server's configuration of its data dictionary (MAXSYSCOLUMNS): sets
// the length of a column, or makes it an ALN (character) column of a length. The tables themselves change
// when the server's database configuration runs, which is not part of this stand-in.
package psdi.iface.install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import psdi.util.MXException;

public class ConfigMaximo {

	private static Connection connection;

	public static void init(Connection conn) {
		connection = conn;
	}

	public static void configForLength(String table, String column, int length) throws MXException {
		config(table, column, null, length);
	}

	public static void configForALN(String table, String column, int length) throws MXException {
		config(table, column, "ALN", length);
	}

	private static void config(String table, String column, String type, int length) throws MXException {
		try (PreparedStatement st = connection.prepareStatement(
				"update maxsyscolumns set length = ?, maxtype = coalesce(?, maxtype) where tbname = ? and name = ?")) {
			st.setInt(1, length);
			st.setString(2, type);
			st.setString(3, table);
			st.setString(4, column);
			if (st.executeUpdate() > 0) {
				return;
			}
			try (PreparedStatement add = connection.prepareStatement(
					"insert into maxsyscolumns (tbname, name, maxtype, length) values (?, ?, ?, ?)")) {
				add.setString(1, table);
				add.setString(2, column);
				add.setString(3, type);
				add.setInt(4, length);
				add.executeUpdate();
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

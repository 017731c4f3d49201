// Stand-in for the asset-management server's control administration: sets the value of a control of a
// list (its row without a site) in table IFACE_CONTROL, adding the row when there is none, and adds a
// control with its default (definition in IFACE_CONTROLDEF). Works on the connection given to init, else
// on the server's.
package psdi.iface.app.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import psdi.server.MXServer;
import psdi.util.MXException;

public class IfaceControl {

	private static Connection connection;

	public static void init(Connection conn) {
		connection = conn;
	}

	private static Connection connection() {
		return connection != null ? connection : MXServer.getMXServer().getConnection();
	}

	public static void setControl(String list, String control, String value) throws MXException {
		try (PreparedStatement st = connection().prepareStatement(
				"update iface_control set value = ? where list_name = ? and control_name = ? and siteid is null")) {
			st.setString(1, value);
			st.setString(2, list);
			st.setString(3, control);
			if (st.executeUpdate() == 0) {
				insert("iface_control", list, control, value, null);
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}

	/** Adds the control with its default value; an existing control keeps its value unless override. */
	public static void addControl(String list, String control, String value, String description, String siteorgtype,
			boolean override) throws MXException {
		try (PreparedStatement st = connection().prepareStatement(
				"delete from iface_controldef where list_name = ? and control_name = ?")) {
			st.setString(1, list);
			st.setString(2, control);
			st.executeUpdate();
			insert("iface_controldef", list, control, description, siteorgtype);
			if (override) {
				setControl(list, control, value);
				return;
			}
			try (PreparedStatement find = connection().prepareStatement(
					"select 1 from iface_control where list_name = ? and control_name = ? and siteid is null")) {
				find.setString(1, list);
				find.setString(2, control);
				if (!find.executeQuery().next()) {
					insert("iface_control", list, control, value, null);
				}
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}

	private static void insert(String table, String list, String control, String a, String b) throws SQLException {
		try (PreparedStatement st = connection().prepareStatement("insert into " + table + " values (?, ?, ?, ?)")) {
			st.setString(1, list);
			st.setString(2, control);
			st.setString(3, a);
			st.setString(4, b);
			st.executeUpdate();
		}
	}
}

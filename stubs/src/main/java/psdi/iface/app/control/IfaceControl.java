// Stand-in for the asset-management server's control administration: sets the value of a control of a
// list (its row without a site) in table IFACE_CONTROL.
package psdi.iface.app.control;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import psdi.server.MXServer;
import psdi.util.MXException;

public class IfaceControl {

	public static void setControl(String list, String control, String value) throws MXException {
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(
				"update iface_control set value = ? where list_name = ? and control_name = ? and siteid is null")) {
			st.setString(1, value);
			st.setString(2, list);
			st.setString(3, control);
			st.executeUpdate();
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

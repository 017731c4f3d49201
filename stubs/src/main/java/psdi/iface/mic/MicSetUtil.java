// Stand-in for the asset-management server's interface controls (table IFACE_CONTROL): the value of a
// control in a list (an external system), the row of the user's site before the row without a site;
// null when there is none.
package psdi.iface.mic;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MicSetUtil {

	private final UserInfo userInfo;

	public MicSetUtil(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getControl(String list, String control) throws MXException {
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement("select value from iface_control"
				+ " where list_name = ? and control_name = ? and (siteid is null or siteid = ?) order by siteid nulls last")) {
			st.setString(1, list);
			st.setString(2, control);
			st.setString(3, userInfo.getSite());
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

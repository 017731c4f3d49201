// Stand-in for the asset-management server's translator between the internal values of a synonym domain
// and their external synonyms (table SYNONYMDOMAIN); a value the domain lacks gives null.
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import psdi.util.MXException;

public class Translate {

	private final Connection connection;

	Translate(Connection connection) {
		this.connection = connection;
	}

	public String toInternalString(String domain, String value) throws MXException {
		return first("select maxvalue from synonymdomain where domainid = ? and value = ?", domain, value);
	}

	/** The synonym marked as default for the internal value, else its first synonym. */
	public String toExternalDefaultValue(String domain, String internal) throws MXException {
		return first("select value from synonymdomain where domainid = ? and maxvalue = ? order by defaults desc", domain, internal);
	}

	private String first(String sql, String domain, String value) throws MXException {
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, domain);
			st.setString(2, value);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
	}
}

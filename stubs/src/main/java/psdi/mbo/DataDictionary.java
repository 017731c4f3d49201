// Stand-in for the asset-management server's data dictionary: only its translator of domain values.
package psdi.mbo;

import java.sql.Connection;

public class DataDictionary {

	private final Connection connection;

	public DataDictionary(Connection connection) {
		this.connection = connection;
	}

	public Translate getTranslator() {
		return new Translate(connection);
	}
}

// Stand-in for the asset-management server's data dictionary: only its translator of domain values.
package psdi.mbo;

import java.sql.Connection;

public class MaximoDD {

	private final Connection connection;

	public MaximoDD(Connection connection) {
		this.connection = connection;
	}

	public Translate getTranslator() {
		return new Translate(connection);
	}
}

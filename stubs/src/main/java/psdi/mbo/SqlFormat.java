// Stand-in for the asset-management server's where-clause builder: format() puts each value given by
// setObject in place of its :n as a quoted SQL literal (null as null).
package psdi.mbo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import psdi.security.UserInfo;

public class SqlFormat {

	private final String sql;
	private final Map<Integer, String> values = new HashMap<Integer, String>();

	public SqlFormat(UserInfo userInfo, String sql) {
		this.sql = sql;
	}

	public SqlFormat(String sql) {
		this.sql = sql;
	}

	public void setObject(int position, String object, String attribute, String value) {
		values.put(position, value);
	}

	public String format() {
		Matcher marker = Pattern.compile(":(\\d+)").matcher(sql);
		StringBuffer result = new StringBuffer();
		while (marker.find()) {
			String value = values.get(Integer.parseInt(marker.group(1)));
			marker.appendReplacement(result, Matcher.quoteReplacement(value == null ? "null" : "'" + value.replace("'", "''") + "'"));
		}
		return marker.appendTail(result).toString();
	}
}

// Stand-in for the asset-management server's base exception: an error group and key with their parameters.
package psdi.util;

public class MXException extends Exception {

	private final String group;
	private final String key;
	private final String[] params;

	public MXException(String group, String key, String[] params, Throwable cause) {
		super(group + "#" + key + (params == null ? "" : " " + String.join(", ", params)), cause);
		this.group = group;
		this.key = key;
		this.params = params;
	}

	public String getErrorGroup() {
		return group;
	}

	public String getErrorKey() {
		return key;
	}

	public String[] getErrorParams() {
		return params;
	}
}

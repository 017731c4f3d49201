// Stand-in for the asset-management server's description of a control that an installer adds: name,
// default value, description and, for a control set per site or organization, SITE or ORG.
package psdi.iface.install;

public class ControlData {

	private final String name;
	private final String value;
	private final String description;
	private final String siteorgtype;

	public ControlData(String name, String value, String description) {
		this(name, value, description, null);
	}

	public ControlData(String name, String value, String description, String siteorgtype) {
		this.name = name;
		this.value = value;
		this.description = description;
		this.siteorgtype = siteorgtype;
	}

	public String getControlName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String getSiteorgtype() {
		return siteorgtype;
	}
}

// Stand-in for the asset-management server's user session: the site it works in (none at first).
package psdi.security;

public class UserInfo {

	private String site;

	public void setSite(String site) {
		this.site = site;
	}

	public String getSite() {
		return site;
	}
}

// Stand-in for the asset-management server's interface service: the objects that an exit hands in for the
// message being processed, by key.
package psdi.iface.mic;

import java.util.LinkedHashMap;
import java.util.Map;
import psdi.mbo.MboRemote;

public class MicService implements MicServiceRemote {

	private final Map<String, MboRemote> mbosIn = new LinkedHashMap<String, MboRemote>();

	public void setMboIn(String key, MboRemote mbo) {
		mbosIn.put(key, mbo);
	}

	public Map<String, MboRemote> getMbosIn() {
		return mbosIn;
	}
}

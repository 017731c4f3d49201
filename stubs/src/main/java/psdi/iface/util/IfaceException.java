// Stand-in for the asset-management server's interface exception. Wrapping an MXException keeps its group,
// key and parameters (so a wrapped iface#SKIP_TRANSACTION still reads as a skip); any other exception is
// kept as iface#exception with its text.
package psdi.iface.util;

import psdi.util.MXException;

public class IfaceException extends MXException {

	public IfaceException(String group, String key) {
		super(group, key, null, null);
	}

	public IfaceException(String group, String key, String[] params) {
		super(group, key, params, null);
	}

	public IfaceException(Object owner, Exception e) {
		super(e instanceof MXException ? ((MXException) e).getErrorGroup() : "iface",
			e instanceof MXException ? ((MXException) e).getErrorKey() : "exception",
			e instanceof MXException ? ((MXException) e).getErrorParams() : new String[] {e.toString()}, e);
	}
}

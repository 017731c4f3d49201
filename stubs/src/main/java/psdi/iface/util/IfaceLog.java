// Stand-in for the asset-management server's interface log: entry and exit of a method are not traced,
// messages go to standard error with the name of the class that writes them.
package psdi.iface.util;

public class IfaceLog {

	public static void enterProc(Object owner, String method) {
	}

	public static void returnProc(Object owner, String method) {
	}

	public static void writeLog(Object owner, String message) {
		System.err.println("[" + owner.getClass().getSimpleName() + "] " + message);
	}
}

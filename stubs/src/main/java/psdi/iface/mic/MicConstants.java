// Stand-in for the asset-management server's interface constants.
package psdi.iface.mic;

public interface MicConstants {

	String sYes = "Y";
	String sNo = "N";
	/** Separates the attribute values in the key of an object handed to the interface. */
	String ESCAPECHAR = "\\";
	/** Log target of IfaceLog.init: the log file. */
	int LOGTOFILE = 1;
}

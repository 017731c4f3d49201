// Stand-in for the asset-management server's interface log: entry and exit of a method are not traced,
// messages go to standard error with the name of the class (or the name given) that writes them, or, after
// init with the log target LOGTOFILE, are appended to the log file. InstallMIGStatus is the installers'
// summary: 0 done, 1 warnings, 2 errors.
package psdi.iface.util;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import psdi.iface.mic.MicConstants;

public class IfaceLog {

	public static int InstallMIGStatus;
	private static String file;

	public static void init(String logFile, Connection conn, int log, int errors, int trace) {
		file = log == MicConstants.LOGTOFILE ? logFile : null;
	}

	public static void enterProc(Object owner, String method) {
	}

	public static void returnProc(Object owner, String method) {
	}

	public static void writeLog(Object owner, String message) {
		String line = "[" + (owner instanceof String ? owner : owner.getClass().getSimpleName()) + "] " + message;
		if (file == null) {
			System.err.println(line);
			return;
		}
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(new Date() + " " + line + System.lineSeparator());
		} catch (IOException e) {
			System.err.println(line);
		}
	}
}

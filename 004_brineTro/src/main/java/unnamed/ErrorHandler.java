package unnamed;

import com.wm.app.b2b.server.Service;
import com.wm.util.Debug;
import com.wm.util.Values;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Error log of the store-and-forward services. Each error is appended to
 * packages/<package>/logs/Error/<destination>/<yyyyMMdd>.log and, when a mail host and an address
 * are given, also mailed to that address through pub.client:smtp.
 */
public class ErrorHandler {

	/**
	 * Relative path, resolved against the server's working directory, like Utils' config path.
	 */
	private static String prevPath = logPath();

	private static String logPath() {
		return "packages" + File.separator + Service.getPackageName(null) + File.separator + "logs";
	}

	/**
	 * Takes the log folder from the package of the running service and creates it.
	 */
	public static void setPrevPath() {
		prevPath = logPath();
		new File(prevPath).mkdirs();
	}

	/**
	 * Logs the message and the exception's stack trace; a null destination goes to CommonError.
	 * key and detail are logged when given.
	 */
	public static synchronized void writeError(String dest, String key, String detail, String message,
			Exception exception, String smtpHost, String emailId) {
		String name = (dest == null || dest.trim().equals("")) ? "CommonError" : dest;
		StringBuffer buffer = new StringBuffer();
		buffer.append("####################################################################\r\n");
		buffer.append("#  " + new SimpleDateFormat("h:mm:ss a").format(new Date()) + "\r\n");
		buffer.append("####################################################################\r\n");
		buffer.append("Destination: " + dest + "\r\n");
		if (key != null) {
			buffer.append("Key: " + key + "\r\n");
		}
		if (detail != null) {
			buffer.append(detail + "\r\n");
		}
		if (message != null) {
			buffer.append(message + "\r\n");
		}
		if (exception != null) {
			StringWriter trace = new StringWriter();
			exception.printStackTrace(new PrintWriter(trace));
			buffer.append("Exception Message: " + exception.getMessage() + "\r\n");
			buffer.append("Stack Trace: " + trace);
		}
		String msg = buffer.toString();
		writeToFile(msg, name);

		if (smtpHost != null && !smtpHost.trim().equals("") && emailId != null && !emailId.trim().equals("")) {
			try {
				Values pipe = new Values();
				pipe.put("to", emailId.trim());
				pipe.put("from", emailId.trim());
				pipe.put("subject", "brineTro Error for Destination " + name);
				pipe.put("mailhost", smtpHost.trim());
				pipe.put("body", msg);
				Service.doInvoke("pub.client", "smtp", pipe);
			} catch (Exception e) {
				writeToFile("Unable to send Email:" + e + "\r\n", name);
			}
		}
	}

	private static void writeToFile(String msg, String name) {
		File directory = new File(prevPath + File.separator + "Error" + File.separator + name);
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try {
			directory.mkdirs();
			FileWriter out = new FileWriter(new File(directory, date + ".log"), true);
			out.write(msg);
			out.close();
		} catch (Exception e) {
			Debug.log(4, "Unable to write to the error log " + directory + ": " + e);
		}
	}
}

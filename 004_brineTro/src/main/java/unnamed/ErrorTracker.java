package unnamed;

import java.util.HashMap;

/**
 * Decides whether an error is mailed. Per destination it keeps the last message of storing and
 * the last of polling; a repeat of that message is only logged.
 */
public class ErrorTracker {

	private static HashMap lastStoring = new HashMap();
	private static HashMap lastPolling = new HashMap();

	public static boolean needEmailStoring(String dest, String message) {
		return isNew(lastStoring, dest, message);
	}

	public static boolean needEmailPolling(String dest, String message) {
		return isNew(lastPolling, dest, message);
	}

	private static synchronized boolean isNew(HashMap last, String dest, String message) {
		boolean repeat = last.containsKey(dest) && java.util.Objects.equals(last.get(dest), message);
		last.put(dest, message);
		return !repeat;
	}
}

package unnamed;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * The stored transactions: the pub.storage store that receive.storeTransaction registers and
 * fills, keyed by transaction name ("<destination>|..."). Failures are logged (and mailed to the
 * given address when ErrorTracker allows) and answered with an empty result.
 */
public class DataStoreUtils {

	public static final String DATA_STORE_NAME = "brineTroTransactions";

	/**
	 * All keys of the store, of every destination; never null.
	 */
	public static String[] getKeys(String dest, String smtpHost, String emailId) {
		try {
			IData params = storeParams(null);
			Service.doInvoke("pub.storage", "keys", params);
			String[] keys = (String[]) Utils.get(params, "keys");
			return keys == null ? new String[0] : keys;
		} catch (Exception e) {
			error(dest, "Error while reading the keys of the datastore", e, smtpHost, emailId);
			return new String[0];
		}
	}

	/**
	 * The stored record of the key, or null.
	 */
	public static IData getTrans(String key, String dest, String smtpHost, String emailId) {
		try {
			IData params = storeParams(key);
			Service.doInvoke("pub.storage", "get", params);
			return (IData) Utils.get(params, "value");
		} catch (Exception e) {
			error(dest, "Error while reading the transaction '" + key + "' from the datastore", e, smtpHost, emailId);
			return null;
		}
	}

	/**
	 * Removes the record; false when there was none or the store failed.
	 */
	public static boolean deleteTrans(String key, String dest, String smtpHost, String emailId) {
		try {
			IData params = storeParams(key);
			Service.doInvoke("pub.storage", "remove", params);
			return "true".equals(Utils.get(params, "result"));
		} catch (Exception e) {
			error(dest, "Error while deleting the transaction '" + key + "' from the datastore", e, smtpHost, emailId);
			return false;
		}
	}

	/**
	 * Stores the record under the key again.
	 */
	public static boolean updateTrans(String key, IData data, String dest, String smtpHost, String emailId) {
		try {
			IData params = storeParams(key);
			Utils.put(params, "value", data);
			Service.doInvoke("pub.storage", "put", params);
			return true;
		} catch (Exception e) {
			error(dest, "Error while updating the transaction '" + key + "' in the datastore", e, smtpHost, emailId);
			return false;
		}
	}

	private static IData storeParams(String key) {
		IData params = IDataFactory.create();
		Utils.put(params, "storeName", DATA_STORE_NAME);
		if (key != null) {
			Utils.put(params, "key", key);
		}
		return params;
	}

	private static void error(String dest, String message, Exception e, String smtpHost, String emailId) {
		if (ErrorTracker.needEmailStoring(dest, message)) {
			ErrorHandler.writeError(dest, null, null, message, e, smtpHost, emailId);
		} else {
			ErrorHandler.writeError(dest, null, null, message, e, null, null);
		}
	}
}

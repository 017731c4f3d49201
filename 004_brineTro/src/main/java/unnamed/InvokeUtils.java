/*
 * Sends one transaction to a remote Integration Server through a client Context and returns true
 * only when the reply's errorCode is "OK" in any case. The reply's "result" string is parsed with
 * Utils.StringToIData. Every other outcome returns false and goes to ErrorHandler; in the
 * no-result, no-response and exception cases, ErrorTracker.needEmailPolling decides whether mail
 * settings are passed.
 */
package unnamed;

import com.wm.app.b2b.client.Context;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

public class InvokeUtils {

	public static boolean invokeService(String txnName, IData idataInput, String hostName,
			String folderName, String serviceName, String userName,
			String password, String destination, String smtpHost,
			String emailId) {
		boolean delivered = false;
		try {
			// The last stored error code is taken out before sending, so it is not transmitted,
			// and is later compared with the new code.
			String errMsg = (String) (Utils.get(idataInput, "ErrorMsg"));
			Utils.deleteKey(idataInput, "ErrorMsg");
			Context context = new Context();
			context.connect(hostName, userName, password);
			IData response;
			try {
				// A clone is sent, and the finally block disconnects even when invoke throws.
				response = context.invoke(folderName, serviceName, IDataUtil.clone(idataInput));
			} finally {
				context.disconnect();
			}
			if (response != null) {
				String resultData = (String) Utils.get(response, "result");
				if (resultData != null) {			
					IData result = Utils.StringToIData(resultData);			
					String errorCode = (String) (Utils.get(result, "errorCode"));			
					if (errorCode.equalsIgnoreCase("OK")) {
						delivered = true;
					} else {
						// A repeat of the stored code is only logged. A new code is mailed, stored
						// as ErrorMsg and saved via DataStoreUtils.updateTrans. Example: first
						// failure "E1" is mailed, and the next "E1" is logged only.
						if (errorCode.equals(errMsg)) {
							ErrorHandler.writeError(destination, null,null, "Error in TransName:" + txnName +" Error received from Destination:" +errorCode , null,null,null);
						} else {
							ErrorHandler.writeError(destination, null, null,"Error in TransName:" + txnName +" Error received from Destination:" +errorCode ,null,smtpHost, emailId);
							Utils.put(idataInput, "ErrorMsg", errorCode);
							DataStoreUtils.updateTrans(txnName, idataInput,destination, smtpHost, emailId);
						}
					}
				} else {
					String msg = "Could not find the key 'result' in the Response from MaximoEnterpriseAdapter";
					Debug.log(4, msg);
					if (ErrorTracker.needEmailPolling(destination, msg)) {
						ErrorHandler.writeError(destination, null, null, msg,
								null, smtpHost, emailId);
					} else {
						ErrorHandler.writeError(destination, null, null, msg,
								null, null, null);
					}
				}
			} else {
				String msg = "Cannot invoke service please check configuration";
				Debug.log(4, msg);
				if (ErrorTracker.needEmailPolling(destination, msg)) {
					ErrorHandler.writeError(destination, null, null, msg, null,
							smtpHost, emailId);
				} else {
					ErrorHandler.writeError(destination, null, null, msg, null,
							null, null);
				}
			}

		} catch (Exception e) {
			
			 String msg="Error Occured in method 'InvokeUtils.invokeService' :"+e.toString();
			 if(ErrorTracker.needEmailPolling(destination, msg)){
				 ErrorHandler.writeError(destination, null,null, msg,e,smtpHost,emailId);
			 }else{
				 ErrorHandler.writeError(destination, null,null, msg,e,null,null);
			 }
		}

		// A missing errorCode makes the comparison throw, so that case also ends here as false.
		return delivered;
	}
}

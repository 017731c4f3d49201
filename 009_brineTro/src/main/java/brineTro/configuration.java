package brineTro;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.StringTokenizer;

import unnamed.DataStoreUtils;
import unnamed.ErrorHandler;
import unnamed.Utils;

/**
 * Integration Server services that edit the "Destinations" record of the config file and the
 * transactions held through DataStoreUtils. No service throws on failure. Each one logs through
 * ErrorHandler and reports by putting a "message" into the pipeline, so callers must check for
 * that key.
 */
public final class configuration

{
	// ---( internal utility methods )---

	final static configuration _instance = new configuration();

	static configuration _newInstance() { return new configuration(); }

	static configuration _cast(Object o) { return (configuration)o; }

	// ---( server methods )---




	public static final void addADestination (IData pipeline)
        throws ServiceException
	{
		try {
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		pipelineCursor.first("DestinationName");
		String destinationName = (String) pipelineCursor.getValue();
		pipelineCursor.first("ContinuousFlag");
		String continuousFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("EmailId");
		String emailId = (String) pipelineCursor.getValue();
		pipelineCursor.first("SmtpHostName");
		String smtpHostName = (String) pipelineCursor.getValue();
		pipelineCursor.first("PollingInterval");
		String pollingInterval = (String) pipelineCursor.getValue();
		pipelineCursor.first("InboundProcessFlag");
		String inboundProcessFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("OutboundProcessFlag");
		String outboundProcessFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("Server");
		String server = (String) pipelineCursor.getValue();
		pipelineCursor.first("InterfaceName");
		String interfaceName = (String) pipelineCursor.getValue();
		pipelineCursor.first("ServiceName");
		String serviceName = (String) pipelineCursor.getValue();
		pipelineCursor.first("UserName");
		String userName = (String) pipelineCursor.getValue();
		pipelineCursor.first("Password");
		String password = (String) pipelineCursor.getValue();
		
		IData conData = Utils.loadConfig();
		IData destinations = (IData) Utils.get(conData, "Destinations");
		if (destinations == null) {
			destinations = IDataFactory.create();
		}
		// The duplicate check runs before any field is trimmed, so the lookup uses the name
		// exactly as it was passed in.
		if (Utils.get(destinations, destinationName) != null) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while adding a new destination:Destination name already present",
									null,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Destination name already present");
			return;
		}
		IData newEntry = IDataFactory.create();
		IDataCursor newEntryCursor = newEntry.getCursor();
		// Every input must be non-null. A missing field makes trim() throw, the catch below turns
		// that into "Error Encountered", and nothing is saved.
		newEntryCursor.insertAfter("DestinationName", destinationName.trim());
		newEntryCursor.insertAfter("ContinuousFlag", continuousFlag.trim());
		newEntryCursor.insertAfter("EmailId", emailId.trim());
		newEntryCursor.insertAfter("SmtpHostName", smtpHostName.trim());
		newEntryCursor.insertAfter("PollingInterval", pollingInterval.trim());
		newEntryCursor.insertAfter("InboundProcessFlag", inboundProcessFlag.trim());
		newEntryCursor.insertAfter("OutboundProcessFlag", outboundProcessFlag.trim());
		newEntryCursor.insertAfter("Server", server.trim());
		newEntryCursor.insertAfter("InterfaceName", interfaceName.trim());
		newEntryCursor.insertAfter("ServiceName", serviceName.trim());
		newEntryCursor.insertAfter("UserName", userName.trim());
		newEntryCursor.insertAfter("Password", password.trim());
		// The entry is filed under the untrimmed name, while its DestinationName field holds the
		// trimmed one.
		Utils.put(destinations, destinationName, newEntry);
		Utils.put(conData, "Destinations", destinations);
		// The whole config is written back, so every other destination is saved again as it was
		// loaded.
		Utils.saveConfig(conData);
		Utils.deleteAll(pipeline);
		 }catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while adding a new connection",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
		}
	}


	public static final void deleteDestination (IData pipeline)
        throws ServiceException
	{
		try {
		IDataCursor pipelineCursor = pipeline.getCursor();
		pipelineCursor.first("DestinationName");
		String destinationName = (String) pipelineCursor.getValue();
	
		IData conData = Utils.loadConfig();
		IData destinations = (IData) Utils.get(conData, "Destinations");
		if (destinations == null) {
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error");
			return;
			}
		// Deleting a name that is not present still rewrites the config and clears the pipeline,
		// just like a real deletion.
		Utils.deleteKey(destinations, destinationName);
		Utils.put(conData, "Destinations", destinations);
		Utils.saveConfig(conData);
		Utils.deleteAll(pipeline);
	   } catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while deleting the connection",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");			
		}
	}


	public static final void deleteTxn (IData pipeline)
        throws ServiceException
	{
		try {
		// This service never clears the pipeline. On success it leaves the inputs in place and
		// adds no "message".
		boolean result = DataStoreUtils.deleteTrans((String) Utils.get(pipeline, "Key"), null,null,null);
		if (!result) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while deleting the Trans",
									null,
									null,
									null);
			Utils.put(pipeline, "message", "Error Encountered while deleting");
	}
	} catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while deleting the Trans",
									ex,
									null,
									null);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
	}
	
	}


	public static final void deleteAllTxn (IData pipeline)
        throws ServiceException
	{
		try {
		// This call fills "keys" in the same pipeline. If it fails it clears the pipeline, "keys"
		// is then null, and the NPE on the next line ends in the catch below.
		displayTxnKeys(pipeline);
		IData keys = (IData) Utils.get(pipeline, "keys");
		IDataCursor cursor = keys.getCursor();
		while (cursor.hasMoreData()) {
			cursor.next();
			IData key = IDataFactory.create();
			// Each key is stored as both name and value, so getKey() returns the full transaction
			// key.
			Utils.put(key, "Key", cursor.getKey());
			// Each deletion gets its own IData, so a failure on one key sets its "message" there
			// and is not seen by this caller. The loop goes on with the remaining keys.
			deleteTxn(key);
		}//end while
	} catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while deleting all Transactions",
									ex,
									null,
									null);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
	}
	}


	public static final void displayTxnKeys (IData pipeline)
        throws ServiceException
	{
		try {
	String destName  =	(String) Utils.get( pipeline, "DestinationName") ;
	String[] mykeys = DataStoreUtils.getKeys(destName, null, null);
	IData keys = IDataFactory.create();
	IDataCursor keysCursor = keys.getCursor();
	// keys have the form "<destination>|...": keep only those of the requested destination
	for (int i = 0; i < mykeys.length; i++) {
		String destinationName = null;
		String key = mykeys[i];
		StringTokenizer st = new StringTokenizer(key, "|");
		// A key without "|" counts as a destination name in full. An empty key gives no token,
		// stays null and never matches.
		if (st.hasMoreTokens()) {
			destinationName = st.nextToken();
		}
		// A missing DestinationName input throws an NPE here, which clears the pipeline through
		// the catch.
		if (destName.equals(destinationName)) {
			// The key is used as both name and value so callers can iterate by name, as
			// deleteAllTxn does.
			keysCursor.insertAfter(key, key);
		}
	}
	Utils.put(pipeline, "keys", keys);
	// Removes any "message" left from an earlier step, so its absence means the listing succeeded.
	Utils.deleteKey(pipeline, "message");
	} catch (Exception ex) {
	ErrorHandler.writeError(null,
									null,
									null,
									"Error occured in 'desplayTxnKeys",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");			

	}
}


	public static final void getDestination (IData pipeline)
        throws ServiceException
	{
		try {
		// The name must be read first, because the next two calls clear the pipeline.
		String destinationName = (String)Utils.get(pipeline, "DestinationName");
		Utils.deleteAll(pipeline);
		configuration.getDestinationList(pipeline);
		IData destinations = (IData)Utils.get(pipeline, "Destinations");
		// This is also reached when getDestinationList failed, since it then leaves only a
		// "message" behind.
		if (destinations == null) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error in getDestination method. " +
									"Can't read the config file or no destinations in the config file",
									null,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
			return;
		}
		
		IData destination = (IData) Utils.get(destinations, destinationName);
		Utils.deleteAll(pipeline);
		// An unknown name puts a null "Destination" and sets no "message".
		Utils.put(pipeline, "Destination", destination);
	  } catch (Exception ex) {
		ErrorHandler.writeError(null,
									null,
									null,
									"Error in getDestination method.",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
	  }
		
	}


	public static final void getDestinationList (IData pipeline)
        throws ServiceException
	{
		try {
			IData conData = Utils.loadConfig();
			if (conData == null) {
				ErrorHandler.writeError(null,
										null,
										null,
										"Can't read the config file, while trying to get DestinationList from config file",
										null,
										null,
										null);
				Utils.deleteAll(pipeline);
				Utils.put(pipeline, "message", "Error Encountered, see log file");
				return;
			}
			IData destinations = (IData)Utils.get(conData, "Destinations");
			Utils.deleteAll(pipeline);
			// A config with no "Destinations" record still succeeds and returns null here.
			Utils.put(pipeline, "Destinations", destinations);
		} catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error while reading config file  in getDestinationList method",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
		}
		
	}


	public static final void getTxn (IData pipeline)
        throws ServiceException
	{
		try {
			//get the key.
			String key = (String) Utils.get(pipeline, "Key");
			IData trans = DataStoreUtils.getTrans(key, null, null, null);
			if (trans == null) {
				 ErrorHandler.writeError(null,
									null,
									null,
									"Unable to find the transaction, this may be already sent to it's Destination",
									null,
									null,
									null);
					Utils.put(pipeline, "message",
								"Unable to find the transaction, this may be already sent to it's Destination");
				return;
			}
			// The input "Key" stays in the pipeline next to "Trans".
			Utils.put(pipeline, "Trans", trans);
		} catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Exception while reading txn",
									ex,
									null,
									null);
			Utils.put(pipeline, "message", "Exception while reading txn, see log");
		}
	}


	public static final void modifyDestination (IData pipeline)
        throws ServiceException
	{
		// These reads happen outside the try, so anything they throw reaches the caller rather
		// than the error handler.
		IDataCursor pipelineCursor = pipeline.getCursor();
		pipelineCursor.first("DestinationName");
		String destinationName = (String) pipelineCursor.getValue();
		pipelineCursor.first("ContinuousFlag");
		String continuousFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("EmailId");
		String emailId = (String) pipelineCursor.getValue();
		pipelineCursor.first("SmtpHostName");
		String smtpHostName = (String) pipelineCursor.getValue();
		pipelineCursor.first("PollingInterval");
		String pollingInterval = (String) pipelineCursor.getValue();
		pipelineCursor.first("InboundProcessFlag");
		String inboundProcessFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("OutboundProcessFlag");
		String outboundProcessFlag = (String) pipelineCursor.getValue();
		pipelineCursor.first("Server");
		String server = (String) pipelineCursor.getValue();
		pipelineCursor.first("InterfaceName");
		String interfaceName = (String) pipelineCursor.getValue();
		pipelineCursor.first("ServiceName");
		String serviceName = (String) pipelineCursor.getValue();
		pipelineCursor.first("UserName");
		String userName = (String) pipelineCursor.getValue();
		pipelineCursor.first("Password");
		String password = (String) pipelineCursor.getValue();
		try {
		IData conData = Utils.loadConfig();
		IData destinations = (IData) Utils.get(conData, "Destinations");
		
		if (destinations == null) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Can't read log file or no destination present",
									null,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Can't read log file or no destination present");
			return;
		}
		// Unlike addADestination, values here are stored without trimming, and null inputs are
		// stored as they are.
		IData destination = (IData) Utils.get(destinations, destinationName);
		if (destination == null) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Unable to find the given destination",
									null,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error in modify");
			return;
		}
		
		// The map key stays destinationName, so changing this field does not rename the entry.
		Utils.put(destination, "DestinationName", destinationName);
		Utils.put(destination, "ContinuousFlag", continuousFlag);
		Utils.put(destination, "EmailId", emailId);
		Utils.put(destination, "SmtpHostName", smtpHostName);
		Utils.put(destination, "PollingInterval", pollingInterval);
		Utils.put(destination, "InboundProcessFlag", inboundProcessFlag);
		Utils.put(destination, "OutboundProcessFlag", outboundProcessFlag);
		Utils.put(destination, "Server", server);
		Utils.put(destination, "InterfaceName", interfaceName);
		Utils.put(destination, "ServiceName", serviceName);
		Utils.put(destination, "UserName", userName);
		Utils.put(destination, "Password", password);
		Utils.replaceValue(destinations, destinationName, destination);
		Utils.put(conData, "Destinations", destinations);
		Utils.saveConfig(conData);
		Utils.deleteAll(pipeline);
	  } catch (Exception ex) {
		ErrorHandler.writeError(null,
									null,
									null,
									"Error occured while adding modifying destination",
									ex,
									null,
									null);
			Utils.deleteAll(pipeline);
			Utils.put(pipeline, "message", "Error Encountered, see log file");
	  }
		
	}


	public static final void modifyTxn (IData pipeline)
        throws ServiceException
	{
		try {
		String key = (String) Utils.get(pipeline, "Key");
		String newxmldata = (String) Utils.get(pipeline, "xmldata");
		String errorMsg = (String) Utils.get(pipeline, "ErrorMessage");
		IData trans = DataStoreUtils.getTrans(key, null, null, null);
		if (trans == null) {
			ErrorHandler.writeError(null,
									null,
									null,
									"This trans may already be sent to Destination",
									null,
									null,
									null);
			Utils.put(pipeline, "message", "This trans may already be sent to Destination");
			return;
		}
		Utils.put(trans, "xmldata", newxmldata);
		// The input "ErrorMessage" is stored in the transaction under the key "ErrorMsg".
		Utils.put(trans, "ErrorMsg", errorMsg);
		// The pipeline is left as it was on every path. Only the failure paths add a "message".
		boolean result = DataStoreUtils.updateTrans(key, trans, null, null, null);
		if (!result) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error in modifying the trans, see log for detail",
									null,
									null,
									null);
			Utils.put(pipeline, "message", "Error in modifying the trans, see log");
			return;
		}
	   } catch (Exception ex) {
			ErrorHandler.writeError(null,
									null,
									null,
									"Error in modifying the trans, see log for detail",
									null,
									null,
									null);
			Utils.put(pipeline, "message", "Error in modifying the trans, see log");
	}
	}
}

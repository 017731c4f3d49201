/*
 * Services that maintain the Destinations section of the shared configuration and inspect or
 * change the transactions queued in the data store. The destination services follow one cycle:
 * read inputs from the pipeline, Utils.loadConfig, change the Destinations IData keyed by
 * destination name, then Utils.saveConfig. The transaction services reach DataStoreUtils by full
 * key, and a key's text before the first '|' names its destination. deleteAllTxn reuses
 * displayTxnKeys to find its keys, and getDestination reuses getDestinationList. Failures are
 * logged through ErrorHandler and reported as a 'message' entry. The destination services clear
 * the pipeline before writing output, while the transaction services leave the caller's inputs in
 * place on success.
 */
package brineTro;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.StringTokenizer;

import unnamed.DataStoreUtils;
import unnamed.ErrorHandler;
import unnamed.Utils;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class configuration

{
	// ---( internal utility methods )---

	final static configuration _instance = new configuration();

	/**
	 * Returns a fresh instance; the class keeps no per-instance state, since every service method
	 * is static.
	 */
	static configuration _newInstance() { return new configuration(); }

	static configuration _cast(Object o) { return (configuration)o; }

	// ---( server methods )---




	public static final void addADestination (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addADestination)>> ---
		try 
		{
			IDataCursor cursor = pipeline.getCursor ();

			// All twelve fields are read as Strings; a null value for any of them makes its trim()
			// below throw, which lands in the catch and produces the generic error message.
			cursor.first ("DestinationName");
			String destinationName = (String)cursor.getValue ();

			cursor.first ("ContinuousFlag");
			String continuousFlag = (String)cursor.getValue ();

			cursor.first ("EmailId");
			String emailId = (String)cursor.getValue ();

			cursor.first ("SmtpHostName");
			String smtpHostName = (String)cursor.getValue ();

			cursor.first ("PollingInterval");
			String pollingInterval = (String)cursor.getValue ();

			cursor.first ("InboundProcessFlag");
			String inboundProcessFlag = (String)cursor.getValue ();

			cursor.first ("OutboundProcessFlag");
			String outboundProcessFlag = (String)cursor.getValue ();

			cursor.first ("Server");
			String server = (String)cursor.getValue ();

			cursor.first ("InterfaceName");
			String interfaceName = (String)cursor.getValue ();

			cursor.first ("ServiceName");
			String serviceName = (String)cursor.getValue ();

			cursor.first ("UserName");
			String userName = (String)cursor.getValue ();

			cursor.first ("Password");
			String password = (String)cursor.getValue ();

			// The whole configuration is loaded, edited in memory and written back by saveConfig,
			// so the new destination persists only if that final save succeeds.
			IData config = Utils.loadConfig ();

			IData destinations = (IData)Utils.get (config, "Destinations");

			// A config with no Destinations section gets an empty one, so adding the first
			// destination also creates the section.
			if (destinations == null)
			{
				destinations = IDataFactory.create ();	
			}

			// Names must be unique: an existing name is logged, the pipeline is replaced by a
			// message, and the config is left unsaved. The lookup uses the name exactly as
			// supplied, without trimming.
			if (Utils.get (destinations, destinationName) != null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Error occured while adding a new destination:Destination name already present",
					null, null, null);

				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "message", 
					"Destination name already present");
				return;
			}
			
			IData destination = IDataFactory.create ();	
			
			IDataCursor destinationCursor = destination.getCursor ();

			// insertAfter appends in order, so the stored record keeps the order in which the
			// fields were read. Values are trimmed, but the map key used in the put below is the
			// untrimmed name: input ' A ' is stored under key ' A ' with DestinationName 'A'.
			destinationCursor.insertAfter (
				"DestinationName", destinationName.trim ()); 
			destinationCursor.insertAfter (
				"ContinuousFlag", continuousFlag.trim ()); 
			destinationCursor.insertAfter (
				"EmailId", emailId.trim ()); 
			destinationCursor.insertAfter (
				"SmtpHostName", smtpHostName.trim ()); 
			destinationCursor.insertAfter (
				"PollingInterval", pollingInterval.trim ()); 
			destinationCursor.insertAfter (
				"InboundProcessFlag", inboundProcessFlag.trim ()); 
			destinationCursor.insertAfter (
				"OutboundProcessFlag", outboundProcessFlag.trim ()); 
			destinationCursor.insertAfter (
				"Server", server.trim ()); 
			destinationCursor.insertAfter (
				"InterfaceName", interfaceName.trim ()); 
			destinationCursor.insertAfter (
				"ServiceName", serviceName.trim ()); 
			destinationCursor.insertAfter (
				"UserName", userName.trim ()); 
			destinationCursor.insertAfter (
				"Password", password.trim ()); 

			// Destinations is put back into config because a newly created section is not yet part
			// of it.
			Utils.put (destinations, destinationName, destination);
			Utils.put (config, "Destinations", destinations);

			// save the config file
			Utils.saveConfig (config);

			// Success is signalled by an empty pipeline; only failures leave a message.
			Utils.deleteAll (pipeline);
		} 
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error occured while adding a new connection",
				e, null, null);

			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", "Error Encountered, " +
				"see log file");
			return; 
		}

		// --- <<IS-END>> ---

                
	}



	/**
	 * Removes one destination by name from the config and saves the result; on success the
	 * pipeline is left empty.
	 */
	public static final void deleteDestination (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(deleteDestination)>> ---
		try 
		{
			IDataCursor cursor = pipeline.getCursor ();

			cursor.first ("DestinationName");
			String destinationName = (String)cursor.getValue ();

			
			IData config = Utils.loadConfig ();

			IData destinations = (IData)Utils.get (config, "Destinations");

			// With no Destinations section there is nothing to delete; the caller gets the bare
			// message 'Error' and nothing is logged.
			if (destinations == null)
			{
				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "message", "Error");
				return;
			}
			
			Utils.deleteKey (destinations, destinationName);

			Utils.put (config, "Destinations", destinations);

			// save the config file
			Utils.saveConfig (config);

			Utils.deleteAll (pipeline);
		} 
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error occured while deleting the connection",
				e, null, null);

			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", "Error Encountered, " +
				"see log file");
			return; 
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Deletes one stored transaction by the full key in 'Key'; destination, SMTP host and email id
	 * are passed to DataStoreUtils as null.
	 */
	public static final void deleteTxn (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(deleteTxn)>> ---
		try
		{
			String destinationName = null;
			String smtpHostName = null;
			String emailId = null;
			String transName = (String)Utils.get (pipeline, "Key");

			// A false return means the delete did not happen; the pipeline is not cleared, so
			// 'message' sits next to the caller's Key.
			if (! DataStoreUtils.deleteTrans (transName, destinationName, smtpHostName, emailId))
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Error occured while deleting the Trans",
					null, null, null);
				Utils.put (pipeline, "message", "Error Encountered while deleting");
			} 
		}
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error occured while deleting the Trans",
				e, null, null);
			Utils.put (pipeline, "message", "Error Encountered, see log file");
		}
		// --- <<IS-END>> ---

                
	}


	/**
	 * Deletes every transaction that displayTxnKeys lists for the pipeline's DestinationName,
	 * leaving the 'keys' record in the pipeline afterwards.
	 */
	public static final void deleteAllTxn (IData pipeline)
        throws ServiceException
	{
		try {
		displayTxnKeys(pipeline);
		// If displayTxnKeys failed it emptied the pipeline, so keys is null here and getCursor
		// throws into the catch below.
		IData keys = (IData) Utils.get(pipeline, "keys");
		IDataCursor cursor = keys.getCursor();
		// Each key gets its own small pipeline because deleteTxn reads 'Key'. A failure message
		// from deleteTxn stays in that throwaway IData and never reaches the caller, so the loop
		// simply continues with the next key.
		while (cursor.hasMoreData()) {
			cursor.next();
			IData txnInput = IDataFactory.create();
			Utils.put(txnInput, "Key", cursor.getKey());
			deleteTxn(txnInput);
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



	/**
	 * Builds a 'keys' record of the stored transaction keys whose destination part equals
	 * DestinationName; each entry's name and value are both the key.
	 */
	public static final void displayTxnKeys (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(displayTxnKeys)>> ---
		try
		{
			String destinationName = (String)Utils.get (pipeline, "DestinationName");

			String smtpHostName = null;
			String emailId = null;	
			String keys [] = DataStoreUtils.getKeys (	
				destinationName, smtpHostName, emailId);

			IData keysData = IDataFactory.create ();
			IDataCursor cursor = keysData.getCursor ();


			for (int i = 0; i < keys.length; i++)
			{
				String keyDestination = null;
				String key = keys [i];
				// The destination is the first token before '|': key 'ORDERS|0007' gives 'ORDERS'
				// and is kept for DestinationName 'ORDERS'. StringTokenizer skips leading
				// delimiters, and an empty key or one made only of '|' yields no token and is
				// never matched.
				StringTokenizer tokenizer = new StringTokenizer (key, "|");

				if (tokenizer.hasMoreTokens ())
				{
					keyDestination = tokenizer.nextToken ();
				}

				// A null DestinationName makes equals throw, which is reported through the catch.
				if (destinationName.equals (keyDestination))
					cursor.insertAfter (key, key);	
			}

			Utils.put (pipeline, "keys", keysData);
			// An earlier 'message' is removed so a successful listing carries no error text.
			Utils.deleteKey (pipeline, "message");
		}
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error occured in 'desplayTxnKeys",
				e, null, null);

			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", "Error Encountered, see log file");
			return;
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getDestination (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDestination)>> ---
		try 
		{
		// The name has to be read first: the pipeline is cleared next, and getDestinationList
		// clears it again before writing 'Destinations'.
		String destinationName = (String)Utils.get (
			pipeline, "DestinationName");

		// empty the pipeline
		Utils.deleteAll (pipeline);

		// get the destinations
		getDestinationList (pipeline);

		IData destinations = (IData)Utils.get (
			pipeline, "Destinations");

		// Null covers both a failed getDestinationList (which wrote only a message) and a config
		// with no Destinations section.
		if (destinations == null)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error in getDestination method. Can't read the config file" +
				" or no destinations in the config file",
				null, null, null);
			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", 
				"Error Encountered, see log file");
			return;
		}

		// An unknown name gives a null destination, which is passed to Utils.put unchanged;
		// nothing is logged for it.
		IData destination = (IData)Utils.get (
			destinations, destinationName);

		Utils.deleteAll (pipeline);
		Utils.put (pipeline, "Destination", destination);

		} 
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error in getDestination method.",
				e, null, null);
			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", 
				"Error Encountered, see log file");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void getDestinationList (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDestinationList)>> ---
		try
		{
			// read the config file
			IData config = Utils.loadConfig ();

			// Only an unreadable config is an error here; a config without Destinations passes
			// null on as 'Destinations' for the caller to check.
			if (config == null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Can't read the config file, while trying to get DestinationList from config file",
					null, null, null);

				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "message", 
					"Error Encountered, see log file");
				return;
			}

			// get the destinations
			IData destinations = (IData)Utils.get (config, "Destinations");

			// empty the pipeline
			Utils.deleteAll (pipeline);

			Utils.put (pipeline, "Destinations", destinations);
		}
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error while reading config file " +
				" in getDestinationList method",
				e, null, null);
			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", 
				"Error Encountered, see log file");
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Fetches a stored transaction by its full key and adds it to the pipeline as 'Trans', keeping
	 * the caller's inputs.
	 */
	public static final void getTxn (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getTxn)>> ---
		try
		{
			String transName = (String)Utils.get (pipeline, "Key");
			String destinationName = null;
			String smtpHostName = null;
			String emailId = null;

			IData data = DataStoreUtils.getTrans (transName, 
				destinationName, smtpHostName, emailId);

			// A missing record is reported as possibly already sent, since the polling service
			// deletes each transaction once it is delivered.
			if (data == null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Unable to find the transaction, this may be already " +
					"sent to it's Destination", null, null, null);
				Utils.put (pipeline, "message", 
					"Unable to find the transaction, this may be already " +
					"sent to it's Destination");
				return;
			}

			Utils.put (pipeline, "Trans", data);
		}
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Exception while reading txn",
				e, null, null);
			Utils.put (pipeline, "message", 
				"Exception while reading txn, see log");
		}
		// --- <<IS-END>> ---

                
	}



	public static final void modifyDestination (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(modifyDestination)>> ---
		IDataCursor cursor = pipeline.getCursor ();

		cursor.first ("DestinationName");
		String destinationName = (String)cursor.getValue ();

		cursor.first ("ContinuousFlag");
		String continuousFlag = (String)cursor.getValue ();

		cursor.first ("EmailId");
		String emailId = (String)cursor.getValue ();

		cursor.first ("SmtpHostName");
		String smtpHostName = (String)cursor.getValue ();

		cursor.first ("PollingInterval");
		String pollingInterval = (String)cursor.getValue ();

		cursor.first ("InboundProcessFlag");
		String inboundProcessFlag = (String)cursor.getValue ();

		cursor.first ("OutboundProcessFlag");
		String outboundProcessFlag = (String)cursor.getValue ();

		cursor.first ("Server");
		String server = (String)cursor.getValue ();

		cursor.first ("InterfaceName");
		String interfaceName = (String)cursor.getValue ();

		cursor.first ("ServiceName");
		String serviceName = (String)cursor.getValue ();

		cursor.first ("UserName");
		String userName = (String)cursor.getValue ();

		cursor.first ("Password");
		String password = (String)cursor.getValue ();

		try
		{
			IData config = Utils.loadConfig ();

			IData destinations = (IData)Utils.get (config, "Destinations");

			if (destinations == null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Can't read log file or no destination present",
					null, null, null);
				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "message", 
					"Can't read log file or no destination present");

				return;
			}
			
			IData destination = (IData)Utils.get (destinations, destinationName);

			// Modify never creates a destination: an unknown name is rejected and the config is
			// not saved.
			if (destination == null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Unable to find the given destination",
					null, null, null);
				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "message", "Error in modify");
				return;
			}
			
			Utils.put (destination, "DestinationName", destinationName); 
			Utils.put (destination, "ContinuousFlag", continuousFlag); 
			Utils.put (destination, "EmailId", emailId); 
			Utils.put (destination, "SmtpHostName", smtpHostName); 
			Utils.put (destination, "PollingInterval", pollingInterval); 
			Utils.put (destination, "InboundProcessFlag", inboundProcessFlag); 
			Utils.put (destination, "OutboundProcessFlag", outboundProcessFlag); 
			Utils.put (destination, "Server", server); 
			Utils.put (destination, "InterfaceName", interfaceName); 
			Utils.put (destination, "ServiceName", serviceName); 
			Utils.put (destination, "UserName", userName); 
			Utils.put (destination, "Password", password); 

			// The edited record goes back into destinations, and destinations into config, before
			// the single save.
			Utils.replaceValue (destinations, destinationName, destination);
			Utils.put (config, "Destinations", destinations);

			// save the config file
			Utils.saveConfig (config);

			Utils.deleteAll (pipeline);
		} 
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error occured while adding modifying destination",
				e, null, null);

			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "message", "Error Encountered, " +
				"see log file");
			return; 
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Replaces the xmldata text and error message of a stored transaction, then writes the record
	 * back under the same key.
	 */
	public static final void modifyTxn (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(modifyTxn)>> ---
		try
		{
			String transName = (String)Utils.get (pipeline, "Key");
			String xmldata = (String)Utils.get (pipeline, "xmldata");
			String destinationName = null;
			String smtpHostName = null;
			String emailId = null;
			String errorMessage = (String)Utils.get (pipeline, "ErrorMessage");

			IData data = DataStoreUtils.getTrans (transName, 
				destinationName, smtpHostName, emailId);

			if (data == null)
			{
				ErrorHandler.writeError (
					null, null, null, 
					"This trans may already be sent to Destination",
					null, null, null);
				Utils.put (pipeline, "message", 
					"This trans may already be sent to Destination");
				return;
			}

			// Only these two fields change; Dest, Org, Site and the copied control area entries
			// written by receive.storeTransaction are kept. The input is named ErrorMessage, but
			// the stored field is ErrorMsg, the same field storeTransaction creates empty.
			Utils.put (data, "xmldata", xmldata);
			Utils.put (data, "ErrorMsg", errorMessage);

			// A false return from updateTrans is reported as a message, with the pipeline
			// otherwise left as it was.
			if (! DataStoreUtils.updateTrans (transName, 
				data, destinationName, smtpHostName, emailId))
			{
				ErrorHandler.writeError (
					null, null, null, 
					"Error in modifying the trans, see log for detail",
					null, null, null);
				Utils.put (pipeline, "message", 
					"Error in modifying the trans, see log");
				return;
			} 
		}
		catch (Exception e)
		{
			ErrorHandler.writeError (
				null, null, null, 
				"Error in modifying the trans, see log for detail",
				e, null, null);
			Utils.put (pipeline, "message", 
				"Error in modifying the trans, see log");
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---

	// --- <<IS-END-SHARED>> ---
}

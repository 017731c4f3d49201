/*
 * Delivers the transactions queued for one destination. sendTransToDest looks the destination up
 * in the configuration and exits unless OutboundProcessFlag is 'Y'. It then walks the data-store
 * keys whose text before the first '|' equals the destination name, fetches each record and hands
 * it to InvokeUtils.invokeService with the destination's server, interface, service and
 * credentials. A delivered record is deleted and an undelivered one stays for a later call; when
 * ContinuousFlag is 'N' the first failure ends the run. Errors are logged through ErrorHandler,
 * with the SMTP host and email id attached only when ErrorTracker.needEmailStoring agrees.
 */
package brineTro;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Debug;

import java.util.StringTokenizer;

import unnamed.DataStoreUtils;
import unnamed.ErrorHandler;
import unnamed.ErrorTracker;
import unnamed.InvokeUtils;
import unnamed.Utils;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class polling

{
	// ---( internal utility methods )---

	final static polling _instance = new polling();

	static polling _newInstance() { return new polling(); }

	static polling _cast(Object o) { return (polling)o; }

	// ---( server methods )---




	public static final void sendTransToDest (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(sendTransToDest)>> ---
		String destinationName = null;
		// Declared outside the try so the catch can pass whatever has been read so far; they are
		// still null if the failure comes before the destination is read.
		String emailId = null;
		String smtpHostName = null;

		try 
		{
			destinationName = (String)Utils.get (pipeline, "Destination");

			Debug.log (4, 
				"This is for Destination:" + destinationName);

			IData config = Utils.loadConfig ();
			IData destinations = (IData)Utils.get (config, "Destinations");

			if (destinations == null)
			{
				String message = "Unable to read the config file " + 
					"OR unable to find destination configuration";

				Debug.log (4, message);

				ErrorHandler.writeError (
					destinationName, null, null, 
					message, null, null, null);
				return;
			}

			IData destination = (IData)
				Utils.get (destinations, destinationName);

			if (destination == null)
			{
				String message = "Unable to find destination configuration for " +
					"'" + destinationName + "'";

				Debug.log (4, message);

				ErrorHandler.writeError (
					destinationName, null, null, 
					message, null, null, null);
				return;
			}

			IDataCursor cursor = destination.getCursor ();

			cursor.first ("ContinuousFlag");
			String continuousFlag = (String)cursor.getValue ();

			cursor.first ("EmailId");
			emailId = (String)cursor.getValue ();

			cursor.first ("SmtpHostName");
			smtpHostName = (String)cursor.getValue ();

			cursor.first ("PoolingInterval");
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
			cursor.destroy ();
			
			// Outbound delivery must be switched on explicitly: null or any value other than 'Y'
			// (any case) returns without touching the store.
			if ((outboundProcessFlag == null) || 
				(! outboundProcessFlag.equalsIgnoreCase ("Y")))
			{
				// outboundProcess not checked in config file
				return ;
			}

			// tryAgain is cleared at the top of each pass and only ever set to false below, so one
			// call scans the keys once.
			boolean tryAgain = true;
			while (tryAgain)
			{
				tryAgain = false;
				String keys [] = 
					DataStoreUtils.getKeys (destinationName, 
						smtpHostName, emailId);

				for (int i = 0; i < keys.length; i++)
				{
					String keyDestination = null;
					String key = keys [i];
					StringTokenizer tokenizer = new StringTokenizer (key, "|");
					if (tokenizer.hasMoreTokens ())
					{
						keyDestination = tokenizer.nextToken ();
					}

					// A key that yields no token (empty, or only '|') cannot be matched to a
					// destination; it is reported and skipped. Mail details are added only if the
					// tracker allows it.
					if (keyDestination == null)
					{
						String message = "Wrong Key in datastore";
						Debug.log (4, message);

						if (ErrorTracker.needEmailStoring (destinationName, message))
						{
							ErrorHandler.writeError (
									destinationName, 
									null, null, 
									message, 
									null, smtpHostName, emailId);
						}
						else
						{
							ErrorHandler.writeError (
									destinationName, 
									null, null, 
									message, 
									null, null, null);
						}
						continue;
					}

					// getKeys can return keys of other destinations; only those whose prefix is
					// this destination's name are sent.
					if (! destinationName.equals (keyDestination))
					{
						continue;
					}

					IData data = DataStoreUtils.getTrans (key, 
						destinationName, smtpHostName, emailId);

					// A key with no stored record is skipped without an error.
					if (data != null)
					{
						boolean sent = InvokeUtils.invokeService (
							key, data, server, 
							interfaceName, serviceName, userName, password,
							destinationName, smtpHostName, emailId);

						// The record is deleted only after a successful send, so an undelivered
						// one stays in the store for the next run.
						if (sent)	
						{
							DataStoreUtils.deleteTrans (key, 
								destinationName, smtpHostName, emailId);
							tryAgain = false;
						}
						else
						{
							// stop on a failed send when the destination is not continuous
							if ((continuousFlag != null) && 
								(continuousFlag.equalsIgnoreCase ("N")))
							{
								// Only an explicit 'N' stops here; a null or any other
								// ContinuousFlag moves on to the next key.
								return;
							}
						}
					}
				}	
			}
		} 
		catch (Exception e)
		{
			// Any exception ends the whole run; the keys not yet reached stay queued.
			String message = "Problem in pooling program for datastore " +
				"'" + destinationName + "'";
			Debug.log (4, message + e);

			if (ErrorTracker.needEmailStoring (destinationName, message))
			{
				ErrorHandler.writeError (
					destinationName, null, null, 
					message,
					e, smtpHostName, emailId);
			}
			else
			{
				ErrorHandler.writeError (
					destinationName, null, null, 
					message,
					e, null, null);
			}
		}

		// --- <<IS-END>> ---

                
	}
}

/*
 * Accepts an inbound transaction and queues it in the data store for later delivery.
 * storeTransaction expects an 'mrodata' record holding 'transname' and 'transdata', where
 * transdata carries xmldata, dest, org, site and an optional controlarea. It checks the required
 * parts, requires the name to start with the destination plus '|', and confirms the destination
 * exists in the configuration and accepts inbound traffic. It then stores a flat record under the
 * transaction name through pub.storage. The outcome is reported as STATUS SUCCESS or FAIL in an
 * otherwise emptied pipeline, with the reason logged through ErrorHandler.
 */
package brineTro;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import unnamed.DataStoreUtils;
import unnamed.ErrorHandler;
import unnamed.ErrorTracker;
import unnamed.Utils;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class receive

{
	// ---( internal utility methods )---

	final static receive _instance = new receive();

	static receive _newInstance() { return new receive(); }

	static receive _cast(Object o) { return (receive)o; }

	// ---( server methods )---




	public static final void storeTransaction (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(storeTransaction)>> ---
		String destName = null;
		// Declared outside the try so every error path can name the destination and, once read,
		// its mail settings; failures before the dest tag is read are logged with a null
		// destination.
		String smtpHostName = null;
		String emailId = null;

		try
		{
			IData mrodata = (IData)Utils.get (pipeline, "mrodata");

			if (mrodata == null)
			{
				String message = "The toplevel tag name should be 'mrodata'";
				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			}

			String transName = (String)Utils.get (mrodata, "transname");
			IData transData = (IData)Utils.get (mrodata, "transdata");
			
			if (transData == null)
			{
				String message = "Tag 'mrodata.transdata' should be present";
				Debug.log (4, message);
	
				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			}

			// All five transdata parts are read before any is checked; controlarea and org and
			// site may be null, but xmldata and dest are required below.
			IDataCursor cursor = transData.getCursor ();
			cursor.first ("controlarea");
			IData controlArea = (IData)cursor.getValue ();
			cursor.first ("xmldata");
			IData xmlDataBody = (IData)cursor.getValue ();
			cursor.first ("dest");
			destName = (String)cursor.getValue ();
			cursor.first ("org");
			String org = (String)cursor.getValue ();
			cursor.first ("site");
			String site = (String)cursor.getValue ();

			Debug.log (4, "DESRRTYUU:" + transName + ":" +destName);

			// A name that is blank after trimming counts as missing.
			if ((transName == null) || (transName.trim ().equals ("")))
			{
				String message = "Tag 'mrodata.transname' should be present";
				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			} 


			if (xmlDataBody == null)
			{
				String message = "Tag 'mrodata.transdata.xmldata' should be present";
				Debug.log (4, message);
	
				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			}

			if ((destName == null) || (destName.trim ().equals ("")))
			{
				String message = "Tag 'mrodata.transdata.dest' should be present";
				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			} 

			// The stored key's destination part must equal dest, because listing and polling pick
			// keys by the text before the first '|'. For dest 'ORDERS', 'ORDERS|42' passes, while
			// 'ORDERSX|42' and a bare 'ORDERS' fail.
			if (! transName.startsWith (destName + "|"))
			{
				String message = "The 'transname' should start with 'dest|'";
				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			} 

			Debug.log (4, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXx1");

			IData config = Utils.loadConfig ();
			IData destinations = (IData)Utils.get (config, "Destinations");

			if (destinations == null)
			{
				String message = "Unable to read the config file " + 
					"OR unable to find destination configuration";

				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			}

			IData destination = (IData)
				Utils.get (destinations, destName);

			if (destination == null)
			{
				String message = "Unable to find destination configuration for " +
					"'" + destName + "'";

				Debug.log (4, message);

				ErrorHandler.writeError (
					destName, null, null, 
					message, null, null, null);
					Utils.deleteAll (pipeline);
					Utils.put (pipeline, "STATUS", "FAIL");
					return;
			}
			Debug.log (4, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXx2");

			// The destination's mail settings are taken here so that all later errors can be
			// mailed if the tracker allows it.
			smtpHostName = (String)
				Utils.get (destination, "SmtpHostName");
			emailId = (String)
				Utils.get (destination, "EmailId");
			String inboundProcessFlag = (String)
				Utils.get (destination, "InboundProcessFlag");

			// Only an explicit 'N' (trimmed, any case) rejects; a missing flag or any other value
			// accepts. The outbound check in polling works the other way round and needs an
			// explicit 'Y'.
			if ((inboundProcessFlag != null) && 
				(inboundProcessFlag.trim ().equalsIgnoreCase ("N")))
			{
				String message = 
					"Inbound Process flag is 'N' for dest " +
					"'" + destName + "'";

				Debug.log (4, message);

				if (ErrorTracker.needEmailStoring (destName, message))
				{
					ErrorHandler.writeError (
						destName, null, null, 
						message,
						null, smtpHostName, emailId);
				}
				else
				{
					ErrorHandler.writeError (
						destName, null, null, 
						message,
						null, null, null);
				}

				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "STATUS", "FAIL");
				return;
			}
			
					
			// The stored record is flat: xmldata is kept as a String, the form modifyTxn later
			// writes back, and ErrorMsg starts empty until modifyTxn fills it.
			IData storedData = IDataFactory.create ();

			IDataCursor insertCursor = storedData.getCursor ();

			// Store xmldata as String
			insertCursor.insertAfter ("xmldata", 
				Utils.IDataToString (xmlDataBody));
			insertCursor.insertAfter ("Dest", destName);
			insertCursor.insertAfter ("Org", org);
			insertCursor.insertAfter ("Site", site);
			insertCursor.insertAfter ("ErrorMsg", "");

			if (controlArea != null)
			{
				IDataCursor controlCursor = controlArea.getCursor ();

				// Every control area entry is copied to the top level of the record after the
				// fixed fields, keeping its key and value.
				for (boolean control = controlCursor.first (); 
					control; control = controlCursor.next ())
				{
					insertCursor.insertAfter (controlCursor.getKey (),
						controlCursor.getValue ());
				}
			}

			try
			{
				IData storeParams = IDataFactory.create ();

				Utils.put (storeParams, "storeName", 
					DataStoreUtils.DATA_STORE_NAME);

				Utils.put (storeParams, "key", transName);
				Utils.put (storeParams, "value", storedData);

				// The store name is registered on every call before the put; both calls share one
				// parameter record, and the put files the value under transName, the full
				// 'dest|...' name.
				Service.doInvoke ("pub.storage", "registerStore", storeParams);
				Service.doInvoke ("pub.storage", "put", storeParams);

			} catch (Exception e)
			{
				String message = "Problem while storing the transaction in " +
					"the datastore'";

				Debug.log (4, message + e);

				if (ErrorTracker.needEmailStoring (destName, message))
				{
					ErrorHandler.writeError (
						destName, null, null, 
						message,
						e, smtpHostName, emailId);
				}
				else
				{
					ErrorHandler.writeError (
						destName, null, null, 
						message,
						e, null, null);
				}

				Utils.deleteAll (pipeline);
				Utils.put (pipeline, "STATUS", "FAIL");
				return;
			}

			// SUCCESS is reported only after the put returns without an exception.
			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "STATUS", "SUCCESS");
			return;
		
		} catch (Exception e)
		{
			String message = "Problem while storing the transaction in " +
				"the datastore'";

			Debug.log (4, message + e);

			if (ErrorTracker.needEmailStoring (destName, message))
			{
				ErrorHandler.writeError (
					destName, null, null, 
					message,
					e, smtpHostName, emailId);
			}
			else
			{
				ErrorHandler.writeError (
					destName, null, null, 
					message,
					e, null, null);
			}

			// The outer handler covers failures outside the storage block, such as a config load
			// that throws, and reports them like a storage failure.
			Utils.deleteAll (pipeline);
			Utils.put (pipeline, "STATUS", "FAIL");
			System.out.println(e);
		}

		// --- <<IS-END>> ---

                
	}
}
